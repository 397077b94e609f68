/*
 * Shows a full-screen dialog where the user enters the current password and a new password twice,
 * checks the input locally, and posts it as a form to the user password endpoint through the
 * hosting activity's HTTP client. The view is inflated and wired once in onCreateView. Its texts,
 * hints and button colors come from MainActivity's appInfo. The request runs asynchronously, and
 * both callbacks return to the UI thread to dismiss the activity's loading dialog. The dialog then
 * either closes and passes the trimmed new password to completion, or shows an alert.
 */
package com.teldaza.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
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
 * completion receives the trimmed new password, and only after a response whose statusCode is
 * "200". By default it does nothing.
 */
class ChangePasswordDialog(val completion: ((String)-> Unit) = {}) : DialogFragment() {
    lateinit var descTV: TextView
    lateinit var oldPasswordTextInputLayout: TextInputLayout
    private lateinit var oldPasswordET: TextInputEditText
    lateinit var passwordTextInputLayout: TextInputLayout
    lateinit var passwordET: TextInputEditText

    private lateinit var confirmPasswordTextInputLayout: TextInputLayout
    lateinit var confirmPasswordET: TextInputEditText

    private lateinit var resetButton: MaterialButton
    // Cached root view. Inflation, view binding and listener setup run only while this is null, so
    // a repeated onCreateView returns the same view without adding the listener again.
    var v: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (v == null){
            v = inflater.inflate(R.layout.dialog_change_password, container, false)

            v?.apply {
                descTV = findViewById(R.id.descTV)

                oldPasswordTextInputLayout = findViewById(R.id.oldPasswordTextInputLayout)
                oldPasswordET = findViewById(R.id.oldPasswordET)

                passwordTextInputLayout = findViewById(R.id.passwordTextInputLayout)
                passwordET = findViewById(R.id.passwordET)

                confirmPasswordTextInputLayout = findViewById(R.id.confirmPasswordTextInputLayout)
                confirmPasswordET = findViewById(R.id.confirmPasswordET)

                resetButton = findViewById(R.id.resetButton)
            }

            // The hosting activity must be a MainActivity here, and a BaseActivity in the click
            // handler below, or these casts throw ClassCastException.
            val appInfo = (requireActivity() as MainActivity).appInfo

            resetButton.apply {

                setBackgroundColor(appInfo.colors.primary)
                setTextColor(appInfo.colors.textOnPrimary)
            }

            descTV.text = appInfo.strings.getWord("changePasswordDesc")

            oldPasswordTextInputLayout.hint = appInfo.strings.getWord("oldPasswordHint")
            passwordTextInputLayout.hint = appInfo.strings.getWord("newPasswordHint")
            confirmPasswordTextInputLayout.hint = appInfo.strings.getWord("confirmPasswordHint")

            resetButton.text = appInfo.strings.getWord("changePasswordButton")

            resetButton.setOnClickListener {
                // The blank checks are separate ifs, so one click marks every empty field at once.
                if (oldPasswordET.text.toString().isBlank()) {
                    oldPasswordTextInputLayout.setError(appInfo.strings.getWord("thisFieldIsRequired"))
                }
                if (passwordET.text.toString().isBlank()) {
                    passwordTextInputLayout.setError(appInfo.strings.getWord("thisFieldIsRequired"))
                }
                if (confirmPasswordET.text.toString().isBlank()) {
                    confirmPasswordTextInputLayout.setError(appInfo.strings.getWord("thisFieldIsRequired"))
                }
                else if(passwordET.text.toString().length < 5){
                    passwordTextInputLayout.setError(appInfo.strings.getWord("minPassword"))
                }
                // These checks repeat the ones above to stop the click. Length is measured on the
                // untrimmed text, while the comparisons and the request use trimmed values.
                if (oldPasswordET.text.toString().isBlank() || passwordET.text.toString().isBlank() || confirmPasswordET.text.toString().isBlank() || passwordET.text.toString().length < 5) {
                    return@setOnClickListener
                }

                // Old errors are cleared only once every field passes, so messages from earlier
                // clicks stay visible until then.
                listOf(passwordTextInputLayout, confirmPasswordTextInputLayout, oldPasswordTextInputLayout).forEach {
                    it.error = null
                }

                // The fields are compared after trimming, so "abcde " and "abcde" count as
                // matching.
                if (passwordET.text.toString().trim() != confirmPasswordET.text.toString().trim()) {
                    (requireActivity() as BaseActivity).showErrorAlert(appInfo.strings.getWord("passwordNotMatch"))
                    return@setOnClickListener
                }

                // A new password equal to the old one is rejected before any request is sent.
                if (passwordET.text.toString().trim() == oldPasswordET.text.toString().trim()) {
                    (requireActivity() as BaseActivity).showErrorAlert(appInfo.strings.getWord("samePasswordError"))
                    return@setOnClickListener
                }

                // These are the form fields sent. salt_key is a fixed value, and the three
                // passwords are trimmed.
                val params = mapOf(
                    "salt_key" to "MQ==",
                    "old_password" to oldPasswordET.text.toString().trim(),
                    "password" to passwordET.text.toString().trim(),
                    "password_confirmation" to confirmPasswordET.text.toString().trim(),
                )

                (requireActivity() as BaseActivity).apply {
                    // The loading dialog is shown before the call is enqueued. Both callbacks
                    // dismiss it on the UI thread.
                    loadingDialog?.show()
                    val formBody = FormBody.Builder()
                    params.forEach { (key, value) -> formBody.add(key, value) }
                    client?.newCall(
                        Request.Builder()
                            .url((this as MainActivity).sm.d + "/api/v1/user/password")
                            .post(formBody.build())
                            .addHeader("Authorization", "Bearer ${DefaultUtils.getToken(this)}")
                            .build()
                    )?.enqueue(object : Callback {
                        // OkHttp calls this off the main thread on a network-level IOException, so
                        // the UI work is posted with runOnUiThread.
                        override fun onFailure(call: Call, e: IOException) {
                            runOnUiThread {
                                loadingDialog?.dismiss()
                                showNoInternetAlert()
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // The body is read on the callback thread before switching threads. A
                            // missing body becomes "{}", which has no statusCode, so getString
                            // throws and the catch below handles it.
                            val result = response.body?.string() ?: "{}"
                            runOnUiThread {
                                loadingDialog?.dismiss()
                                try {
                                    val json = JSONObject(result)
                                    println(json.toString(2))

                                    // statusCode is read as a string. Any value other than "200"
                                    // is shown as a wrong old password, and closing that alert
                                    // also dismisses this dialog.
                                    when (json.getString("statusCode")) {
                                        "200" -> {
                                            // dismissAllowingStateLoss lets the dialog close even
                                            // if the response arrives after the activity has saved
                                            // its state.
                                            this@ChangePasswordDialog.dismissAllowingStateLoss()
                                            completion(passwordET.text.toString().trim())
                                        }
                                        else -> {
                                            showErrorAlert(appInfo.strings.getWord("oldPasswordError")){
                                                this@ChangePasswordDialog.dismiss()
                                            }
                                        }
                                    }
                                }
                                catch (e: Exception){
                                    // A JSON parse failure or a missing statusCode ends here and
                                    // shows the same alert as a network failure.
                                    showNoInternetAlert()
                                }
                            }
                        }

                    })

                }

            }

        }
        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a full-screen theme with no title bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // When the fragment is recreated from saved state, for example after rotation, the dialog
        // is closed rather than shown again.
        if (savedInstanceState != null) dismiss()

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // An empty RelativeLayout that fills the window is set as the dialog's content. The window
        // gets a transparent background and full-size layout.
        val rl = RelativeLayout(activity)
        rl.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(rl)
        // The window of a Dialog created just above is taken as non-null here.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return dialog
    }
}
