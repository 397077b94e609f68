/*
 * Builds the sign-in screen with phone, password and country-code fields plus login,
 * forgot-password and sign-up actions. The login button checks for Google Play Services and
 * validates the fields, then calls login with the cleaned phone number. The forgot-password dialog
 * passes its credentials to that same login call. Both paths share one completion: it maps the
 * returned city id to a city code, asks MainActivity for that city's data and moves to the main
 * screen. Sign-up first fetches the country list and hands it to the signup screen in a Bundle.
 * The country-code field opens a picker over the list from loadCounties.
 */
package com.teldaza.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.GsonBuilder
import java.io.Serializable
import android.graphics.Paint

class OnboardingFragment : BaseFragment(false) {
    lateinit var phoneTextInputEditText: EditText
    lateinit var passwordTextInputEditText: EditText
    lateinit var forgetPasswordTV: TextView
    lateinit var signupButton: MaterialButton
    lateinit var phoneTextInputLayout: TextInputLayout
    lateinit var passwordTextInputLayout: TextInputLayout
    lateinit var countryCodeTextInputEditText: EditText
    lateinit var countryCodeTextInputLayout: TextInputLayout
    lateinit var loginButton: MaterialButton
    lateinit var countryList: List<BaseFragment.Country>
    /**
     * Cached view; the loadCounties call and all view lookups and listener wiring run once per
     * fragment instance.
     */
    var v: View? = null


    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (v == null) {
            countryList = loadCounties()
            v = inflater.inflate(R.layout.fragment_onboarding, container, false)
            v?.let { view ->
                view.setNavTitle(appInfo.strings.getWord("onboardingTitle"))
                phoneTextInputEditText = view.findViewById(R.id.phoneTextInputEditText)
                passwordTextInputEditText = view.findViewById(R.id.passwordTextInputEditText)
                forgetPasswordTV = view.findViewById(R.id.forgetPasswordTV)
                signupButton = view.findViewById(R.id.signupButton)
                phoneTextInputLayout = view.findViewById(R.id.phoneTextInputLayout)
                passwordTextInputLayout = view.findViewById(R.id.passwordTextInputLayout)
                countryCodeTextInputEditText = view.findViewById(R.id.countryCodeTextInputEditText)
                countryCodeTextInputLayout = view.findViewById(R.id.countryCodeTextInputLayout)
                loginButton = view.findViewById(R.id.loginButton)

                // Set Button Color and Texts
                signupButton.setBackgroundColor(appInfo.colors.primary)
                signupButton.setTextColor(appInfo.colors.textOnPrimary)
                loginButton.setBackgroundColor(appInfo.colors.primary)
                loginButton.setTextColor(appInfo.colors.textOnPrimary)
                countryCodeTextInputLayout.hint = appInfo.strings.getWord("countryCode")
                phoneTextInputLayout.hint = appInfo.strings.getWord("mobile")
                passwordTextInputLayout.hint = appInfo.strings.getWord("password")
                loginButton.text = appInfo.strings.getWord("login")
                forgetPasswordTV.text = appInfo.strings.getWord("forgetPassword")
                signupButton.text = appInfo.strings.getWord("signup")

                loginButton = view.findViewById(R.id.loginButton)
                loginButton.setOnClickListener {
                    hideKeyboard()
                    // Play Services are checked first, so when they are missing no field errors
                    // are shown and no request is sent.
                    if (!isGooglePlayServicesAvailable()) {
                        showErrorAlert(appInfo.strings.getWord("googlePlayServicesAlert"))
                        return@setOnClickListener
                    }

                    // Each blank field gets its own error. Errors are cleared only once both
                    // fields are filled, so an error stays visible until then.
                    if (phoneTextInputEditText.text.toString().isBlank()) phoneTextInputLayout.error =
                        appInfo.strings.getWord("thisFieldIsRequired")

                    if (passwordTextInputEditText.text.toString()
                            .isBlank()
                    ) passwordTextInputLayout.error =
                        appInfo.strings.getWord("thisFieldIsRequired")

                    if (phoneTextInputEditText.text.toString()
                            .isNotBlank() && passwordTextInputEditText.text.toString().isNotBlank()
                    ) {
                        listOf(passwordTextInputLayout, phoneTextInputLayout).forEach {
                            it.error = null
                        }

                        // The phone is trimmed and a single leading zero is removed, e.g. "
                        // 0501234567" becomes "501234567" and "00123" becomes "0123"; the password
                        // is only trimmed.
                        login(
                            phoneTextInputEditText.text.toString().trim().removePrefix("0"),
                            passwordTextInputEditText.text.toString().trim(),
                            countryCodeTextInputEditText.getCountryCode(),
                            completion = { cityId ->
                                appInfo.cities.find { it.id == cityId }
                                    ?.let { city ->
                                        (baseActivity as MainActivity).getDataFromApi(city.code)
                                    }
                                findNavController().navigate(
                                    R.id.action_onboardingFragment_to_mainFragment,
                                    null,
                                    NavOptions.Builder()
                                        .setPopUpTo(R.id.onboardingFragment, true).build()
                                )
                            }
                        )
                    }
                }
                forgetPasswordTV.setOnClickListener {
                    hideKeyboard()
                    // Clears both field errors because this path takes its credentials from the
                    // dialog, not from these fields.
                    listOf(passwordTextInputLayout, phoneTextInputLayout).forEach {
                        it.error = null
                    }
                    // The dialog's mobile, password and country code go to login unchanged,
                    // without the trim and zero removal of the login button, and then follow the
                    // same city lookup and navigation.
                    ForgotPasswordDialog(
                        countryList,
                        completion = { mobile, password, countryCode ->
                            login(mobile, password, countryCode, completion = { cityId ->
                                appInfo.cities.find { it.id == cityId }
                                    ?.let { city ->
                                        (baseActivity as MainActivity).getDataFromApi(city.code)
                                    }
                                findNavController().navigate(
                                    R.id.action_onboardingFragment_to_mainFragment,
                                    null,
                                    NavOptions.Builder()
                                        .setPopUpTo(R.id.onboardingFragment, true).build()
                                )
                            })

                        }
                    ).show(childFragmentManager, "ForgotPasswordDialog")
                }

                signupButton.setOnClickListener {
                    hideKeyboard()

                    // A failed request returns silently, leaving the user on this screen with no
                    // message.
                    pPostReq(
                        "user/countries",
                        mapOf(
                            Pair("salt_key", "MQ==")
                        ),
                        isArray = true
                    ) { res ->
                        if (res.err != null) return@pPostReq

                        // Gson fills each Country from one array element, matching the JSON keys
                        // country_name, city and id to the field names.
                        val tempList = mutableListOf<CountryResponseData.Country>()
                        GsonBuilder().create().apply {
                            res.resArr?.let { resArr ->
                                for (i in 0 until resArr.length()) {
                                    tempList.add(fromJson(resArr.getJSONObject(i).toString(), CountryResponseData.Country::class.java))
                                }
                            }
                        }

                        // The list is wrapped in CountryResponseData so it travels in the Bundle
                        // as a Serializable under the key "list".
                        findNavController().customNavigate(
                            this,
                            R.id.action_onboardingFragment_to_signupFragment,
                            bundleOf("list" to CountryResponseData(tempList))
                        )
                    }
                }

                countryCodeTextInputEditText.setOnClickListener {
                    CountryCodeDialog(
                        countryList,
                        completion = { country ->
                            countryCodeTextInputEditText.setText(country.dialCode)

                        }
                    ).show(childFragmentManager, "CountryCodeDialog")
                }

                countryCodeTextInputEditText.setDefaultCode(baseActivity)

                forgetPasswordTV.setTextColor(appInfo.colors.primary)

                forgetPasswordTV.underline()

            }
        }
        return v
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other result, such as services that need an update
     * or are disabled, is treated as unavailable.
     */
    private fun isGooglePlayServicesAvailable(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance() // gives singleton object
        return googleApiAvailability.isGooglePlayServicesAvailable(baseActivity) == ConnectionResult.SUCCESS
    }

    /**
     * The nested Country and City classes are Serializable too, because serializing the list
     * writes every element it holds.
     */
    data class CountryResponseData(val list: List<Country>) : Serializable {
        data class Country(
            val city: List<City>,
            val country_name: String,
            val id: Int
        ) : Serializable {
            data class City(
                val city_name: String,
                val id: Int
            ) : Serializable
        }
    }
}

/**
 * ORs the underline flag into the existing flags, so other paint flags are kept and repeated calls
 * change nothing.
 */
fun TextView.underline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}
