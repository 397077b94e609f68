/*
 * A full-screen dialog that resets a password through a phone OTP in two steps. The check button
 * posts the mobile number and country code to the forgot/otp endpoint. On statusCode "200" it
 * locks the first section, reveals the second, keeps responseData in resJson and starts the resend
 * countdown. The reset button checks the fields against the otp in resJson, writes the new values
 * into that same object and passes it to reset. reset posts to reset/otp and, on success, hands
 * username, password and country_code to completion before the dialog animates out. OkHttp
 * callbacks run off the main thread, so every UI change goes through runOnUiThread.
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
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * countryList only feeds CountryCodeDialog. completion is called once, after a successful reset,
 * with username, password and country_code in that order. Because both parameters have defaults
 * there is a no-arg constructor, and onCreate depends on that when the dialog is recreated.
 */
class ForgotPasswordDialog(val countryList:List<BaseFragment.Country> = listOf(), val completion:((identifier: String, password:String, region:String)->Unit) = { _, _, _ -> }): DialogFragment() {
    // Caches the inflated root. onCreateView binds views and listeners only while this is null, so
    // later calls return the same wired view. hideWithAnimation does nothing while it is null.
    var v: View? = null
    lateinit var card:MaterialCardView
    lateinit var descTV:TextView
    lateinit var desc2TV:TextView
    lateinit var countryCodeTextInputLayout:TextInputLayout
    lateinit var countryCodeTextInputEditText:TextInputEditText
    lateinit var phoneTextInputLayout:TextInputLayout
    lateinit var phoneTextInputEditText:TextInputEditText
    lateinit var checkButton:MaterialButton
    lateinit var firstSectionLL:LinearLayout
    lateinit var secondSectionLL:LinearLayout
    lateinit var otpTextInputLayout:TextInputLayout
    private  lateinit var otpET:TextInputEditText
    lateinit var passwordTextInputLayout:TextInputLayout
    lateinit var passwordET:TextInputEditText
    private lateinit var confirmPasswordTextInputLayout:TextInputLayout
    lateinit var confirmPasswordET:TextInputEditText
    private  lateinit var resetButton:MaterialButton
    internal lateinit var resendButton:MaterialButton

