/*
 * Lets the user view and edit their profile fields and picture, then posts them to the server as a
 * multipart form. onCreateView builds the view once and keeps it in v. It wires the dial code,
 * country, city and password dialogs, then calls getData to fill the fields from the profile
 * endpoint. Tapping the picture asks for storage permission and then launches the cropper, whose
 * result replaces the shown image and sets fileBody. updateProfile checks the required fields,
 * adds a picture only when fileBody is set, and on a 200 status passes the returned values to
 * DefaultUtils and navigates back.
 */
package com.teldaza.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.drawToBitmap
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageView
import com.canhub.cropper.options
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class EditProfileFragment : BaseFragment() {

    companion object {
        /**
         * Stores the country data under the "list" key, which is the key onCreate reads. A
         * fragment created any other way leaves list uninitialized, so the country and city
         * dialogs would throw when they read it.
         */
        @JvmStatic
        fun newInstance(list: OnboardingFragment.CountryResponseData) =
            EditProfileFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("list", list)
                }
            }
    }

    /**
     * Countries, each with an id, a name and its own city list. The country dialog shows them, and
     * the city dialog uses them to find the cities of selectedCountry.
     */
    lateinit var list: OnboardingFragment.CountryResponseData
    /**
     * Filled once by loadCounties on the first view creation and passed to the dial code dialog.
     */
    lateinit var countryList: List<Country>
    /**
     * Cached root view. When it is already set, onCreateView skips all setup and returns the same
     * view, so listeners, field text and the loaded profile survive a view recreation.
     */
    var v: View? = null

    lateinit var iv: ImageView
    lateinit var firstNameTextInputLayout: TextInputLayout
    lateinit var firstNameET: TextInputEditText

    lateinit var lastNameTextInputLayout: TextInputLayout
    lateinit var lastNameET: TextInputEditText

    lateinit var countryCodeTextInputEditText: TextInputEditText
    lateinit var countryCodeTextInputLayout: TextInputLayout

    lateinit var phoneTextInputLayout: TextInputLayout
    lateinit var phoneET: TextInputEditText

    lateinit var emailTextInputLayout: TextInputLayout
    lateinit var emailET: TextInputEditText

    lateinit var mobileLL: LinearLayout

    lateinit var countryTextInputLayout: TextInputLayout
    lateinit var countryTextInputEditText: TextInputEditText

    lateinit var cityTextInputLayout: TextInputLayout
    lateinit var cityTextInputEditText: TextInputEditText

    lateinit var countryLL: LinearLayout

    lateinit var saveButton: MaterialButton

    lateinit var changePasswordButton: MaterialButton

    /**
     * Country and city ids, seeded by getData and changed by the dialogs. Picking a new country
     * clears selectedCity, so a city from the old country can't be sent. A country is always
     * chosen before the city dialog can open, and getData sets both, so a non-null selectedCity
     * implies a non-null selectedCountry.
     */
    var selectedCountry: Int? = null
    var selectedCity: Int? = null

    /**
     * Not editable on this screen. It is read from the profile in getData and sent back unchanged,
     * and it stays empty until getData succeeds.
     */
    var gender = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments is null this block is skipped and list stays uninitialized.
        arguments?.let {
            list = it.getSerializable("list") as OnboardingFragment.CountryResponseData
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Setup runs only on the first call. Later calls just return the cached view.
        if (v == null) {
            countryList = loadCounties()
            v = inflater.inflate(R.layout.fragment_edit_profile, container, false).apply {
                iv = findViewById(R.id.iv)
                firstNameTextInputLayout = findViewById(R.id.firstNameTextInputLayout)
                firstNameET = findViewById(R.id.firstNameET)
                lastNameTextInputLayout = findViewById(R.id.lastNameTextInputLayout)
                lastNameET = findViewById(R.id.lastNameET)
                countryCodeTextInputEditText = findViewById(R.id.countryCodeTextInputEditText)
                countryCodeTextInputLayout = findViewById(R.id.countryCodeTextInputLayout)
                phoneTextInputLayout = findViewById(R.id.phoneTextInputLayout)
                phoneET = findViewById(R.id.phoneET)
                emailTextInputLayout = findViewById(R.id.emailTextInputLayout)
                emailET = findViewById(R.id.emailET)
                mobileLL = findViewById(R.id.mobileLL)
                countryTextInputLayout = findViewById(R.id.countryTextInputLayout)
                countryTextInputEditText = findViewById(R.id.countryTextInputEditText)
                cityTextInputLayout = findViewById(R.id.cityTextInputLayout)
                cityTextInputEditText = findViewById(R.id.cityTextInputEditText)
                countryLL = findViewById(R.id.countryLL)
                saveButton = findViewById(R.id.saveButton)
                changePasswordButton = findViewById(R.id.changePasswordButton)
                // Hides the keyboard before going back so it doesn't stay open over the previous
                // screen.
                this.setupBackIV {
                    hideKeyboard()
                    baseActivity.onBackPressed()
                }
                this.setNavTitle(appInfo.strings.getWord("EditAccount"))
            }
            // Server-side flags only hide the mobile and country/city rows. The fields still hold
            // values, and updateProfile still sends them.
            if (!appInfo.bools.getBool("userCanEditMobile")) {
                mobileLL.visibility = View.GONE
            }
            if (!appInfo.bools.getBool("userCanEditCountryAndCity")) {
                countryLL.visibility = View.GONE
            }
            firstNameTextInputLayout.hint = appInfo.strings.getWord("firstName")
            lastNameTextInputLayout.hint = appInfo.strings.getWord("lastName")
            emailTextInputLayout.hint = appInfo.strings.getWord("email")
            countryCodeTextInputLayout.hint = appInfo.strings.getWord("countryCode")
            countryTextInputLayout.hint = appInfo.strings.getWord("country")
            cityTextInputLayout.hint = appInfo.strings.getWord("city")
            phoneTextInputLayout.hint = appInfo.strings.getWord("mobile")
            saveButton.text = appInfo.strings.getWord("profileSave")
            saveButton.setTextColor(appInfo.colors.textOnPrimary)
            saveButton.setBackgroundColor(appInfo.colors.primary)
            changePasswordButton.text = appInfo.strings.getWord("changePassword")
            changePasswordButton.setTextColor(appInfo.colors.textOnPrimary)
            changePasswordButton.setBackgroundColor(appInfo.colors.primary)
            changePasswordButton.setOnClickListener {
                // The dialog's value goes to login together with the phone field and the dial code
                // without its leading "+", for example "+962" becomes "962". Both come from the
                // current text fields, not from the loaded profile. The success alert shows only
                // from login's callback.
                ChangePasswordDialog {
                    login(
                        phoneET.text.toString().trim(),
                        it,
                        countryCodeTextInputEditText.text.toString().trim().removePrefix("+")
                    ) {
                        showAlert(appInfo.strings.getWord("changePasswordSuccess"))
                    }
                }.show(childFragmentManager, "ChangePasswordDialog")
            }
            iv.setOnClickListener { checkPermissions() }
            countryCodeTextInputEditText.setOnClickListener {
                // Writes the dial code exactly as the dialog returns it. updateProfile later
                // strips a leading "+".
                CountryCodeDialog(countryList) {
                    countryCodeTextInputEditText.setText(it.dialCode)
                }.show(childFragmentManager, "CountryCodeDialog")
            }
            countryTextInputEditText.setOnClickListener {
                // Cities belong to a country, so choosing a country empties the city field and
                // selectedCity. The user must then pick a city again before the form passes
                // validation.
                CountrySelectDialog(list.list) {
                    selectedCountry = it.id
                    countryTextInputEditText.setText(it.country_name.getTransCountryName(isArabic))
                    cityTextInputEditText.setText("")
                    selectedCity = null
                }.show(childFragmentManager, "CountrySelectDialog")
            }
            cityTextInputEditText.setOnClickListener {
                // The city dialog needs a chosen country. If selectedCountry isn't found in
                // list.list, nothing opens and no message is shown.
                if (selectedCountry == null) {
                    showAlert(appInfo.strings.getWord("selectCountry"))
                } else {
                    list.list.firstOrNull { country -> country.id == selectedCountry }?.let {
                        CitySelectDialog(it.city) { city ->
                            selectedCity = city.id
                            cityTextInputEditText.setText(
                                city.city_name.getTransCountryCityName(
                                    isArabic
                                )
                            )
                        }.show(childFragmentManager, "CitySelectDialog")
                    }
                }
            }
            saveButton.setOnClickListener { updateProfile() }
            getData()
        }
        return v
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE through Dexter. When granted it launches the cropper. When
     * denied it shows an alert whose action opens this app's system settings page, where the user
     * can grant the permission by hand.
     */
    fun checkPermissions() {
        Dexter.withContext(baseActivity).withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    // Continuing the request lets the system permission prompt appear instead of
                    // stopping at the rationale step.
                    token?.continuePermissionRequest()
                }

                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    cropImage.launch(
                        options {
                            // Uses a square, oval-shaped crop. The gallery is always offered, and
                            // the camera only when the "isCameraEnable" flag is true.
                            setAspectRatio(1, 1)
                            setCropShape(CropImageView.CropShape.OVAL)
                            setImageSource(true, appInfo.bools.getBool("isCameraEnable"))
                        }
                    )
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    showAlert(appInfo.strings.getWord("storagePlease")) {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", baseActivity.packageName, null)
                        intent.data = uri
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                }
            }).check()
    }

    /**
     * Registered in a property initializer so registration happens while the fragment is
     * constructed, before it is created, as the Activity Result API requires. A failed or
     * cancelled crop changes nothing, and fileBody keeps its previous value.
     */
    private val cropImage = registerForActivityResult(
        CropImageContract()
    ) { result ->
        if (result.isSuccessful) {
            val uriContent = result.uriContent
            iv.setImageURI(uriContent)
            // The cropped file is overwritten with a render of the image view through
            // getBitmapFromPath. When context is null, file is null, and so is fileBody.
            val file = context?.let { getBitmapFromPath(result.getUriFilePath(it, true).toString()) }
            val body = file?.asRequestBody("image/*".toMediaType())
            // fileBody is null when there is no file. Otherwise it becomes a form part named
            // "picture" that carries the file's name.
            fileBody = if (body != null) {
                if (file != null) {
                    MultipartBody.Part.createFormData("picture", file.name, body)
                } else {
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * Non-null after a successful crop. updateProfile only checks it for null and builds its own
     * picture part from the image view.
     */
    var fileBody: MultipartBody.Part? = null

    // Overwrites the file at filePath with the image view's current content as PNG.
    fun getBitmapFromPath(filePath: String): File {
        val file = File(filePath)
        val out = FileOutputStream(file)
        // drawToBitmap needs the view to be laid out. PNG is lossless, so the quality value of 50
        // has no effect on the output.
        iv.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 50, out)
        out.flush()
        out.close()
        return file
    }

    private fun getData() {
        // On error it shows an alert and then leaves the screen, because the form can't be edited
        // without the loaded data. Every key is read with org.json's strict getters, which throw
        // on a missing key or on a missing country or city object.
        pGetReq("user/profile?version=21", false, true) {
            val res = it.res
            if (it.err != null) {
                showAlert(appInfo.strings.getWord("noInternetConnection")) {
                    baseActivity.onBackPressed()
                }
            } else res?.let {
                // Passes the profile values to DefaultUtils before filling the fields.
                // updateProfile passes the same keys again from the server's reply.
                DefaultUtils.setUserId(baseActivity, res.getInt("id"))
                DefaultUtils.setCountryId(baseActivity, res.getInt("country_id"))
                DefaultUtils.setCityId(baseActivity, res.getInt("city_id"))
                DefaultUtils.setCityName(baseActivity, res.getJSONObject("city").getString("city_name"))
                DefaultUtils.setFirstName(baseActivity, res.getString("first_name"))
                DefaultUtils.setLastName(baseActivity, res.getString("last_name"))
                DefaultUtils.setMobile(baseActivity, res.getString("mobile"))
                baseActivity.showImage(res.getString("picture"), iv)
                gender = res.getString("gender")
                firstNameET.setText(res.getString("first_name"))
                lastNameET.setText(res.getString("last_name"))
                emailET.setText(res.getString("email"))
                phoneET.setText(res.getString("mobile"))
                countryTextInputEditText.setText(
                    res.getJSONObject("country").getString("country_name").getTransCountryName(
                        isArabic
                    )
                )
                cityTextInputEditText.setText(
                    res.getJSONObject("city").getString("city_name").getTransCountryCityName(
                        isArabic
                    )
                )
                // The country code arrives without a "+" and is shown with one, for example "962"
                // becomes "+962". updateProfile removes it again before sending.
                countryCodeTextInputEditText.setText("+" + res.getString("country_code"))

                // Seeding both ids lets the city dialog and updateProfile work without the user
                // picking a country again.
                selectedCountry = res.getJSONObject("country").getInt("id")
                selectedCity = res.getJSONObject("city").getInt("id")
            }
        }
    }

    private fun updateProfile() {
        hideKeyboard()
        // Each blank required field gets an error. Errors are cleared only once all four checks
        // pass, so a field the user has fixed keeps its message until the whole form is valid.
        // Email is not required.
        if (firstNameET.text.toString().isBlank()) {
            firstNameTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
        }
        if (lastNameET.text.toString().isBlank()) {
            lastNameTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
        }
        if (phoneET.text.toString().isBlank()) {
            phoneTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
        }
        if (selectedCity == null) {
            cityTextInputLayout.error = appInfo.strings.getWord("thisFieldIsRequired")
        }
        if (lastNameET.text.toString().isBlank().not() &&
            firstNameET.text.toString().isBlank().not() &&
            phoneET.text.toString().isBlank().not() &&
            selectedCity != null
        ) {
            // Clears all four errors together, and only when the form is valid.
            listOf(
                firstNameTextInputLayout,
                lastNameTextInputLayout,
                phoneTextInputLayout,
                cityTextInputLayout
            ).forEach {
                it.error = null
            }

            // The !! on selectedCountry holds here because a non-null selectedCity implies a
            // chosen country. The country code is sent without "+", matching the format getData
            // reads.
            val body =
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("first_name", firstNameET.text.toString())
                    .addFormDataPart("last_name", lastNameET.text.toString())
                    .addFormDataPart("mobile", phoneET.text.toString())
                    .addFormDataPart(
                        "country_code",
                        countryCodeTextInputEditText.text.toString().removePrefix("+")
                    )
                    .addFormDataPart("city_id", selectedCity!!.toString())
                    .addFormDataPart("country_id", selectedCountry!!.toString())
                    .addFormDataPart("gender", gender)
                    .addFormDataPart("email", emailET.text.toString())

            // A new picture was cropped: upload the displayed image scaled down to 150x150.
            if (fileBody != null) {
                // toBitmap(150, 150) scales the drawable to that size. The bitmap is recycled only
                // after its PNG bytes have been copied into the array.
                val bitmap = iv.drawable.toBitmap(150, 150)
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream)
                val byteArray: ByteArray = stream.toByteArray()
                bitmap.recycle()
                body.addFormDataPart("picture", "picture.png", byteArray.toRequestBody("image/png".toMediaTypeOrNull()))
            }

            // The loading dialog opens before the call is enqueued. OkHttp runs the callbacks off
            // the main thread, so both callbacks dismiss it and show alerts inside runOnUiThread.
            baseActivity.loadingDialog?.show()
            baseActivity.client?.newCall(
                Request.Builder().url((baseActivity as MainActivity).sm.d + "/api/v1/user/profile").post(body.build())
                    .addHeader("Authorization", "Bearer ${DefaultUtils.getToken(baseActivity)}")
                    .build()
            )?.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Network failure: logs the message and shows the connection alert. Nothing is
                    // saved.
                    Log.e("err", e.localizedMessage ?: "err")
                    baseActivity.runOnUiThread {
                        baseActivity.loadingDialog?.dismiss()
                        baseActivity.showErrorAlert(appInfo.strings.getWord("noInternetConnection"))
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read on the callback thread because string() does blocking I/O
                    // and can only be read once. The text is then captured for use on the UI
                    // thread.
                    val responseText = response.body?.string()
                    responseText?.let { Log.e("body", it) }
                    baseActivity.runOnUiThread {
                        baseActivity.loadingDialog?.dismiss()
                        try {
                            // A null body is parsed as "{}", so getString throws and the catch
                            // shows the same alert as a failed status. org.json's getString turns
                            // a numeric 200 into "200", so either JSON type matches.
                            JSONObject(responseText ?: "{}").let { json ->
                                if (json.getString("statusCode") == "200") {
                                    DefaultUtils.setUserId(
                                        baseActivity,
                                        json.getJSONObject("responseData").getInt("id")
                                    )
                                    DefaultUtils.setCountryId(
                                        baseActivity,
                                        json.getJSONObject("responseData").getInt("country_id")
                                    )
                                    DefaultUtils.setCityId(
                                        baseActivity,
                                        json.getJSONObject("responseData").getInt("city_id")
                                    )
                                    DefaultUtils.setCityName(
                                        baseActivity,
                                        json.getJSONObject("responseData").getJSONObject("city")
                                            .getString("city_name")
                                    )
                                    DefaultUtils.setFirstName(
                                        baseActivity,
                                        json.getJSONObject("responseData").getString("first_name")
                                    )
                                    DefaultUtils.setLastName(
                                        baseActivity,
                                        json.getJSONObject("responseData").getString("last_name")
                                    )
                                    DefaultUtils.setMobile(
                                        baseActivity,
                                        json.getJSONObject("responseData").getString("mobile")
                                    )
                                    // When the saved city id matches one of appInfo.cities,
                                    // MainActivity reloads its data using that city's code. An
                                    // unknown id skips the reload, and the screen still closes.
                                    appInfo.cities.firstOrNull {
                                        json.getJSONObject("responseData").getInt("city_id") == it.id
                                    }?.let {
                                        (baseActivity as MainActivity).getDataFromApi(it.code)
                                    }
                                    baseActivity.onBackPressed()
                                } else {
                                    // Any status other than "200" shows the connection message,
                                    // and the screen stays open so the user can retry.
                                    baseActivity.showErrorAlert(
                                        appInfo.strings.getWord("noInternetConnection")
                                    )
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            // Also catches missing keys in responseData. Any values passed to
                            // DefaultUtils before the throw stay saved, but the screen stays open.
                            baseActivity.showErrorAlert(appInfo.strings.getWord("noInternetConnection"))
                        }
                    }
                }
            })
        }
    }

}
