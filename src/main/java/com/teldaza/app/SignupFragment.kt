/*
 * Runs account sign-up as a four-page ViewFlipper form. The pages collect names, then phone, email
 * and password, then country and city, and the last page holds the picture and the create-account
 * button. Next and back handlers validate the current page, flip pages and switch button
 * visibility. The create-account button starts a chain of asynchronous steps, each started from
 * the previous one's callback: fetch privacy text, show PrivacyDialog, check the mobile number,
 * send an OTP, show OtpDialog, get a Firebase Messaging token, then post a multipart signup. On a
 * "200" status it stores the returned session and profile data through DefaultUtils and navigates
 * to the main fragment. The widget fields, the selected country and city ids, and fileBody are the
 * state shared between these steps.
 */
package com.teldaza.app

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.drawToBitmap
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.options
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Must be created through newInstance. onCreate reads the "list" argument into the lateinit list,
 * and the country and city pickers read list.list, so without that argument they throw
 * UninitializedPropertyAccessException.
 */
class SignupFragment : BaseFragment(false) {

    /**
     * Holds the inflated root across onCreateView calls, so the view hierarchy, typed text and
     * listeners survive when the fragment returns from the back stack.
     */
    var v: View? = null
    lateinit var signupButton : MaterialButton
    lateinit var nextButton : MaterialButton
    lateinit var backButton : MaterialButton

    // First Section
    lateinit var viewFlipper: ViewFlipper
    lateinit var firstNameET: TextInputEditText
    lateinit var firstNameTextInputLayout: TextInputLayout
    lateinit var lastNameET: TextInputEditText
    lateinit var lastNameTextInputLayout: TextInputLayout

    // Second Section
    lateinit var countryCodeTextInputEditText: TextInputEditText
    lateinit var countryCodeTextInputLayout: TextInputLayout
    lateinit var phoneTextInputEditText: TextInputEditText
    lateinit var phoneTextInputLayout: TextInputLayout
    lateinit var emailET: TextInputEditText
    lateinit var emailNameTextInputLayout: TextInputLayout
    lateinit var passwordTextInputEditText: TextInputEditText
    lateinit var passwordTextInputLayout: TextInputLayout

    lateinit var countryTextInputLayout: TextInputLayout
    lateinit var countryTextInputEditText: TextInputEditText
    lateinit var cityTextInputLayout: TextInputLayout
    lateinit var cityTextInputEditText: TextInputEditText

    lateinit var userImageTV: TextView
    lateinit var userImageIV: ImageView
    lateinit var userImageCard: MaterialCardView

    /**
     * Dial-code entries from loadCounties, used only by the country-code picker. The country and
     * city pickers use list instead.
     */
    lateinit var countryList: List<BaseFragment.Country>

    /**
     * Country data with nested city lists, passed in as the "list" argument. The country picker
     * shows list.list, and the city picker shows the city list of the country whose id matches
     * selectedCountry.
     */
    lateinit var list: OnboardingFragment.CountryResponseData
    /**
     * Id of the chosen country and city. Both are set only from picker callbacks, and choosing a
     * new country sets selectedCity back to null and clears the city text. So the city text is
     * non-blank only while selectedCity is non-null, which signUp depends on.
     */
    var selectedCountry: Int? = null
    var selectedCity: Int? = null
    /**
     * Set to a "picture" form part after a successful crop. signUp only checks it for null to
     * decide whether to attach a picture. The bytes it sends are redrawn from userImageIV.
     */
    var fileBody: MultipartBody.Part? = null

