/*
 * Robolectric tests that drive the app's account screens through Host, which launches the
 * activity, taps and types by view id, reads the texts on screen and waits with settle until a
 * condition holds. The app talks to a local server that Host runs. The tests reach that server's
 * operator paths over OkHttp to change config values, read the one-time codes it sent or expire a
 * token, and they read its users table to check what the app stored. Each test launches its own
 * activity, and each test that changes server state restores it in a finally block so later tests
 * see the seeded values.
 */
package com.teldaza.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.Json

/** The account jobs, begun behind the splash's config step (see Host.launchBehindConfig). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Used only for the operator calls to Host's server.
     */
    private val http = okhttp3.OkHttpClient()

    /**
     * Sends a GET, or a POST with an empty form when method is POST, to the server path;
     * parameters travel in the path's query string. Returns the body text and throws if the answer
     * has no body.
     */
    private fun operator(method: String, path: String): String {
        val b = okhttp3.Request.Builder().url(Host.server.base() + path)
        if (method == "POST") b.post(okhttp3.FormBody.Builder().build())
        return http.newCall(b.build()).execute().use { it.body!!.string() }
    }

    /**
     * Returns the code the server last sent to that number, or an empty string when it holds none.
     * optString yields the text null for a JSON null, and takeUnless turns that into an empty
     * string.
     */
    private fun otp(cc: String, mobile: String) =
        org.json.JSONObject(operator("GET", "/operator/otp?country_code=$cc&mobile=$mobile")).optString("otp").takeUnless { it == "null" } ?: ""

    /** Opens "forgot password" for [typed], waits for the code screen and types the code sent to [mobile]. */
    private fun resetWithCode(typed: String, mobile: String) {
        Host.click(R.id.forgetPasswordTV)
        Host.type(R.id.phoneTextInputEditText, typed)
        Host.click(R.id.checkButton)
        assertTrue(Host.settle { Host.view<TextView>(R.id.otpET) != null })
        // typed is what the field receives and may carry a leading 0 (0955222333), while mobile is
        // the server's key without it (955222333); the country code is fixed at 963.
        Host.type(R.id.otpET, otp("963", mobile))
    }

    /**
     * Returns the first stored user with that mobile, or null. Rows are JSON objects, and the
     * addProperty calls in finally blocks change them in place.
     */
    private fun user(mobile: String) = Host.server.state.table("users").firstOrNull { Json.str(it, "mobile") == mobile }

    /** Taps the row of the shown list (topmost dialog) whose text contains [text]. */
    private fun pick(text: String) {
        val rv = Host.view<RecyclerView>(R.id.recyclerView)!!
        // Waits up to 3000 ms for rows but ignores the result; if none appear, first below throws
        // NoSuchElementException. Only rows already laid out are searched, and matching is by
        // substring, so +963 finds the row that shows that code.
        Host.settle(3000) { rv.childCount > 0 }
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv).text.contains(text) }
        row.performClick(); Host.settle(500)
    }

    /** A tap on a screen step that opens nothing new. */
    private fun tap(id: Int) { Host.view<android.view.View>(id)!!.performClick(); Host.settle(200) }

    /**
     * Null when the field is absent or shows no error.
     */
    private fun error(id: Int) = Host.view<TextInputLayout>(id)?.error?.toString()

    /**
     * The token the app has stored; null means logged out.
     */
    private fun token() = DefaultUtils.getToken(RuntimeEnvironment.getApplication())

    @Test
    fun startShowsForcedUpdateWhenServerNeedsNewerVersion() {
        // Raises the server's minimum Android version to 30; finally sets it to 21 so later
        // launches are not blocked.
        operator("POST", "/operator/appinfo?min_android_v=30")
        try {
            val activity = Host.launchBehindConfig()
            assertTrue(Host.settle { Host.texts().contains("A new version is available. Please update the app.") })
            assertTrue(Host.texts().contains("Update"))
            // The update prompt keeps the app on the splash screen.
            assertTrue(Host.screen(activity) is SplashFragment)
        } finally {
            operator("POST", "/operator/appinfo?min_android_v=21")
        }
    }

    @Test
    fun loginChecksFieldsAndPasswordThenOpensMain() {
        val activity = Host.launchBehindConfig()
        assertEquals(OnboardingFragment::class.java, Host.screen(activity)!!.javaClass)
        Host.click(R.id.loginButton)
        // Empty fields are caught before any request is sent.
        assertTrue(Host.texts().contains("This field is required"))
        Host.type(R.id.phoneTextInputEditText, "0944123456")
        Host.type(R.id.passwordTextInputEditText, "wrong")
        Host.click(R.id.loginButton)
        assertTrue(Host.settle { Host.texts().contains("The password is incorrect.") })
        // button is the alert's positive button; it closes the wrong-password message so the form
        // can be used again.
        Host.click(R.id.button)
        Host.type(R.id.passwordTextInputEditText, "sami1234")
        Host.click(R.id.loginButton)
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
    }

    @Test
    fun signupWithPrivacyOtpAndResendCreatesAccountAndOpensMain() {
        // Saves the resend countdown and cuts it to 2 so the resend button unlocks quickly; the
        // value is restored even if signup fails.
        val timer = Json.num(Host.server.state.appInfo.getAsJsonObject("values"), "otpTimer")
        operator("POST", "/operator/values?otpTimer=2")
        try { signup() } finally { operator("POST", "/operator/values?otpTimer=$timer") }
    }

    /**
     * Signup runs in three next-button steps: name; phone, email and password; country and city.
     * After these come a privacy alert, a wrong code and a resend, and then the right code opens
     * Home.
     */
    private fun signup() {
        val activity = Host.launchBehindConfig()
        Host.click(R.id.signupButton)
        assertTrue(Host.settle { Host.screen(activity) is SignupFragment })
        Host.settle(1000)
        Host.type(R.id.firstNameET, "Rami"); Host.type(R.id.lastNameET, "Haddad")
        tap(R.id.nextButton)
        Host.click(R.id.countryCodeTextInputEditText)
        // In the country-code picker the search narrows the list, and then the row containing +963
        // is tapped.
        Host.type(R.id.searchET, "Syria"); pick("+963")
        assertEquals("+963", Host.view<TextView>(R.id.countryCodeTextInputEditText)!!.text.toString())
        Host.type(R.id.phoneTextInputEditText, "0988777666"); Host.type(R.id.emailET, "rami@example.com")
        Host.type(R.id.passwordTextInputEditText, "rami1234")
        tap(R.id.nextButton)
        Host.click(R.id.countryTextInputEditText); pick("Syria")
        Host.click(R.id.cityTextInputEditText); pick("Damascus")
        tap(R.id.nextButton)
        Host.click(R.id.signupButton)
        assertTrue(Host.settle { Host.texts().contains("Accept") })
        Host.click(R.id.button)
        assertTrue(Host.settle { Host.view<TextView>(R.id.otpET) != null })
        // The server did not send this code, so the app reports it as incorrect.
        Host.type(R.id.otpET, "000000")
        Host.click(R.id.checkButton)
        assertTrue(Host.settle { Host.texts().contains("The code is incorrect") })
        Host.click(R.id.button)
        // Resend, once its countdown is over, has the stand-in send a code again.
        Host.server.state.otps.remove("963:988777666")
        // otp() gives an empty string until the resend has stored a new code, so the wait on it
        // below shows the resend reached the server.
        assertTrue(Host.settle { Host.view<TextView>(R.id.resendButton)!!.isEnabled })
        Host.click(R.id.resendButton)
        assertTrue(Host.settle { otp("963", "988777666").isNotEmpty() })
        Host.type(R.id.otpET, otp("963", "988777666"))
        Host.click(R.id.checkButton)
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
        val u = user("988777666")!!
        assertEquals("Rami", Json.str(u, "first_name"))
        // The chosen city is stored as city_id 1.
        assertEquals(1, Json.num(u, "city_id"))
        // The app keeps the token the server gave the new user.
        assertEquals(Json.str(u, "token"), token())
    }

    @Test
    fun signupChecksEachStepAndSendsAnExistingMobileBackToLogin() {
        val activity = Host.launchBehindConfig()
        Host.click(R.id.signupButton)
        assertTrue(Host.settle { Host.screen(activity) is SignupFragment })
        tap(R.id.nextButton)
        assertEquals("This field is required", error(R.id.firstNameTextInputLayout))
        Host.type(R.id.firstNameET, "Sami"); Host.type(R.id.lastNameET, "Khoury")
        tap(R.id.nextButton)
        Host.type(R.id.phoneTextInputEditText, "944123456"); Host.type(R.id.emailET, "not-an-email")
        Host.type(R.id.passwordTextInputEditText, "12345")
        tap(R.id.nextButton)
        assertEquals("Not valid", error(R.id.emailNameTextInputLayout))
        assertEquals("At least 6 characters", error(R.id.passwordTextInputLayout))
        Host.type(R.id.emailET, "sami@example.com"); Host.type(R.id.passwordTextInputEditText, "sami1234")
        tap(R.id.nextButton)
        Host.click(R.id.cityTextInputEditText)
        // With no country chosen yet, the city field opens an alert instead of a list; button
        // closes it.
        assertTrue(Host.texts().contains("Select country"))
        Host.click(R.id.button)
        Host.click(R.id.countryTextInputEditText); pick("Syria")
        Host.click(R.id.cityTextInputEditText); pick("Damascus")
        tap(R.id.nextButton)
        Host.click(R.id.signupButton)
        assertTrue(Host.settle { Host.texts().contains("Accept") })
        Host.click(R.id.button)
        assertTrue(Host.settle { Host.texts().contains("This number already has an account. Please log in.") })
        // The alert's button now reads Log in, and tapping it returns to Onboarding.
        assertEquals("Log in", Host.view<TextView>(R.id.button)!!.text.toString())
        Host.click(R.id.button)
        assertTrue(Host.settle { Host.screen(activity) is OnboardingFragment })
        assertEquals(1, Host.server.state.table("users").count { Json.str(it, "mobile") == "944123456" })
    }

    @Test
    fun forgotPasswordResetsWithOtpAndLogsInWithNewPassword() {
        val activity = Host.launchBehindConfig()
        resetWithCode("0955222333", "955222333")
        Host.type(R.id.passwordET, "newpass1"); Host.type(R.id.confirmPasswordET, "newpass1")
        Host.click(R.id.resetButton)
        val u = user("955222333")!!
        try {
            assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
            assertEquals("newpass1", Json.str(u, "password"))
            assertEquals(Json.str(u, "token"), token())
        } finally { u.addProperty("password", "rami1357") }
    }

    @Test
    fun forgotPasswordRejectsUnknownMobileMismatchAndWrongCode() {
        // Checks three refusals in order: a number with no account, new passwords that differ and
        // a wrong code. None of them logs the user in or changes the stored password.
        val activity = Host.launchBehindConfig()
        Host.click(R.id.forgetPasswordTV)
        Host.type(R.id.phoneTextInputEditText, "911000000")
        Host.click(R.id.checkButton)
        assertTrue(Host.settle { Host.texts().contains("No account uses this number") })
        Host.click(R.id.button)
        Host.settle(1000)
        resetWithCode("933765432", "933765432")
        Host.type(R.id.passwordET, "newpass1"); Host.type(R.id.confirmPasswordET, "newpass2")
        Host.click(R.id.resetButton)
        assertTrue(Host.settle { Host.texts().contains("The passwords do not match") })
        Host.click(R.id.button)
        // The code field sits on the reset screen beside the passwords; making the passwords match
        // while typing a wrong code leaves only the code at fault.
        Host.type(R.id.otpET, "000000"); Host.type(R.id.confirmPasswordET, "newpass1")
        Host.click(R.id.resetButton)
        assertTrue(Host.settle { Host.texts().contains("The code is incorrect") })
        assertNull(token())
        assertFalse("newpass1" == Json.str(user("933765432")!!, "password"))
        // Ends with a rotation while the reset screen with otpET is showing.
        Host.rotate(activity, R.id.otpET)
    }

    @Test
    fun expiredTokenSendsTheAppBackToLogin() {
        Host.loginAs()
        val sami = user("944123456")!!
        val seeded = Json.str(sami, "token")
        assertEquals(seeded, token())
        operator("POST", "/operator/token/expire?country_code=963&mobile=944123456")
        try {
            val activity = Host.launchBehindConfig()
            assertTrue(Host.settle { token() == null })
            // handleInvalidToken restarts the app at its launcher activity; that start is the host's part.
            assertTrue(Host.settle { activity.isFinishing })
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            val again = Host.launchBehindConfig()
            assertTrue(Host.settle { Host.screen(again) is OnboardingFragment })
        } finally { sami.addProperty("token", seeded) }
    }

    @Test
    fun startWithStoredTokenOpensHomeDirectly() {
        Host.loginAs()
        val activity = Host.launchBehindConfig()
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
        assertEquals("Sami", DefaultUtils.getFirstName(activity))
    }
}