    // Resend cooldown in seconds. timerCount is the live value that countDown lowers and restores.
    // From 120, the first call shows 119, the 120th call shows 0, and the next call re-enables the
    // button and resets timerCount to 120, about 120 seconds after starting.
    var otpTimer = 120
    var timerCount = otpTimer
    // Holds responseData from a successful check and stays null before that, so the reset button
    // does nothing until the check succeeds. The reset handler also adds otp and password fields
    // to this object.
    var resJson:JSONObject? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_forgot_password, container, false)
            v?.apply {
                card = findViewById(R.id.card)
                descTV = findViewById(R.id.descTV)
                countryCodeTextInputLayout = findViewById(R.id.countryCodeTextInputLayout)
                countryCodeTextInputEditText = findViewById(R.id.countryCodeTextInputEditText)
                phoneTextInputLayout = findViewById(R.id.phoneTextInputLayout)
                phoneTextInputEditText = findViewById(R.id.phoneTextInputEditText)
                checkButton = findViewById(R.id.checkButton)

                firstSectionLL = findViewById(R.id.firstSectionLL)
                secondSectionLL = findViewById(R.id.secondSectionLL)
                desc2TV = findViewById(R.id.desc2TV)
                otpTextInputLayout = findViewById(R.id.otpTextInputLayout)
                otpET = findViewById(R.id.otpET)
                passwordTextInputLayout = findViewById(R.id.passwordTextInputLayout)
                passwordET = findViewById(R.id.passwordET)
                confirmPasswordTextInputLayout = findViewById(R.id.confirmPasswordTextInputLayout)
                confirmPasswordET = findViewById(R.id.confirmPasswordET)
                resetButton = findViewById(R.id.resetButton)
                resendButton = findViewById(R.id.resendButton)
            }

            // The cast throws ClassCastException unless the host is MainActivity. appInfo supplies
            // every color and localized string set below.
            val appInfo = (requireActivity() as MainActivity).appInfo

            checkButton.setBackgroundColor(appInfo.colors.primary)
            checkButton.setTextColor(appInfo.colors.textOnPrimary)
            resetButton.setBackgroundColor(appInfo.colors.primary)
            resetButton.setTextColor(appInfo.colors.textOnPrimary)
            resendButton.setTextColor(appInfo.colors.textOnPrimary)
            resendButton.setBackgroundColor(appInfo.colors.primary)
            resendButton.setText(appInfo.strings.getWord("otpResend"))

            desc2TV.setText(appInfo.strings.getWord("forgotPasswordDesc2"))
            resetButton.setText(appInfo.strings.getWord("reset"))

            otpTextInputLayout.setHint(appInfo.strings.getWord("otpHint"))
            passwordTextInputLayout.setHint(appInfo.strings.getWord("newPasswordHint"))
            confirmPasswordTextInputLayout.setHint(appInfo.strings.getWord("confirmPasswordHint"))


            countryCodeTextInputLayout.setHint(appInfo.strings.getWord("countryCode"))
            phoneTextInputLayout.setHint(appInfo.strings.getWord("mobile"))

            descTV.setText(appInfo.strings.getWord("forgotPasswordDesc"))
            checkButton.setText(appInfo.strings.getWord("forgotPasswordButton"))

            countryCodeTextInputEditText.setDefaultCode(requireActivity() as BaseActivity)

            // Opens CountryCodeDialog as a child fragment over countryList, and the chosen entry's
            // dialCode replaces the field text.
            countryCodeTextInputEditText.setOnClickListener {
                CountryCodeDialog(countryList){
                    countryCodeTextInputEditText.setText(it.dialCode)
                }.show(childFragmentManager, "CountryCodeDialog")
            }

            checkButton.setOnClickListener {
                // Only the phone field is validated here. A blank value shows the required error
                // and sends nothing, and a filled value clears any earlier error.
                if (phoneTextInputEditText.text.toString().isBlank()){
                    phoneTextInputLayout.setError(appInfo.strings.getWord("thisFieldIsRequired"))
                    return@setOnClickListener

                }else{
                    phoneTextInputLayout.setError(null)
                }


                val fd = HashMap<String, String>()
                fd["salt_key"] = "MQ=="
                // removePrefix strips a single leading character only, so "0712345" becomes
                // "712345" and "+44" becomes "44". The resend request normalizes both values the
                // same way.
                fd["mobile"] = phoneTextInputEditText.text.toString().removePrefix("0")
                fd["account_type"] = "mobile"
                fd["country_code"] = countryCodeTextInputEditText.text.toString().removePrefix("+")


                val activity:BaseActivity = requireActivity() as BaseActivity
                // The loading dialog is dismissed in both callbacks, always on the UI thread.
                activity.loadingDialog?.show()
                val formBodyBuilder = FormBody.Builder()
                for ((key, value) in fd){
                    formBodyBuilder.add(key, value)
                }

                activity.client?.let {
                    it.newCall(
                        Request.Builder()
                            .url((activity as MainActivity).sm.d + "/api/v1/user/forgot/otp")
                            .post(formBodyBuilder.build())
                            .build()
                    ).enqueue(object :Callback{
                        override fun onFailure(call: Call, e: IOException) {
                            activity.runOnUiThread {
                                activity.loadingDialog?.dismiss()
                                activity.showNoInternetAlert()
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // The body is read on the OkHttp thread before switching threads. A
                            // missing body becomes "{}", so getString("statusCode") throws and the
                            // catch shows the no-internet alert.
                            val resString = response.body?.string() ?: "{}"

                            activity.runOnUiThread {
                                activity.loadingDialog?.dismiss()
                                try {
                                    val resJson = JSONObject(resString)

                                    // org.json's getString also turns a numeric 200 into "200", so
                                    // either JSON type passes this check.
                                    if (resJson.getString("statusCode") == "200"){
                                        firstSectionLL.alpha = 0.5F
                                        firstSectionLL.setEnabledRecursively(false)
                                        secondSectionLL.visibility = View.VISIBLE

                                        // The qualifier is needed because the local val resJson
                                        // shadows the field; without it the assignment would
                                        // target the local.
                                        this@ForgotPasswordDialog.resJson = resJson.getJSONObject("responseData")
                                        countDown()

                                        // Resend stays disabled at half alpha until countDown
                                        // reaches zero.
                                        resendButton.isEnabled = false
                                        resendButton.alpha = 0.5F
                                    }else{
                                        // Any other status shows an error alert whose completion
                                        // closes the whole dialog.
                                        activity.showErrorAlert(appInfo.strings.getWord("incorrectMobile"), completion = {
                                            dismiss()
                                        })
                                    }
                                }catch (ex:Exception){
                                    activity.showNoInternetAlert()
                                }
                            }
                        }

                    })
                }
            }
            resetButton.setOnClickListener {
                resJson?.let{resJson ->
                    val code = if (resJson.getStringValue("otp") != ""){
                        resJson.getStringValue("otp")
                    }else{
                        resJson.getInt("otp").toString()
                    }

                    // Every blank field gets its own error, so the user sees all missing fields at
                    // once.
                    if (otpET.text.toString().isBlank()){
                        otpTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                    }
                    if (passwordET.text.toString().isBlank()){
                        passwordTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                    }
                    if (confirmPasswordET.text.toString().isBlank()){
                        confirmPasswordTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
                    }else if (passwordET.text.toString().length < 5){
                        passwordTextInputLayout.error = appInfo.strings.getWord("minPassword")
                    }

                    // Old errors are cleared only once every check passes, so a field fixed
                    // earlier keeps its error until the whole form is valid.
                    if (otpET.text.toString().isBlank() || passwordET.text.toString().isBlank() || confirmPasswordET.text.toString().isBlank() || passwordET.text.toString().length < 5){
                        return@setOnClickListener
                    }else{
                        listOf(passwordTextInputLayout, confirmPasswordTextInputLayout, otpTextInputLayout).forEach {
                            it.error = null
                        }
                    }

                    // A mismatch shows an alert but keeps the dialog open for another try.
                    if (passwordET.text.toString() != confirmPasswordET.text.toString()){
                        (requireActivity() as BaseActivity).showErrorAlert(appInfo.strings.getWord("passwordNotMatch"))
                        return@setOnClickListener
                    }

                    // The typed otp must equal code exactly, so "4821 " with a trailing space
                    // fails.
                    if (otpET.text.toString() != code){
                        (requireActivity() as BaseActivity).showErrorAlert(appInfo.strings.getWord("incorrectCode"))
                        return@setOnClickListener
                    }

                    // These put calls overwrite keys in the stored responseData. reset reads
                    // account_type, country_code and username from the same object, so those must
                    // come from the server response.
                    resJson.put("otp", otpET.text.toString())
                    resJson.put("password", passwordET.text.toString())
                    // The two fields were confirmed equal above, so either one gives the same
                    // value.
                    resJson.put("password_confirmation", passwordET.text.toString())
                    reset(resJson)
                }
            }
            // The cooldown starts before the request is sent, whatever the result. The text first
            // shows timerCount, for example "120", and countDown at once moves it to "119".
            resendButton.setOnClickListener {
                resendButton.isEnabled = false
                resendButton.alpha = 0.5F
                resendButton.setText(timerCount.toString())
                countDown()

                val map: MutableMap<String, String> = mutableMapOf()
                map["mobile"] = phoneTextInputEditText.text.toString().removePrefix("0")
                map["country_code"] = countryCodeTextInputEditText.text.toString().removePrefix("+")

                val formBodyBuilder = FormBody.Builder()
                for ((key, value) in map){
                    formBodyBuilder.add(key, value)
                }
                val activity = requireActivity() as BaseActivity
                activity.client?.let {
                    it.newCall(
                        Request.Builder()
                            .url((activity as MainActivity).sm.d + "/api/v1/user/resendOtpForgotPassword")
                            .post(formBodyBuilder.build())
                            .build()
                    ).enqueue(object :Callback{
                        // The resend result is only printed, and the UI and countdown do not
                        // depend on it.
                        override fun onFailure(call: Call, e: IOException) {
                            println(e.localizedMessage)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            val resString = response.body?.string()
                            println(resString)


                        }

                    })
                }
            }

            // Entry animations run only on first inflation, with the root fading in and the card
            // dropping from the top.
            v!!.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_in))
            card.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popup_from_top))

        }
        return v
    }


    // Counts the resend button down once a second, then re-enables it.
    internal fun countDown() {
        // Once the fragment is detached, activity is null and the chain ends on its next tick
        // instead of touching views or calling requireActivity.
        if (activity != null){
            if (timerCount > 0) {
                timerCount -= 1
                resendButton.setText(timerCount.toString())
                Handler(Looper.getMainLooper()).postDelayed({
                    countDown()
                }, 1000)
            } else {
                resendButton.isEnabled = true
                resendButton.alpha = 1F
                val appInfo = (requireActivity() as MainActivity).appInfo
                resendButton.setText(appInfo.strings.getWord("otpResend"))
                timerCount = otpTimer
            }
        }

    }
    // Every dismiss path goes through here, including error-alert completions and a successful
    // reset, so the exit animation always plays first. If v is null the completion never fires and
    // the dialog stays.
    override fun dismiss() {
        hideWithAnimation {
            // After a reset, login can leave the screen (and this dialog with it) before the fade-out ends.
            if (isAdded) super.dismiss()
        }
    }

    // Fades the root out with alpha_out, sends the card upward when the fade starts, and calls
    // completion only when the fade ends.
    fun hideWithAnimation(completion:()->Unit){
        v?.let {
            val a = AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_out)
            a.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {
                    card.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popup_to_top))
                }

                override fun onAnimationEnd(p0: Animation?) {
                    completion()
                }

                override fun onAnimationRepeat(p0: Animation?) {

                }

            })
            it.startAnimation(a)
        }

    }
    // Builds the reset form from json. json.get throws JSONException if any of these keys is
    // missing, and every value is sent through toString.
    fun reset(json:JSONObject) {
        val fd = mapOf(
            "salt_key" to "MQ==",
            "account_type" to json.get("account_type"),
            "country_code" to json.get("country_code"),
            "username" to json.get("username"),
            "otp" to json.get("otp"),
            "password" to json.get("password"),
            "password_confirmation" to json.get("password_confirmation"),
        )

        val activity:BaseActivity = requireActivity() as BaseActivity
        // Shows the loading dialog while the request is pending, then the same two outcomes as the
        // check request: a 200 status and any other result, with a parse failure shown as no
        // internet.
        activity.loadingDialog?.show()
        val formBodyBuilder = FormBody.Builder()
        for ((key, value) in fd){
            formBodyBuilder.add(key, value.toString())
        }

        activity.client?.let {
            it.newCall(
                Request.Builder()
                    .url((activity as MainActivity).sm.d + "/api/v1/user/reset/otp")
                    .post(formBodyBuilder.build())
                    .build()
            ).enqueue(object :Callback{
                override fun onFailure(call: Call, e: IOException) {
                    activity.runOnUiThread {
                        activity.loadingDialog?.dismiss()
                        activity.showNoInternetAlert()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val resString = response.body?.string() ?: "{}"

                    activity.runOnUiThread {
                        activity.loadingDialog?.dismiss()
                        try {
                            val resJson = JSONObject(resString)

                            if (resJson.getString("statusCode") == "200"){
                                // completion runs before dismiss, so the caller receives the
                                // username as identifier and country_code as region while the
                                // dialog is still animating out.
                                completion(json.get("username").toString(), json.get("password").toString(), json.get("country_code").toString()
                                )
                                dismiss()
                            }else{
                                // A failed reset shows the same incorrectMobile message as the
                                // check step, then closes the dialog.
                                activity.showErrorAlert((activity as MainActivity).appInfo.strings.getWord("incorrectMobile"), completion = {
                                    dismiss()
                                })
                            }
                        }catch (ex:Exception){
                            activity.showNoInternetAlert()
                        }
                    }
                }

            })
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fullscreen theme lets the dialog draw over the whole screen behind its card.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A recreated instance gets the no-op completion and an empty country list, so it is
        // dropped right away. super.dismiss skips the animation, which could not run anyway
        // because v is still null at this point.
        if (savedInstanceState != null) super.dismiss()
    }

    // Builds a bare title-less Dialog with a transparent, full-size window, so only the card from
    // onCreateView stays visible. DialogFragment swaps the empty RelativeLayout for that view.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = RelativeLayout(activity)
        val parms = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.layoutParams = parms
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        return dialog
    }




}