    /**
     * Runs before onCreateView, so list is filled before any picker listener can read it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            list = it.getSerializable("list") as OnboardingFragment.CountryResponseData
        }
    }

    /**
     * Returns the cached view if there is one. The whole setup block runs only on the first call,
     * so listeners are never registered twice.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When the view is reused, this block is skipped, so strings and colors are not reloaded
        // from appInfo until the fragment instance is recreated.
        if (v == null) {
            // Loaded before inflation, so countryList is ready by the time the country-code field
            // can be clicked.
            countryList = loadCounties()
            v = inflater.inflate(R.layout.fragment_signup, container, false)

            // All lateinit widget fields are assigned inside this block. The hint and color code
            // that follows assumes the layout has every id used here, or findViewById would leave
            // a null in a non-null field.
            v?.let { view ->
                view.setupBackIV() {
                    hideKeyboard()
                    baseActivity.onBackPressed()
                }
                // Visible texts come from appInfo.strings by key rather than from Android string
                // resources.
                view.setNavTitle(appInfo.strings.getWord("signup"))

                nextButton = view.findViewById(R.id.nextButton)
                backButton = view.findViewById(R.id.backButton)

                viewFlipper = view.findViewById(R.id.viewFlipper)

                // First Section
                firstNameTextInputLayout = view.findViewById(R.id.firstNameTextInputLayout)
                firstNameET = view.findViewById(R.id.firstNameET)
                lastNameTextInputLayout = view.findViewById(R.id.lastNameTextInputLayout)
                lastNameET = view.findViewById(R.id.lastNameET)

                // Second Section
                countryCodeTextInputLayout = view.findViewById(R.id.countryCodeTextInputLayout)
                countryCodeTextInputEditText = view.findViewById(R.id.countryCodeTextInputEditText)
                phoneTextInputLayout = view.findViewById(R.id.phoneTextInputLayout)
                phoneTextInputEditText = view.findViewById(R.id.phoneTextInputEditText)
                emailNameTextInputLayout = view.findViewById(R.id.emailNameTextInputLayout)
                emailET = view.findViewById(R.id.emailET)
                passwordTextInputLayout = view.findViewById(R.id.passwordTextInputLayout)
                passwordTextInputEditText = view.findViewById(R.id.passwordTextInputEditText)

                // Third Section
                countryTextInputLayout = view.findViewById(R.id.countryTextInputLayout)
                countryTextInputEditText = view.findViewById(R.id.countryTextInputEditText)
                cityTextInputLayout = view.findViewById(R.id.cityTextInputLayout)
                cityTextInputEditText = view.findViewById(R.id.cityTextInputEditText)

                userImageTV = view.findViewById(R.id.userImageTV)
                userImageIV = view.findViewById(R.id.userImageIV)
                userImageCard = view.findViewById(R.id.userImageCard)
                signupButton = view.findViewById(R.id.signupButton)
            }

            // Set Text

            // First Section
            firstNameTextInputLayout.hint = appInfo.strings.getWord("firstName")
            lastNameTextInputLayout.hint = appInfo.strings.getWord("lastName")

            // Second Section
            countryCodeTextInputLayout.hint = appInfo.strings.getWord("countryCode")
            phoneTextInputLayout.hint = appInfo.strings.getWord("mobile")
            emailNameTextInputLayout.hint = appInfo.strings.getWord("email")
            passwordTextInputLayout.hint = appInfo.strings.getWord("password")


            // Third Section
            countryTextInputLayout.hint = appInfo.strings.getWord("country")
            cityTextInputLayout.hint = appInfo.strings.getWord("city")
            signupButton.text = appInfo.strings.getWord("createAccount")
            nextButton.text = appInfo.strings.getWord("signUpNext")
            backButton.text = appInfo.strings.getWord("signUpBack")
            userImageTV.text = appInfo.strings.getWord("signUpImageText")

            // Set Color
            signupButton.setBackgroundColor(appInfo.colors.primary)
            nextButton.setBackgroundColor(appInfo.colors.primary)
            backButton.setBackgroundColor(appInfo.colors.primary)
            nextButton.iconTint = ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            backButton.iconTint = ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            nextButton.setTextColor(appInfo.colors.textOnPrimary)
            backButton.setTextColor(appInfo.colors.textOnPrimary)

            userImageCard.setCardBackgroundColor(appInfo.colors.primary)
            userImageIV.imageTintList = ColorStateList.valueOf(appInfo.colors.textOnPrimary)

            signupButton.setTextColor(appInfo.colors.textOnPrimary)

            // Set default country code
            countryCodeTextInputEditText.setDefaultCode(baseActivity)
            // The dialog returns an item whose dialCode replaces the field text. sendOtp and
            // signUp later strip the "+" from that text.
            countryCodeTextInputEditText.setOnClickListener {
                CountryCodeDialog(countryList, { item ->
                    // Handle the selected item here
                    countryCodeTextInputEditText.setText(item.dialCode)
                }).show(childFragmentManager, "CountryCodeDialog")
            }

            // Picking a country stores its id, shows its localized name, and clears the city text
            // and id, so a city from the previous country can never be submitted.
            countryTextInputEditText.setOnClickListener {
                CountrySelectDialog(list.list, { item ->
                    // Handle the selected item here
                    selectedCountry = item.id
                    countryTextInputEditText.setText(
                        item.country_name.getTransCountryName(isArabic)
                    )
                    // Without these two resets, the page-2 check would pass with a stale city text
                    // while selectedCity points at a city outside the new country.
                    cityTextInputEditText.setText("")
                    selectedCity = null
                }).show(childFragmentManager, "CountrySelectDialog")

            }

            // The city picker needs a country first. Without one it shows the "selectCountry"
            // alert and opens nothing.
            cityTextInputEditText.setOnClickListener {
                if (selectedCountry == null) {
                    showAlert(appInfo.strings.getWord("selectCountry"))
                    return@setOnClickListener
                }
                // Inside the predicate, selectedCountry still means the Int field, because the new
                // local val is not yet in scope in its own initializer. The local then holds the
                // matching country, or null, in which case no dialog opens.
                val selectedCountry =
                    list.list.firstOrNull { it.id == selectedCountry }
                selectedCountry?.let { countryData ->
                    CitySelectDialog(countryData.city, { item ->
                        // Handle the selected item here
                        selectedCity = item.id
                        cityTextInputEditText.setText(item.city_name.getTransCountryCityName(isArabic))
                    }).show(childFragmentManager, "CitySelectDialog")
                }
            }

            // Validates the current page and only then flips forward. Any failing field keeps the
            // user on the page with error text on that field's layout.
            nextButton.setOnClickListener {
                // Reset errors for all fields
                listOf(
                    firstNameTextInputLayout,
                    lastNameTextInputLayout,
                    phoneTextInputLayout,
                    emailNameTextInputLayout,
                    passwordTextInputLayout,
                    countryTextInputLayout,
                    cityTextInputLayout

                ).forEach { it.error = null }

                // The page index picks the checks. Index 0 is names, 1 is phone/email/password,
                // and 2 is country/city. Index 3 has no case because the next button is hidden
                // there.
                when (viewFlipper.indexOfChild(viewFlipper.currentView)) {
                    0 -> {
                        if (firstNameET.text.toString().isBlank()) {
                            firstNameTextInputLayout.error =
                                appInfo.strings.getWord("thisFieldIsRequired")
                        }
                        if (lastNameET.text.toString().isBlank()) {
                            lastNameTextInputLayout.error =
                                appInfo.strings.getWord("thisFieldIsRequired")
                        }
                        // The checks run again as one condition, so every empty field gets its
                        // error shown before returning, instead of stopping at the first one.
                        if (lastNameET.text.toString().isBlank() || firstNameET.text.toString()
                                .isBlank()
                        ) {
                            return@setOnClickListener // Stay on the first section if any field is empty
                        }
                        // Moving from page 0 to page 1, so the back button becomes usable from
                        // here on.
                        backButton.visibility = View.VISIBLE
                    }
                    // isMinLength returns true when the text has at most 5 characters. So "12345"
                    // is rejected as notValid and "123456" passes, and the same rule applies to
                    // the password with the "minPassword" message.
                    1 -> {
                        if (phoneTextInputEditText.text.toString().isBlank()) {
                            phoneTextInputLayout.error =
                                appInfo.strings.getWord("thisFieldIsRequired")
                        } else if (isMinLength(phoneTextInputEditText.text.toString(), 5)) {
                            phoneTextInputLayout.error =
                                appInfo.strings.getWord("notValid")
                        }
                        if (emailET.text.toString().isBlank()) {
                            emailNameTextInputLayout.error =
                                appInfo.strings.getWord("thisFieldIsRequired")
                        } else if (!isValidEmail(emailET.text.toString())) {
                            emailNameTextInputLayout.error =
                                appInfo.strings.getWord("notValid")
                        }
                        if (passwordTextInputEditText.text.toString().isBlank()) {
                            passwordTextInputLayout.error =
                                appInfo.strings.getWord("thisFieldIsRequired")
                        } else if (isMinLength(passwordTextInputEditText.text.toString(), 5)) {
                            passwordTextInputLayout.error =
                                appInfo.strings.getWord("minPassword")
                        }
                        // Repeats the three field checks so the method returns only after all
                        // errors are set. The same isMinLength rule sets both the error message
                        // and the decision to stay on the page.
                        if (phoneTextInputEditText.text.toString().isBlank()
                            || isMinLength(phoneTextInputEditText.text.toString(), 5)
                            || emailET.text.toString().isBlank()
                            || !isValidEmail(emailET.text.toString())
                            || passwordTextInputEditText.text.toString().isBlank()
                            || isMinLength(passwordTextInputEditText.text.toString(), 5)
                        ) {
                            return@setOnClickListener
                        }
                    }
                    // Only the field texts are checked here. The matching ids are kept consistent
                    // by the picker callbacks.
                    2 -> {
                        if (countryTextInputEditText.text.toString().isBlank()) {
                            countryTextInputLayout.error =
                                appInfo.strings.getWord("thisFieldIsRequired")
                        }
                        if (cityTextInputEditText.text.toString().isBlank()) {
                            cityTextInputLayout.error =
                                appInfo.strings.getWord("thisFieldIsRequired")
                        }
                        if (countryTextInputEditText.text.toString().isBlank() || cityTextInputEditText.text.toString().isBlank()) {
                            return@setOnClickListener // Stay on this section if any field is empty
                        }
                        // The flip below lands on index 3, where signup replaces next. Hiding next
                        // also keeps ViewFlipper.showNext from wrapping back to page 0.
                        nextButton.visibility = View.GONE
                        signupButton.visibility = View.VISIBLE
                        signupButton.isClickable = true

                    }
                }

                // Reached only when the current page's checks pass, or on an index outside 0 to 2.
                viewFlipper.showNext() // Flip to the next section
            }

            // Undoes the button changes made on the way forward before flipping back. From index 1
            // the back button is hidden because page 0 has nothing before it. From index 3 next
            // returns and signup is hidden and made unclickable.
            backButton.setOnClickListener {
                when (viewFlipper.indexOfChild(viewFlipper.currentView)) {
                    1 -> backButton.visibility = View.GONE
                    3 -> {
                        nextButton.visibility = View.VISIBLE
                        signupButton.visibility = View.INVISIBLE
                        signupButton.isClickable = false
                    }
                }

                // showPrevious runs for every index. The back button is hidden on page 0, so a
                // wrap-around from page 0 to the last page cannot be triggered from here.
                viewFlipper.showPrevious() // Flip to the previous section
            }

            // First step of the chain. It fetches the privacy text in the current language, and
            // showPrivacy continues the flow once the response arrives.
            signupButton.setOnClickListener {
                // Post Request
                val baseAct = baseActivity
                baseAct.loadingDialog?.show()
                val client = baseActivity.client
                // The request is a plain GET of /api/v1/user/privacy with the lang query
                // parameter, built on the value from (baseActivity as MainActivity).sm.d.
                val request = Request.Builder().url((baseActivity as MainActivity).sm.d + "/api/v1/user/privacy?lang=" + DefaultUtils.getLang(
                    baseActivity
                )).build()
                client
                    ?.newCall(request)
                    ?.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            baseAct.runOnUiThread {
                                baseAct.loadingDialog?.dismiss()
                                baseAct.showNoInternetAlert()
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // The body is read here on the OkHttp callback thread, because network
                            // reads are not allowed on the main thread. Only the resulting string
                            // is passed to the UI thread. A null body becomes "err", which is
                            // shown as the text.
                            val responseString = response.body?.string() ?: "err"
                            baseAct.runOnUiThread {
                                baseAct.loadingDialog?.dismiss()
                                showPrivacy(responseString)
                            }
                        }
                    })
            }

            userImageIV.setOnClickListener {
                checkPermissions()
            }
        }

        return v
    }

    /**
     * Writes the current drawing of userImageIV as PNG into the file at filePath, replacing its
     * contents. drawToBitmap throws if the view has not been laid out. For PNG, the quality
     * argument of 50 is ignored because the format is lossless.
     */
    fun getBitmapFromPath(filePath: String): File {
        val file = File(filePath)
        // FileOutputStream creates the file or truncates it, so the cropped source file at this
        // path ends up holding the ImageView rendering instead.
        var out = FileOutputStream(file)
        // Draw the ImageView content into the file as PNG
       userImageIV.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 50, out)

