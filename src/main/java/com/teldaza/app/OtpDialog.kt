/*
 * Shows a full-screen, non-cancelable dialog that collects a one-time code and checks it against a
 * server. The entries in map are posted as form fields to the send-otp and verify-otp endpoints,
 * which are built from MainActivity's sm.d. If verify-otp returns a statusCode of "200", the
 * dialog closes and completion receives the entered code. The shared fields timerCount and
 * otpTimer drive a one-second countdown. The resend button stays disabled until that countdown
 * reaches zero.
 */
package com.teldaza.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Both constructor parameters have defaults, so the fragment can also be built with no arguments.
 * An instance made that way has an empty map and a completion that does nothing.
 */
class OtpDialog(val map: Map<String, Any> = mapOf(), val completion: (otp: String) -> Unit = {}): DialogFragment() {

    lateinit var descTV: TextView
    lateinit var otpTextInputLayout: TextInputLayout
    lateinit var otpET: TextInputEditText
    lateinit var timerTV: TextView
    lateinit var checkButton: MaterialButton
    lateinit var resendButton: MaterialButton
    // This caches the inflated view, so later onCreateView calls return the same view without
    // re-binding listeners or restarting the timer.
    var v: View? = null
    // otpTimer holds the full countdown length in seconds and timerCount holds the seconds left.
    // Both are overwritten from appInfo's "otpTimer" value once the view is created.
    var otpTimer = 120
    var timerCount = 120
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_otp, container, false)
            setCancelable(false)
            v?.let {
                descTV = it.findViewById(R.id.descTV)
                otpTextInputLayout = it.findViewById(R.id.otpTextInputLayout)
                otpET = it.findViewById(R.id.otpET)
                timerTV = it.findViewById(R.id.timerTV)
                checkButton = it.findViewById(R.id.checkButton)
                resendButton = it.findViewById(R.id.resendButton)
            }

            val activityContext = requireActivity() as MainActivity
            val appInfo = activityContext.appInfo
            // A value such as 60.0 becomes 60, so the countdown lasts 60 ticks.
            otpTimer = appInfo.values.getDouble("otpTimer").toInt()
            timerCount = otpTimer
            descTV.text = appInfo.strings.getWord("otpDesc")
            otpTextInputLayout.hint = appInfo.strings.getWord("otpHint")
            checkButton.text = appInfo.strings.getWord("otpCheck")
            resendButton.text = appInfo.strings.getWord("otpResend")
            checkButton.setBackgroundColor(appInfo.colors.primary)
            checkButton.setTextColor(appInfo.colors.textOnPrimary)
            resendButton.setBackgroundColor(appInfo.colors.primary)
            resendButton.setTextColor(appInfo.colors.textOnPrimary)

            // Resend locks the button again and restarts the countdown from otpTimer, because the
            // previous countdown reset timerCount when it finished. The server's reply is only
            // printed and does not change the UI.
            resendButton.setOnClickListener {
                resendButton.isEnabled = false
                resendButton.alpha = 0.5f
                timerTV.visibility = View.VISIBLE
                timerTV.text = timerCount.toString()
                countDown()
                val formBodyBuilder = FormBody.Builder()
                map.forEach {
                    formBodyBuilder.add(it.key, it.value.toString())
                }

                val baseActivity = requireActivity() as BaseActivity
                baseActivity.client?.newCall(
                    Request.Builder()
                        .url((baseActivity as MainActivity).sm.d+"/api/v1/user/send-otp")
                        .post(formBodyBuilder.build())
                        .build()
                )?.enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        println(e.localizedMessage)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        println(response.body?.string())
                    }

                })
            }

            checkButton.setOnClickListener {
                // A blank entry shows the required-field error and sends no request. Any earlier
                // error is cleared before a new request goes out.
                if (otpET.text.toString().isBlank()) {
                    otpTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                    return@setOnClickListener
                } else {
                    otpTextInputLayout.error = null
                }
                val formBodyBuilder = FormBody.Builder()
                map.forEach {
                    formBodyBuilder.add(it.key, it.value.toString())
                }
                // The entered code is added after the map fields, so both endpoints receive the
                // same base fields.
                formBodyBuilder.add("otp", otpET.text.toString())

                val baseActivity = requireActivity() as BaseActivity
                // The loading dialog is shown here and dismissed on the UI thread in both
                // callbacks.
                baseActivity.loadingDialog?.show()
                baseActivity.client?.newCall(
                    Request.Builder()
                        .url((requireActivity() as MainActivity).sm.d+"/api/v1/user/verify-otp")
                        .post(formBodyBuilder.build())
                        .build()
                )?.enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        println(e.localizedMessage)
                        baseActivity.runOnUiThread {
                            baseActivity.loadingDialog?.dismiss()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // A missing body becomes "{}". Reading statusCode from that object then
                        // throws, and the empty catch leaves the dialog open without an alert.
                        val bodyString = response.body?.string() ?: "{}"
                        baseActivity.runOnUiThread {
                            baseActivity.loadingDialog?.dismiss()
                            try {
                                if (JSONObject(bodyString).getString("statusCode") == "200") {
                                    // The dialog is dismissed before completion runs, but
                                    // completion still reads the code from otpET.
                                    dismiss()
                                    completion(otpET.text.toString())
                                } else {
                                    baseActivity.showAlert(appInfo.strings.getWord("incorrectCode"))
                                }
                            } catch (e: Exception) {

                            }
                        }
                    }

                })
            }
            // The countdown starts as soon as the view is created, so the first code can't be
            // resent right away.
            countDown()
            resendButton.isEnabled = false
            resendButton.alpha = 0.5f
        }
        return v
    }

    // Counts down once per second; when it reaches zero the resend button is enabled again
    private fun countDown() {
        // The chain stops once the fragment has no activity, so no further ticks touch the
        // detached views.
        if (activity == null) {
            return
        }
        // The count is decremented before it is shown. With otpTimer 3, the display reads 2, 1 and
        // 0 one second apart. On the next tick the button is enabled, the timer hides, and
        // timerCount returns to 3.
        if (timerCount > 0) {
            timerCount -= 1
            timerTV.text = timerCount.toString()
            timerTV.visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).postDelayed({
                countDown()
            }, 1000)
        } else {
            resendButton.isEnabled = true
            resendButton.alpha = 1f
            timerTV.visibility = View.GONE
            timerCount = otpTimer
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // After a restore, the instance would only have its default map and completion, so it
        // dismisses itself.
        if (savedInstanceState != null) dismiss()
    }

    // The dialog is given a transparent, match-parent window, so the view from onCreateView fills
    // the screen. The RelativeLayout set here is only the initial content.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        val layout = RelativeLayout(activity).apply {
            layoutParams = params
        }
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.window!!.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }

        return dialog
    }
}
