/*
 * Robolectric tests for the profile tab and the screens it, or Home's cards, open: editing the
 * account, changing the password, addresses, address selection, promo codes, language, support and
 * logout. Each test logs in as user 1 and checks the UI together with the live server state. st
 * and sami read that state on each access, so edits made through the app show up in them directly.
 * Tests that change the user row or the addresses table restore it in a finally block, so later
 * tests start from the same values.
 */
package com.teldaza.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.canhub.cropper.CropImage
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.teldaza.app.taxi.SelectLocationDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubserver.Json
import java.io.File

/** The profile tab and the screens it and Home's cards open, begun logged in as Sami (Host.loginAs). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    /**
     * A getter, not a stored value, so every use reads Host.server.state as it is now.
     */
    private val st get() = Host.server.state
    /**
     * The server's JSON row for user 1. Properties written on it in finally blocks change what the
     * server answers.
     */
    private val sami get() = st.byId("users", 1)

    @Test
    fun editAccountChecksAndSaves() {
        val activity = Host.loginAs()
        // Saved before editing so the finally block can put back the original email.
        val email = Json.str(sami, "email")
        try {
            settings("Edit account")
            assertTrue(Host.settle { Host.screen(activity) is EditProfileFragment && Host.view<TextView>(R.id.firstNameET)?.text.toString() == "Sami" })
            // A single space counts as empty, so the save is refused and the screen stays.
            Host.type(R.id.firstNameET, " ")
            Host.click(R.id.saveButton)
            assertEquals("This field is required", Host.view<TextInputLayout>(R.id.firstNameTextInputLayout)!!.error)
            assertTrue(Host.screen(activity) is EditProfileFragment)
            Host.type(R.id.firstNameET, "Samer")
            Host.click(R.id.countryTextInputEditText)
            Host.clickRowWithText(R.id.recyclerView, "Syria")
            // Picking a country clears the chosen city, which must then be picked again from the
            // new country's list.
            assertEquals("", Host.view<TextView>(R.id.cityTextInputEditText)!!.text.toString())
            Host.click(R.id.cityTextInputEditText)
            Host.clickRowWithText(R.id.recyclerView, "Homs")
            Host.pickPicture(activity, 200, 200, 0xFF224488.toInt())
            Host.type(R.id.emailET, "samer@example.com")
            Host.click(R.id.saveButton)
            assertTrue(Host.settle { Host.screen(activity) is ProfileFragment })
            assertEquals("Samer", Json.str(sami, "first_name"))
            assertEquals("samer@example.com", Json.str(sami, "email"))
            assertEquals(3, Json.num(sami, "city_id"))
            // Saving uploaded the chosen picture, and the user's picture field now names the
            // upload's key.
            assertTrue(st.uploads.containsKey(Json.str(sami, "picture")))
            // The new city's name is also stored locally on the device.
            assertEquals("Homs", DefaultUtils.getCityName(activity))
            settings("Edit account")
            assertTrue(Host.settle { Host.view<TextView>(R.id.emailET)?.text.toString() == "samer@example.com" })
            Host.click(R.id.cityTextInputEditText)
            // Rotates while the city picker list is open.
            Host.rotate(activity, R.id.recyclerView)
        } finally {
            // Puts back the fields this test changed, including the picture path.
            sami.addProperty("email", email); sami.addProperty("first_name", "Sami"); sami.addProperty("city_id", 1); sami.addProperty("picture", "users/1.png")
        }
    }

    @Test
    fun changePasswordChecksThenLogsInAgain() {
        val activity = Host.loginAs()
        try {
            settings("Edit account")
            assertTrue(Host.settle { Host.view<TextView>(R.id.firstNameET)?.text.toString() == "Sami" })
            Host.click(R.id.changePasswordButton)
            // Rotates with the password dialog open; it is then opened again before being filled.
            Host.rotate(activity, R.id.resetButton)
            Host.click(R.id.changePasswordButton)
            Host.click(R.id.resetButton)
            assertEquals("This field is required", Host.view<TextInputLayout>(R.id.oldPasswordTextInputLayout)!!.error)
            // Checks run in order: empty fields, then a password shorter than 6 characters, then a
            // mismatch, then reuse of the current password, and finally a wrong current password,
            // which only the server can detect.
            Host.type(R.id.oldPasswordET, "sami1234"); Host.type(R.id.passwordET, "abc"); Host.type(R.id.confirmPasswordET, "abc")
            Host.click(R.id.resetButton)
            assertEquals("At least 6 characters", Host.view<TextInputLayout>(R.id.passwordTextInputLayout)!!.error)
            Host.type(R.id.passwordET, "newpass1"); Host.type(R.id.confirmPasswordET, "newpass2")
            Host.click(R.id.resetButton)
            assertTrue(Host.texts().contains("The passwords do not match")); Host.click(R.id.button)
            Host.type(R.id.passwordET, "sami1234"); Host.type(R.id.confirmPasswordET, "sami1234")
            Host.click(R.id.resetButton)
            assertTrue(Host.texts().contains("The new password must differ from the current one")); Host.click(R.id.button)
            Host.type(R.id.oldPasswordET, "wrong11"); Host.type(R.id.passwordET, "newpass1"); Host.type(R.id.confirmPasswordET, "newpass1")
            Host.click(R.id.resetButton)
            // Waited for because this answer comes back from the server.
            assertTrue(Host.settle { Host.texts().contains("The current password is wrong") })
            Host.click(R.id.button)
            // A failed attempt leaves the stored password unchanged.
            assertEquals("sami1234", Json.str(sami, "password"))
            Host.click(R.id.changePasswordButton)
            Host.type(R.id.oldPasswordET, "sami1234"); Host.type(R.id.passwordET, "newpass1"); Host.type(R.id.confirmPasswordET, "newpass1")
            Host.click(R.id.resetButton)
            assertTrue(Host.settle { Host.texts().contains("Password changed") })
            assertEquals("newpass1", Json.str(sami, "password"))
            // After the change, the token saved on the device matches the server's current token
            // for the user.
            assertEquals(Json.str(sami, "token"), DefaultUtils.getToken(activity))
        } finally {
            sami.addProperty("password", "sami1234")
        }
    }

    @Test
    fun addressesListDeleteAndAddOnTheMap() {
        // Deep copies, so that the edits below cannot reach the saved rows.
        val saved = st.table("addresses").map { it.deepCopy() }
        val activity = Host.loginAs()
        try {
            settings("Addresses")
            assertTrue(Host.settle { Host.screen(activity) is AddressesFragment && Host.texts().contains("Work") })
            assertTrue(Host.texts().contains("Office 12, Abu Rummaneh, Al-Jalaa St., Opposite the park"))
            deleteRow("Work")
            // Deleting "Work" removes address 2 on the server.
            assertTrue(Host.settle { st.byId("addresses", 2) == null })
            // "Work" must not show at any point within 500 ms.
            assertFalse(Host.settle(500) { Host.texts().contains("Work") })
            Host.click(R.id.addIV)
            // The location dialog sits in a child fragment manager, up to two levels below the
            // activity's fragments.
            val dialog = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
                .flatMap { listOf(it) + it.childFragmentManager.fragments }.filterIsInstance<SelectLocationDialog>().first()
            // Coverage polygons load asynchronously; the coverage check below needs them.
            assertTrue(Host.settle { dialog.polygonList.isNotEmpty() })
            // Moving the camera to 33.0, 35.0 puts the map's centre outside every coverage
            // polygon.
            dialog.googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(33.0, 35.0), 13f))
            Host.settle(300)
            assertTrue(Host.texts().contains("Outside our coverage area"))
            Host.click(R.id.setButton)
            assertTrue(Host.texts().contains("This place is outside our service area")); Host.click(R.id.button)
            Host.click(R.id.search_button)
            // The pause lets the search results arrive before a result row is tapped.
            Host.type(R.id.searchET, "Mazzeh"); Host.settle(300)
            Host.clickRowWithText(R.id.recyclerView, "Al-Mazzeh")
            Host.click(R.id.setButton)
            Host.type(R.id.titleET, "Gym"); Host.type(R.id.landmarkET, "Behind the mosque"); Host.type(R.id.flat_noET, "Ground floor")
            Host.click(R.id.saveButton)
            assertTrue(Host.settle { st.table("addresses").any { Json.str(it, "title") == "Gym" } })
            assertTrue(Host.settle { Host.texts().contains("Gym") })
            val rv = Host.view<RecyclerView>(R.id.recyclerView)!!
            // The new address is the first row of the list.
            assertTrue(Host.hasText(rv.findViewHolderForAdapterPosition(0)!!.itemView, "Gym"))
            // The address line joins the flat, the chosen place's name and the landmark.
            assertTrue(Host.texts().contains("Ground floor, المزة, Behind the mosque"))
            Host.click(R.id.addIV)
            // Rotates with the location picker open again.
            Host.rotate(activity, R.id.setButton)
        } finally {
            // Replaces the whole table with the saved copy, undoing both the delete and the add.
            st.table("addresses").clear(); st.table("addresses").addAll(saved)
        }
    }

    @Test
    fun selectAddressDialogPicksFromTheList() {
        val activity = Host.loginAs()
        tile("Restaurants")
        // Compared by class name rather than by type.
        assertTrue(Host.settle { Host.screen(activity)?.javaClass?.simpleName == "FoodieMainFragment" })
        Host.click(R.id.locationLL)
        assertTrue(Host.settle { Host.texts().containsAll(listOf("Select address", "Current location", "Home", "Work")) })
        Host.clickRowWithText(R.id.addressesRecyclerView, "Work")
        assertTrue(Host.settle { activity.viewModel.selectedAddress.value?.title == "Work" })
        // Address 2, the same "Work" row that addressesListDeleteAndAddOnTheMap deletes.
        assertEquals(2, activity.viewModel.selectedAddress.value?.id)
        Host.click(R.id.locationLL)
        Host.rotate(activity, R.id.addressesRecyclerView)
    }

    @Test
    fun promoCodesShowPointsListsAndCopy() {
        val activity = Host.loginAs()
        Host.click(R.id.pointsButton)
        assertTrue(Host.settle { Host.screen(activity) is PromoCodesFragment && Host.texts().contains("SAMI20") })
        assertTrue(Host.texts().containsAll(listOf("Collect 500 points to earn a promo code", "Your points: 320", "WELCOME10", "SHAM15", "Al Sham Grill", "20 %")))
        val rv = Host.view<RecyclerView>(R.id.userRecyclerView)!!
        // The first row holds the user's own code, SAMI20; its copy button puts the code on the
        // clipboard and shows a toast.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.copyButton).performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("SAMI20", clip.getItemAt(0).text.toString())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun languageSwitchRestartsInArabic() {
        // Starts in English so that choosing Arabic is a real change.
        sami.addProperty("language", "en")
        val activity = Host.loginAs()
        try {
            settings("Language")
            assertTrue(Host.settle { Host.texts().contains("العربية") })
            val arabic = Host.roots().flatMap { Host.allViews(it) }.first { it is TextView && it.text == "العربية" }
            arabic.performClick(); Host.settle(1500)
            assertEquals("ar", Json.str(sami, "language"))
            assertEquals("ar", DefaultUtils.getLang(activity))
            // Switching finishes the activity and starts MainActivity again.
            assertTrue(activity.isFinishing)
            val restart = shadowOf(activity).nextStartedActivity
            assertEquals(MainActivity::class.java.name, restart.component!!.className)
            // the restarted app (the old one's windows gone), begun behind the config step with the saved language
            Host.roots().forEach { android.view.WindowManagerGlobal.getInstance().removeView(it, true) }
            val again = Host.launchBehindConfig(DefaultUtils.getLang(activity)!!)
            assertTrue(Host.settle { Host.screen(again) is HomeFragment && Host.texts().containsAll(listOf("مطاعم", "تاكسي")) })
            // Arabic lays out right to left, and the bottom tabs use their Arabic titles.
            assertEquals(View.LAYOUT_DIRECTION_RTL, again.window.decorView.layoutDirection)
            val tabs = Host.view<BottomNavigationView>(R.id.bttm_nav)!!.menu
            assertEquals(listOf("الرئيسية", "استكشف", "السجل", "الإشعارات", "الملف الشخصي"), (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
        } finally {
            // Sets the language field to "ar" when the test ends.
            sami.addProperty("language", "ar")
        }
    }

    @Test
    fun supportIntentsAndPrivacyPage() {
        val activity = Host.loginAs()
        settings("Support")
        assertTrue(Host.settle { Host.screen(activity) is SupportFragment })
        Host.click(R.id.call_support_ll)
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action); assertEquals("tel:+963110000000", dial.dataString)
        Host.click(R.id.mailLL)
        // The mail intent reaches the system inside EXTRA_INTENT of the intent that was started,
        // as a chooser carries it.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action); assertEquals("mailto", mail.data!!.scheme); assertEquals("support@example.com", mail.data!!.schemeSpecificPart)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Host.settle { Host.screen(activity) is ProfileFragment })
        settings("Privacy policy")
        assertTrue(Host.settle { Host.screen(activity) is PrivacyPolicyFragment })
        val url = shadowOf(Host.view<WebView>(R.id.webView)!!).lastLoadedUrl
        assertEquals(activity.sm.d + "/api/v1/user/privacy?lang=en", url)
        // Fetches the same URL with OkHttp to check that the loaded page is the privacy policy.
        val page = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        assertTrue(page.contains("Privacy policy"))
    }

    @Test
    fun logoutConfirmsAndReturnsToLogin() {
        var activity = Host.loginAs()
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // Counts the GPS listeners before logging out, to compare after logging in again.
        val listening = shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size
        tab(R.id.profileFragment)
        Host.click(R.id.logoutIV)
        // Rotating with the confirm dialog open gives a new activity, which every later step uses.
        activity = Host.rotate(activity, R.id.button2)
        Host.click(R.id.logoutIV)
        // button2 cancels, so the profile stays.
        Host.click(R.id.button2)
        assertTrue(Host.screen(activity) is ProfileFragment)
        Host.click(R.id.logoutIV)
        // button confirms the logout.
        Host.click(R.id.button)
        assertTrue(Host.settle { Host.screen(activity) is OnboardingFragment })
        assertEquals(null, DefaultUtils.getToken(activity))
        // The server's token for the user is cleared as well as the one on the device.
        assertTrue(sami.get("token").isJsonNull)
        // logged in again, the app listens for location as often as before
        Host.type(R.id.phoneTextInputEditText, "944123456"); Host.type(R.id.passwordTextInputEditText, "sami1234")
        Host.click(R.id.loginButton)
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
        // An equal count shows that logging in again registers no extra location listener.
        assertEquals(listening, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
    }

    // ---- helpers ----
    private fun tab(id: Int) {
        // Setting the selected item switches tabs as a tap would; the wait lets the tab's screen
        // load.
        Host.view<BottomNavigationView>(R.id.bttm_nav)!!.selectedItemId = id
        Host.settle(1500)
    }

    private fun settings(item: String) {
        tab(R.id.profileFragment)
        Host.clickRowWithText(R.id.recyclerView, item)
    }

    private fun tile(title: String) {
        // Home's service tiles are rows of servicesRecyclerView, matched by their title.
        Host.rowWithText(Host.view(R.id.servicesRecyclerView)!!, title).performClick()
        Host.settle(500)
    }

    private fun deleteRow(title: String) {
        // Taps the row's own delete button, then confirms with R.id.button once the "Are you
        // sure?" question shows.
        Host.rowWithText(Host.view(R.id.recyclerView)!!, title).findViewById<View>(R.id.deleteButton).performClick()
        Host.settle(500)
        assertTrue(Host.texts().contains("Are you sure?"))
        Host.click(R.id.button)
    }

}