        out.flush()
        out.close()
        return file
    }

    /**
     * Registered as a property initializer, which runs while the fragment is constructed.
     * registerForActivityResult has to be called before the fragment is created, so calling it
     * from a click handler would throw.
     */
    private val cropImage = registerForActivityResult(CropImageContract()) { result ->
        if (result.isSuccessful) {
            // Use the returned uri.
            val uriContent = result.uriContent

            // Set Image
            userImageIV.imageTintList = null
            // Clearing the tint and padding lets the photo fill the card without the placeholder
            // icon's textOnPrimary color.
            userImageIV.setPadding(0, 0 , 0 , 0)
            userImageIV.setImageURI(uriContent)

            // getUriFilePath with true asks the cropper for a uniquely named file path. If the
            // fragment is detached, context is null and no file or fileBody is produced.
            val filePath: String? = context?.let { result.getUriFilePath(it, true).toString() }

            // setImageURI ran just above, so the bitmap written here is the newly cropped photo as
            // the ImageView shows it.
            val file = filePath?.let { getBitmapFromPath(it) } // Convert filePath to File
            val requestBody = file?.asRequestBody("image/*".toMediaType())
            // fileBody stays null when any step before it yields null, and in that case signUp
            // sends no picture.
            fileBody = requestBody?.let {
                // Create MultipartBody.Part
                MultipartBody.Part.createFormData(
                    "picture", // Name of the form field
                    file.name, // File name for reference
                    it // RequestBody
                )
            }

        }
    }

    /**
     * Shows the privacy text. Accepting it runs the mobile check, which picks one of three
     * outcomes: a network alert, the already-registered prompt, or sendOtp.
     */
    private fun showPrivacy(responseString: String) {
        PrivacyDialog( responseString, completion = {
            pGetReq("user/checkMobile?mobile=" + phoneTextInputEditText.text + "&country_code=" + countryCodeTextInputEditText.text.toString().removePrefix("+"), false, true) { dataObject ->
                if (dataObject.err != null || dataObject.res == null) {
                    showNoInternetAlert()
                } else {
                    // The check branches on the "message" field. When it equals the empty string,
                    // a one-button alert offers going back to login. Any other value continues to
                    // sendOtp.
                    if (dataObject.res.getStringValue("message") == "") {
                        OneOptionsAlertDialog(
                            appInfo.strings.getWord("alreadyHaveAccount"),
                            appInfo.strings.getWord("loginButton"),
                            {
                                baseActivity.onBackPressed()
                            }).show(
                            childFragmentManager,
                            "TwoOptionsAlertDialog"
                        )
                    } else {
                        // Reached only after the privacy dialog's completion and a non-null
                        // checkMobile result.
                        sendOtp()
                    }
                }
            }
        }).show(childFragmentManager, "PrivacyDialog")
    }

    /**
     * Posts the contact data to /api/v1/user/send-otp. If the reply message is exactly "OTP
     * sent!", it opens OtpDialog with the same map, and the dialog passes the entered code to
     * signUp.
     */
    private fun sendOtp() {
        val map = HashMap<String, Any>()
        // removePrefix strips one leading "0" only. For example "0123" becomes "123" and "00123"
        // becomes "0123".
        map["mobile"] = phoneTextInputEditText.text.toString().removePrefix("0")
        // replace removes every "+", so "+44" becomes "44". signUp uses removePrefix, which strips
        // only a leading "+".
        map["country_code"] = countryCodeTextInputEditText.text.toString().replace("+", "")
        map["salt_key"] = "MQ=="
        map["referral_code"] = ""
        map["email"] = emailET.text.toString()

        // Post Request
        val baseAct = baseActivity
        baseAct.loadingDialog?.show()
        val formBuilder = FormBody.Builder()
        // Every map value is turned into a form field with toString. HashMap order is unspecified,
        // so the order of fields in the body can vary.
        for ((key, value) in map) {
            formBuilder.add(key, value.toString())
        }
        val request = Request.Builder()
            .url((baseActivity as MainActivity).sm.d + "/api/v1/user/send-otp")
            .post(formBuilder.build())
            .build()
        val client = baseAct.client
        client
            ?.newCall(request)
            ?.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("error", e.localizedMessage ?: "")
                    baseAct.runOnUiThread {
                        baseAct.loadingDialog?.dismiss()
                        baseAct.showNoInternetAlert()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // A null body becomes "{}". That parses, but has no "message", so it ends in
                    // the JSONException branch and shows the network alert.
                    val responseString = response.body?.string() ?: "{}"
                    Log.e("body", responseString)
                    try {
                        val jsonObject = JSONObject(responseString)
                        // A missing key or non-JSON body throws JSONException here, which is
                        // caught below.
                        val message = jsonObject.getString("message")
                        baseAct.runOnUiThread {
                            baseAct.loadingDialog?.dismiss()
                            // Only the exact text "OTP sent!" opens the OTP dialog. A different
                            // message shows the alert.
                            if (message == "OTP sent!") {
                                OtpDialog( map, {
                                    signUp(it)
                                }).show(childFragmentManager, "OtpDialog")
                            }else{
                                baseAct.showNoInternetAlert()
                            }
                        }

                    } catch (jsonException: JSONException) {
                        Log.e("Error", jsonException.localizedMessage ?: "JSONException")
                        baseAct.runOnUiThread {
                            baseAct.loadingDialog?.dismiss()
                            baseAct.showNoInternetAlert()
                        }
                    }
                }
            })
    }

    private fun signUp(otp: String) {
        // Signup needs the Firebase Messaging token for device_token. If the task fails or the
        // token is null, nothing is sent and no message is shown.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task: Task<String> ->
            if (!task.isSuccessful) return@OnCompleteListener
            val token = task.result
            // From here on, the form is built from the current widget values, not from the map
            // given to OtpDialog, so the values come from the same fields at a later moment.
            if (token != null) {

                // selectedCity!! and selectedCountry!! hold because page 2 cannot be passed
                // without both texts, and the texts are set only together with these ids. gender,
                // login_by and device_type are fixed values.
                val formBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "first_name",
                        firstNameET.text.toString()
                    )
                    .addFormDataPart(
                        "last_name",
                        lastNameET.text.toString()
                    )
                    .addFormDataPart(
                        "mobile",
                        phoneTextInputEditText.text.toString().removePrefix("0")
                    )
                    .addFormDataPart(
                        "country_code", countryCodeTextInputEditText.text.toString()
                            .removePrefix("+")
                    )
                    .addFormDataPart("city_id", selectedCity!!.toString())
                    .addFormDataPart("country_id", selectedCountry!!.toString())
                    .addFormDataPart("gender", "MALE")
                    .addFormDataPart("login_by", "manual")
                    .addFormDataPart("salt_key", "MQ==")
                    .addFormDataPart("device_type", "ANDROID")
                    .addFormDataPart("email", emailET.text.toString())
                    .addFormDataPart(
                        "device_token", token
                    )
                    .addFormDataPart("password", passwordTextInputEditText.text.toString());

                // The picture is added only when a crop succeeded. Its bytes come from the
                // ImageView's drawable scaled to 150x150 and compressed as PNG into memory, not
                // from the file behind fileBody.
                if (fileBody != null) {
                    // Convert drawable to bitmap
                    val drawable: Drawable = userImageIV.drawable
                    // toBitmap renders the drawable at 150 by 150 pixels, so a non-square drawable
                    // is stretched to fit. The crop is 1:1, so a cropped photo keeps its
                    // proportions.
                    val bitmap = drawable.toBitmap(
                        width = 150, // Desired width
                        height = 150 // Desired height
                    )
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    bitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        50,
                        byteArrayOutputStream
                    )
                    val byteArray = byteArrayOutputStream.toByteArray()
                    val requestFile = byteArray.toRequestBody("image/png".toMediaTypeOrNull())
                    // The bitmap can be recycled here because its bytes were already copied into
                    // byteArray for the request body.
                    bitmap.recycle()
                    formBuilder.addFormDataPart(
                        "picture", "picture.png", requestFile
                    )
                }

                // Post Request

                val baseAct = baseActivity
                baseAct.loadingDialog?.show()
                val client = baseAct.client
                // The loading dialog shown above is dismissed in both callbacks. It is dismissed
                // before the profile request, so a slow profile fetch runs without it.
                val request = Request.Builder().url((baseActivity as MainActivity).sm.d + "/api/v1/user/signup")
                    .post(formBuilder.build())
                    .build()
                client
                    ?.newCall(request)
                    ?.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            baseAct.runOnUiThread {
                                baseAct.loadingDialog?.dismiss()
                                baseAct.showNoInternetAlert()
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // Parsing runs on the UI thread inside the try, so a missing
                            // statusCode, responseData, access_token or user key lands in the
                            // catch and shows the alert.
                            val responseString = response.body?.string() ?: "{}"
                            baseAct.runOnUiThread {
                                baseAct.loadingDialog?.dismiss()
                                try {
                                    // getString also returns a numeric value as its text, so both
                                    // 200 and "200" match. Any other status shows the network
                                    // alert.
                                    if (JSONObject(responseString).getString("statusCode") == "200") {

                                        val resData = JSONObject(responseString).getJSONObject("responseData")

                                        // The access token is saved before the profile request, so
                                        // pGetReq can use it, if it reads it through DefaultUtils.
                                        val token = resData.getString("access_token")
                                        DefaultUtils.setToken(
                                            baseActivity,
                                            token
                                        )

                                        // Country and city ids are stored from the signup reply
                                        // first and then overwritten from the profile reply. If
                                        // the profile call gives no result, the values from the
                                        // signup reply remain.
                                        DefaultUtils.setCountryId(
                                            baseActivity,
                                            resData.getJSONObject("user").getInt("country_id")
                                        )

                                        DefaultUtils.setCityId(
                                            baseActivity,
                                            resData.getJSONObject("user").getInt("city_id")
                                        )
                                        // Loads the new user's profile and stores id, location,
                                        // names and mobile. Navigation happens only when res is
                                        // non-null. Otherwise the user stays on this screen with
                                        // the token already saved.
                                        baseAct.pGetReq("user/profile?version=21") { dataObject ->
                                            dataObject.res?.let { res ->
                                                DefaultUtils.setUserId(
                                                    baseActivity,
                                                    res.getInt("id")
                                                )
                                                DefaultUtils.setCountryId(
                                                    baseActivity,
                                                    res.getInt("country_id")
                                                )
                                                DefaultUtils.setCityId(
                                                    baseActivity,
                                                    res.getInt("city_id")
                                                )
                                                // Update Data For User
                                                // Set City Name
                                                DefaultUtils.setCityName(
                                                    baseActivity,
                                                    res.getJSONObject("city")
                                                        .getString("city_name")
                                                )
                                                DefaultUtils.setFirstName(
                                                    baseActivity,
                                                    res.getString("first_name")
                                                )
                                                DefaultUtils.setLastName(
                                                    baseActivity,
                                                    res.getString("last_name")
                                                )
                                                DefaultUtils.setMobile(
                                                    baseActivity,
                                                    res.getString("mobile")
                                                )

                                                // Calls getDataFromApi with the matching city's
                                                // code, only when appInfo.cities contains the
                                                // profile's city_id.
                                                appInfo.cities.firstOrNull {
                                                    it.id == res.getInt("city_id")
                                                }?.let {
                                                    (baseActivity as MainActivity).getDataFromApi(
                                                        it.code
                                                    )
                                                }
                                                // Pops this fragment, then navigates with popUpTo
                                                // the onboarding fragment inclusive, so after signup
                                                // back does not return to onboarding or signup.
                                                findNavController().popBackStack()
                                                findNavController().navigate(
                                                    R.id.action_onboardingFragment_to_mainFragment , null ,
                                                    NavOptions.Builder()
                                                        .setPopUpTo(R.id.onboardingFragment , true).build()
                                                )
                                                return@pGetReq
                                            }
                                        }
                                    } else {
                                        baseAct.showNoInternetAlert()
                                    }
                                } catch (e: Exception) {
                                    baseAct.showNoInternetAlert()
                                }

                            }
                        }
                    })
            }
        })
    }

    /**
     * Uses the Android platform email pattern. Anything it does not match gets the notValid error
     * on page 1.
     */
    private fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * True when input has minLength characters or fewer. For example, with minLength 5, "abcd" and
     * "abcde" return true and "abcdef" returns false. Callers treat true as a failed check.
     */
    fun isMinLength(input: String, minLength: Int): Boolean {
        return minLength >= input.length

    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE through Dexter before opening the image picker. Only a grant
     * launches cropImage, and its result handler then updates userImageIV and fileBody.
     */
    fun checkPermissions() {
        Dexter.withContext(baseActivity).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                // Opens the CanHub crop screen with a square ratio and oval overlay. The gallery
                // is always offered, and the camera only when the "isCameraEnable" flag in
                // appInfo.bools is true.
                cropImage.launch(
                    options {
                        setAspectRatio(1, 1)
                        setCropShape(com.canhub.cropper.CropImageView.CropShape.OVAL)
                        setImageSource(
                            true,
                            appInfo.bools.getBool("isCameraEnable")
                        )
                    }
                )
            }

            override fun onPermissionRationaleShouldBeShown(
                permission: PermissionRequest?,
                token: PermissionToken?
            ) {
                // Continuing the token lets the system permission prompt appear again instead of
                // leaving the request pending.
                token?.continuePermissionRequest()
            }

            // After a denial, the alert's action opens this app's system settings page so the
            // permission can be granted there. FLAG_ACTIVITY_NEW_TASK starts Settings as its own
            // task.
            override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                showAlert(appInfo.strings.getWord("storagePlease")) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", baseActivity.packageName, null)
                    intent.data = uri
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }).check()
    }


    /**
     * The only builder that supplies the "list" argument onCreate needs.
     */
    companion object {
        @JvmStatic
        fun newInstance(list: OnboardingFragment.CountryResponseData) = SignupFragment().apply {
            arguments = Bundle().apply {
                putSerializable("list", list)
            }
        }
    }
}
