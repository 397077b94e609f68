/*
 * Drives the logged-in app's Home, explore and notifications tabs under Robolectric and checks
 * both what the screen shows and what the Host's server state holds afterwards. Each test starts
 * from Host.loginAs (or a manual login), acts through Host helpers, and wraps asynchronous results
 * in Host.settle, which runs the main looper until a condition holds or a timeout passes. Tests
 * that change seeded rows put the seeded values back in finally blocks so later tests start from
 * the same data. The private helpers at the end switch bottom tabs, tap service tiles and return
 * to Home.
 */
package com.teldaza.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.canhub.cropper.CropImage
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Home, explore and notifications tabs, begun logged in as Sami (Host.loginAs). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    /**
     * A getter rather than a stored value, so each use reads Host.server.state afresh; the server
     * itself is created lazily on Host's first use of it.
     */
    private val st get() = Host.server.state

    @Test
    fun homeShowsAdsTilesFirstExploreAndOpensCards() {
        val activity = Host.loginAs()
        val texts = Host.texts()
        // The seeded user's city gives three ad pages; userWithoutOrdersHasNoStoresToReview
        // expects one page and a hidden indicator for another account.
        assertEquals(3, Host.view<ViewPager2>(R.id.viewPager)!!.adapter!!.itemCount)
        assertTrue(Host.view<View>(R.id.worm_dots_indicator) != null)
        assertTrue(texts.containsAll(listOf("Damascus", "Restaurants", "Taxi", "Hotels", "Travel", "My addresses", "My points")))
        assertTrue(texts.contains("Baklava box arrived in 20 minutes."))
        // the tiles' icons and the ads' pictures come from the server's images
        val icon = Host.rowWithText(Host.view(R.id.servicesRecyclerView)!!, "Taxi").findViewById<ImageView>(R.id.iv)
        // Polls up to 5000 ms: the drawable only becomes a BitmapDrawable once the image from the
        // server has been decoded and set, so any other type means loading has not finished.
        assertTrue(Host.settle(5000) { icon.drawable is android.graphics.drawable.BitmapDrawable })
        assertTrue(Host.settle(5000) { Host.view<ViewPager2>(R.id.viewPager)!!.let { Host.allViews(it).any { v -> v is ImageView && v.drawable is android.graphics.drawable.BitmapDrawable } } })
        // like the first explore post on Home, then unlike it
        val card = activity.findViewById<View>(R.id.exploreView)
        card.findViewById<View>(R.id.likeLL).performClick()
        // The like count goes from 1 to 2, and the next click takes it back to 1.
        assertTrue(Host.settle { card.findViewById<TextView>(R.id.likeCount).text == "2" })
        card.findViewById<View>(R.id.likeLL).performClick()
        assertTrue(Host.settle { card.findViewById<TextView>(R.id.likeCount).text == "1" })
        // Checks the server's exploreLikes table as well as the label, so the unlike must have
        // reached the server and not only the view.
        assertFalse(st.table("exploreLikes").any { Json.num(it, "explore_id") == 7 && Json.num(it, "user_id") == 1 })
        Host.click(R.id.addressesButton)
        assertTrue(Host.settle { Host.screen(activity) is AddressesFragment })
        // Going back to Home first is needed because the points button belongs to the Home screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
        Host.click(R.id.pointsButton)
        assertTrue(Host.settle { Host.screen(activity) is PromoCodesFragment })
    }

    @Test
    fun tilesRouteToTheirScreens() {
        val activity = Host.loginAs()
        // with the device's location off and none saved, a store tile opens nothing
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // The fixes read here are the ones Host.prepareDevice set, kept so they can be put back
        // after the no-location check.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        val fixes = providers.map { lm.getLastKnownLocation(it) }
        providers.forEach { shadowOf(lm).setProviderEnabled(it, false); shadowOf(lm).setLastKnownLocation(it, null) }
        tile("Restaurants")
        // Only tile's 500 ms settle has run, and the screen is still Home because no location was
        // available to open a store list.
        assertTrue(Host.screen(activity) is HomeFragment)
        // Restores each provider with its own saved fix (matched by index), so the later tiles and
        // later tests see a location again.
        providers.forEachIndexed { i, p -> shadowOf(lm).setProviderEnabled(p, true); shadowOf(lm).setLastKnownLocation(p, fixes[i]) }
        // Each pair is a tile title and the simple class name of the fragment it must open;
        // tileOpensAndBack compares class names as strings.
        for ((title, screen) in listOf("Restaurants" to "FoodieMainFragment", "Taxi" to "TaxiSelectAddressFragment",
            "Custom order" to "CreateCustomOrderFragment", "Hotels" to "HotelsCityFragment", "Travel" to "TravelCityFromFragment")) {
            tileOpensAndBack(activity, title, screen, "opens")
        }
    }

    @Test
    fun tilesReopenWhatIsOpen() {
        // Changes the server's rows in place before login, so the app reads these statuses when
        // the tiles are tapped.
        val order = st.byId("orders", 1); val ride = st.byId("rides", 1); val custom = st.table("customOrders")[0]
        order.addProperty("status", "RECEIVED"); ride.addProperty("status", "STARTED"); custom.addProperty("status", 4)
        try {
            val activity = Host.loginAs()
            // Same three tiles as in tilesRouteToTheirScreens, but now each must land on the
            // screen of the order that is in progress.
            for ((title, screen) in listOf("Restaurants" to "OrderFragment", "Taxi" to "TaxiOrderFragment", "Custom order" to "CustomOrderFragment")) {
                tileOpensAndBack(activity, title, screen, "reopens")
            }
        } finally {
            // Runs even when an assertion fails, so the seeded statuses are back for other tests.
            order.addProperty("status", "COMPLETED"); ride.addProperty("status", "COMPLETED"); custom.addProperty("status", 6)
        }
    }

    @Test
    fun cityChangePostsSavesAndReloads() {
        val activity = Host.loginAs()
        try {
            Host.click(R.id.cityButton)
            assertTrue(Host.texts().containsAll(listOf("Select city", "Damascus", "Aleppo")))
            assertFalse(Host.texts().contains("Amman"))
            // Snapshot of every user's city_id; picking the city already chosen must close the
            // picker without posting, so the snapshot is unchanged at the next assertion.
            val posts = userCities
            Host.clickRowWithText(R.id.addressesRecyclerView, "Damascus")
            assertFalse(Host.texts().contains("Select city"))
            assertEquals(posts, userCities)
            Host.click(R.id.cityButton)
            Host.clickRowWithText(R.id.addressesRecyclerView, "Aleppo")
            // Picking another city posts it: user 1's city_id becomes 2 on the server, the label
            // and the locally stored city id follow, and Home reloads its ads (2 pages) and area
            // polygons for that city.
            assertTrue(Host.settle { Json.num(st.byId("users", 1), "city_id") == 2 })
            assertTrue(Host.settle { Host.view<TextView>(R.id.cityButtonTV)?.text == "Aleppo" })
            assertEquals(2, DefaultUtils.getCityId(activity))
            assertTrue(Host.settle { Host.view<ViewPager2>(R.id.viewPager)!!.adapter!!.itemCount == 2 })
            assertTrue(Host.settle { activity.viewModel.polygonItemList.value.orEmpty().any { it.name == "Al-Aziziyah" } })
            Host.click(R.id.cityButton)
            // Host.rotate fails unless the city list is gone after the activity is recreated, so
            // the picker must close on rotation.
            Host.rotate(activity, R.id.addressesRecyclerView)
        } finally {
            // Puts the user back in city 1 for other tests.
            st.byId("users", 1).addProperty("city_id", 1)
        }
    }

    @Test
    fun exploreFeedPagesLikesSharesAndDeletes() {
        val id = st.nextId("explore")
        // An own post (user 1) still under review, giving one row that can be deleted but not
        // shared.
        st.insert("explore", stubserver.Json.obj("id", id, "user_id", 1, "store_id", 2, "picture", "explore/2.png", "note", "Waiting for review",
            "rating_price", 3, "rating_quality", 4, "created_at", "2030-01-01 10:00:00", "is_inprosses", true, "city_id", 1))
        val activity = Host.loginAs()
        tab(R.id.exploreFragment)
        val rv = Host.view<RecyclerView>(R.id.recyclerView)!!
        // Pages: 5 rows at first, 8 after scrolling to the end loads the next page, and 7 after
        // the delete below.
        assertTrue(Host.settle { rv.adapter!!.itemCount == 5 })
        rv.flingToEnd()
        assertTrue(Host.settle { rv.adapter!!.itemCount == 8 })
        // like the Baklava post (id 7, liked by Lina only), then unlike it
        val baklava = Host.rowWithText(rv, "Baklava box arrived in 20 minutes.")
        assertEquals("1", baklava.findViewById<TextView>(R.id.likeCount).text)
        baklava.findViewById<View>(R.id.likeLL).performClick()
        assertTrue(Host.settle { Host.rowWithText(rv, "Baklava box arrived in 20 minutes.").findViewById<TextView>(R.id.likeCount).text == "2" })
        assertTrue(st.table("exploreLikes").any { Json.num(it, "explore_id") == 7 && Json.num(it, "user_id") == 1 })
        Host.rowWithText(rv, "Baklava box arrived in 20 minutes.").findViewById<View>(R.id.likeLL).performClick()
        assertTrue(Host.settle { Host.rowWithText(rv, "Baklava box arrived in 20 minutes.").findViewById<TextView>(R.id.likeCount).text == "1" })
        // share
        Host.rowWithText(rv, "Baklava box arrived in 20 minutes.").findViewById<View>(R.id.shareTV).performClick()
        // Sharing starts a chooser; the share intent itself travels inside its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", share.type)
        // The shared text starts with the store name, a newline, then the post's note.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Bab Sharqi Sweets\nBaklava box arrived in 20 minutes."))
        // delete the own post under review, after the confirm
        val mine = Host.rowWithText(rv, "Waiting for review")
        assertEquals(View.GONE, mine.findViewById<View>(R.id.shareTV).visibility)
        mine.findViewById<View>(R.id.deleteButton).performClick(); Host.settle(500)
        // button2 is the confirm dialog's other choice: the post must still exist on the server
        // afterwards.
        Host.click(R.id.button2)
        assertTrue(st.byId("explore", id) != null)
        Host.rowWithText(rv, "Waiting for review").findViewById<View>(R.id.deleteButton).performClick(); Host.settle(500)
        assertTrue(Host.texts().contains("Are you sure?"))
        // Confirming deletes the post on the server and drops it from the list.
        Host.click(R.id.button)
        assertTrue(Host.settle { st.byId("explore", id) == null })
        assertTrue(Host.settle { rv.adapter!!.itemCount == 7 })
    }

    @Test
    fun addExplorePostChecksAndPublishes() {
        val activity = Host.loginAs()
        tab(R.id.exploreFragment)
        val rv = Host.view<RecyclerView>(R.id.recyclerView)!!
        assertTrue(Host.settle { rv.adapter!!.itemCount == 5 })
        // The top post's text is kept to check later that sharing that post, now moved down one
        // row, still sends its own text.
        val top = rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.bodyTV).text.toString()
        Host.click(R.id.addIV)
        assertTrue(Host.settle { Host.texts().contains("New post") })
        // Each submit with a missing field shows a message that R.id.button closes; the checks
        // come in the order store, image, comment.
        Host.click(R.id.submitButton)
        assertTrue(Host.texts().contains("Please choose a store"))
        Host.click(R.id.button)
        val store = Host.view<android.widget.AutoCompleteTextView>(R.id.appCompatTextView)!!
        store.requestFocus()
        // Typing filters the store suggestions to exactly one entry; the popup is forced open in
        // case filtering did not show it.
        store.setText("Jas"); Host.settle(500)
        if (!store.isPopupShowing) store.showDropDown()
        Host.settle(300)
        assertEquals(1, store.adapter.count)
        // The dropdown is found among all window roots by matching its adapter object to the
        // field's adapter.
        val dropDown = Host.roots().flatMap { Host.allViews(it) }.filterIsInstance<android.widget.ListView>().first { it.adapter === store.adapter }
        dropDown.performItemClick(dropDown.getChildAt(0), 0, 0); Host.settle(300)
        assertEquals("Jasmine Bakery", store.text.toString())
        Host.click(R.id.submitButton)
        assertTrue(Host.texts().contains("Please add an image"))
        Host.click(R.id.button)
        // Feeds the screen a 300 by 200 PNG through the cropper's result, as if a picture had been
        // picked and cropped.
        Host.pickPicture(activity, 300, 200, 0xFF884422.toInt())
        assertTrue(Host.view<ImageView>(R.id.iv)!!.drawable != null)
        Host.click(R.id.submitButton)
        assertTrue(Host.texts().contains("Please write a comment"))
        Host.click(R.id.button)
        Host.type(R.id.et, "Croissants still warm at nine.")
        Host.view<android.widget.RatingBar>(R.id.ratingPriceBar)!!.rating = 4f
        Host.view<android.widget.RatingBar>(R.id.ratingQualityBar)!!.rating = 5f
        Host.click(R.id.submitButton)
        assertTrue(Host.settle { st.table("explore").any { Json.str(it, "note") == "Croissants still warm at nine." } })
        val post = st.table("explore").first { Json.str(it, "note") == "Croissants still warm at nine." }
        // store_id 2 is the store picked from the dropdown and rating_price matches the bar set to
        // 4.
        assertEquals(2, Json.num(post, "store_id")); assertEquals(4, Json.num(post, "rating_price"))
        assertTrue(st.uploads.containsKey(Json.str(post, "picture")))
        assertTrue(Host.settle { !Host.texts().contains("New post") })
        // 5 rows plus the new post gives 6, with the new post at position 0.
        assertEquals(6, rv.adapter!!.itemCount)
        assertTrue(Host.hasText(rv.findViewHolderForAdapterPosition(0)!!.itemView, "Croissants still warm at nine."))
        // share on the post that was on top sends that post's own text
        Host.rowWithText(rv, top).findViewById<View>(R.id.shareTV).performClick()
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.contains(top))
        Host.click(R.id.addIV)
        // Reopens the new-post form and rotates; the submit button must be gone afterwards, so the
        // form closes on rotation.
        Host.rotate(activity, R.id.submitButton)
    }

    @Test
    fun notificationsListAndPage() {
        Host.loginAs()
        tab(R.id.notificationsFragment)
        val rv = Host.view<RecyclerView>(R.id.recyclerView)!!
        // 5 rows on the first page, 8 after the first scroll to the end; a second scroll loads
        // nothing more and shows the last notification.
        assertTrue(Host.settle { rv.adapter!!.itemCount == 5 })
        assertTrue(Host.texts().contains("Rate your order"))
        rv.flingToEnd()
        assertTrue(Host.settle { rv.adapter!!.itemCount == 8 })
        rv.flingToEnd()
        assertTrue(Host.texts().contains("Welcome!"))
        assertEquals(8, rv.adapter!!.itemCount)
    }

    @Test
    fun userWithoutOrdersHasNoStoresToReview() {
        // Logs in by hand through the login screen with another seeded account, one that has no
        // orders.
        val activity = Host.launchBehindConfig()
        Host.type(R.id.countryCodeTextInputEditText, "+962")
        Host.type(R.id.phoneTextInputEditText, "791234567")
        Host.type(R.id.passwordTextInputEditText, "omar2468")
        Host.click(R.id.loginButton)
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment && Host.view<View>(R.id.servicesRecyclerView) != null })
        // This account gets a single ad page, and both the dots indicator and the explore card on
        // Home are hidden.
        assertEquals(1, Host.view<ViewPager2>(R.id.viewPager)!!.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.worm_dots_indicator).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.exploreView).visibility)
        tab(R.id.exploreFragment)
        Host.click(R.id.addIV)
        // With no store to review, adding a post shows the empty message instead of opening the
        // form.
        assertTrue(Host.settle { Host.texts().contains("Nothing here yet") })
        assertFalse(Host.texts().contains("New post"))
    }

    // ---- helpers ----
    private val userCities get() = Host.server.state.table("users").map { Json.num(it, "city_id") }

    /**
     * Short aliases for the server's JSON readers, so the tests can read fields without writing
     * the full package name.
     */
    private object Json {
        fun num(o: com.google.gson.JsonObject?, k: String) = stubserver.Json.num(o, k)
        fun str(o: com.google.gson.JsonObject?, k: String) = stubserver.Json.str(o, k)
    }

    private fun tab(id: Int) {
        // Setting selectedItemId switches tabs as a tap would; the 1500 ms settle gives the tab
        // time to load its first page.
        Host.view<BottomNavigationView>(R.id.bttm_nav)!!.selectedItemId = id
        Host.settle(1500)
    }

    private fun tile(title: String) {
        // Waits until the services list is shown, since Home may still be building it after login
        // or a back press.
        assertTrue(Host.settle { Host.view<RecyclerView>(R.id.servicesRecyclerView) != null })
        val rv = Host.view<RecyclerView>(R.id.servicesRecyclerView)!!
        Host.rowWithText(rv, title).performClick()
        Host.settle(500)
    }

    /** A fling to the end of the list: the scroll state changes while the last row shows. */
    private fun RecyclerView.flingToEnd() {
        // Scrolls to the last index and settles 800 ms so the scroll can finish and any next-page
        // request can return.
        smoothScrollToPosition(adapter!!.itemCount - 1)
        Host.settle(800)
    }

    /** Taps the tile [title], checks that [screen] shows, and goes back home. */
    private fun tileOpensAndBack(activity: MainActivity, title: String, screen: String, verb: String) {
        tile(title)
        // Allows up to 8000 ms since some target screens open only after server calls, and
        // compares by simple class name.
        val ok = Host.settle(8000) { Host.screen(activity)?.javaClass?.simpleName == screen }
        assertTrue("$title $verb $screen", ok)
        // Closes any dialog the opened screen showed before going back, so none is left over Home.
        dismissDialogs(activity)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
    }

    private fun dismissDialogs(activity: MainActivity) {
        // Looks only at the activity's top-level fragments; dismissAllowingStateLoss does not
        // throw when the state has already been saved.
        activity.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().forEach { it.dismissAllowingStateLoss() }
        Host.settle(300)
    }

}
