/*
 * Drives the app end to end through the Host helpers against Host.server. The tests read the
 * server's state tables and call its /operator endpoints to change ride statuses, flags and timers
 * as a driver or back office would. Each test begins at openTaxi or openBookedRide and moves
 * between screens by clicks and map pans. It waits on conditions through sure, waitText and
 * settle. reset runs before and after every test, so a ride left open or a flag switched on by one
 * test does not reach the next.
 */
package com.teldaza.app

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teldaza.app.taxi.TaxiConfirmFragment
import com.teldaza.app.taxi.TaxiOrderFragment
import com.teldaza.app.taxi.TaxiSelectAddressFragment
import com.teldaza.app.taxi.TaxiSelectToAddressFragment
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Taxi jobs from Home's Taxi tile: pickup, drop-off, confirm, promo, booking, live ride, cancel, invoice, rating, Google mode. */
@RunWith(RobolectricTestRunner::class)
class TaxiTest {
    // Zone centres of Damascus (the stand-in's 3×3 grid) and a point outside every zone.
    private val abuRummaneh = LatLng(33.5138, 36.2765)
    /**
     * Muhajirin and Qassaa are the default pickup and drop-off of toConfirm and openBookedRide;
     * the fare figures asserted in confirmEstimatesEachSelectedService depend on this pair.
     */
    private val muhajirin = LatLng(33.5318, 36.2545)
    private val qassaa = LatLng(33.4958, 36.2985)
    /**
     * The tests expect this point to be refused both as a pickup and as a drop-off.
     */
    private val outside = LatLng(33.60, 36.40)

    /**
     * Read on each call, so it reflects the server's rides at that moment, including ones the app
     * has just booked.
     */
    private fun rides() = Host.server.state.table("rides")
    /**
     * Throws NoSuchElementException when no ride has that id.
     */
    private fun ride(id: Int): JsonObject = rides().first { it.get("id").asInt == id }

    /** Every test starts without a ride in progress and with the seed's flags and timer. */
    @Before @After
    fun reset() {
        // Only rides of user 1 are closed. Active ones are cancelled, and a DROPPED one is moved
        // to COMPLETED so that the next openTaxi does not land on a live ride or its rating
        // screen; other statuses are left as they are.
        for (r in rides().filter { it.get("user_id").asInt == 1 }) when (r.get("status").asString) {
            "SEARCHING", "STARTED", "ARRIVED", "PICKEDUP" -> Host.operator("/operator/taxi/ride/${r.get("id").asInt}/cancel")
            "DROPPED" -> Host.operator("/operator/taxi/ride/${r.get("id").asInt}/status", "status" to "COMPLETED")
        }
        // All six flags go back to false because the Google-mode and short-trip tests switch some
        // on; a test that sets another flag needs it added here.
        Host.operator("/operator/bools", "useGoogleMapsApi" to "false", "useGoogleInSearch" to "false", "taxiHideFromTo" to "false",
            "taxiHideSchedule" to "false", "taxiHideTax" to "false", "taxiHideDistance" to "false")
        // Several tests drop the tracking timer to 1000 ms; 3000 is put back so the others run at
        // the usual pace.
        Host.operator("/operator/values", "providerTrackingTimer" to "3000")
    }

    /** Sami logged in, the phone's GPS giving a fix at Abu Rummaneh, Home's Taxi tile tapped. */
    private fun openTaxi(): MainActivity {
        val a = Host.loginAs()
        // The fix is given before the tile is tapped, so the pickup screen opens on Abu Rummaneh,
        // whose zone name the first test expects as the label.
        Host.gpsFix(abuRummaneh.latitude, abuRummaneh.longitude)
        Host.tapText("Taxi")
        // Either screen counts as arrived: an open ride shows TaxiOrderFragment, and otherwise the
        // pickup screen is ready once its address label has text. The result is not checked here,
        // so callers assert the screen themselves.
        Host.settle { Host.screen(a) is TaxiOrderFragment || Host.view<TextView>(R.id.addressTV)?.text?.isNotEmpty() == true }
        return a
    }

    private fun map(a: MainActivity, host: androidx.fragment.app.Fragment = Host.screen(a)!!): GoogleMap {
        // The map is a child of the screen fragment under R.id.map; host defaults to the current
        // screen, and the saved-address test passes the mapFF fragment instead.
        val f = host.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        var m: GoogleMap? = null
        // The map comes back through a callback, so m is polled with settle; if it never arrives,
        // m!! throws.
        f.getMapAsync { m = it }
        Host.settle { m != null }
        return m!!
    }

    /** Pans the map as a user would: the camera moves and the idle listener fires. */
    private fun pan(a: MainActivity, p: LatLng) {
        map(a).moveCamera(CameraUpdateFactory.newLatLngZoom(p, 15f))
        // moveCamera returns at once; the 600 ms lets the camera-idle listener run and refresh the
        // address label before the caller reads it.
        Host.settle(600)
    }

    private fun label() = Host.view<TextView>(R.id.addressTV)!!.text.toString()
    /**
     * Within 1e-4 degrees, about 11 m of latitude, which absorbs rounding in camera targets and in
     * positions the server computes.
     */
    private fun near(a: LatLng, b: LatLng) = Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4

    /** Pickup and drop-off set on the map; lands on the confirm screen. */
    private fun toConfirm(a: MainActivity, from: LatLng = muhajirin, to: LatLng = qassaa) {
        pan(a, from)
        Host.click(R.id.setButton)
        // check throws IllegalStateException at once rather than letting the test go on from the
        // wrong screen.
        check(Host.settle { Host.screen(a) is TaxiSelectToAddressFragment })
        pan(a, to)
        Host.click(R.id.setButton)
        // Non-empty fare text marks the arrival of the estimate reply, which the fare assertions
        // rely on.
        check(Host.settle { Host.screen(a) is TaxiConfirmFragment && Host.view<TextView>(R.id.estimatedFareValueTV)?.text?.isNotEmpty() == true })
    }

    /** A ride booked earlier from this account (the server's own booking call), then opened from Home's Taxi tile. */
    private fun openBookedRide(home: MainActivity? = null): Pair<MainActivity, Int> {
        // The ride is booked by posting straight to the booking endpoint with OkHttp, outside the
        // app; the app meets it only when the Taxi tile is tapped.
        val body = FormBody.Builder().add("s_latitude", "${muhajirin.latitude}").add("s_longitude", "${muhajirin.longitude}")
            .add("d_latitude", "${qassaa.latitude}").add("d_longitude", "${qassaa.longitude}").add("service_type", "1")
            .add("s_address", "المهاجرين").add("d_address", "القصاع").build()
        val res = OkHttpClient().newCall(Request.Builder().url(Host.server.base() + "/sampleapp/api/v1/user/transport/send/request")
            .header("Authorization", "Bearer tok-sami-0001").post(body).build()).execute().use { it.body!!.string() }
        // The reply's request field is the new ride id, used with the /operator/taxi/ride/{id}
        // endpoints.
        val id = JsonParser.parseString(res).asJsonObject.get("request").asInt
        // When home is given, the caller is already logged in and on Home, so only the tile is
        // tapped; otherwise openTaxi logs in first.
        val a = home?.also { Host.tapText("Taxi") } ?: openTaxi()
        check(Host.settle { Host.screen(a) is TaxiOrderFragment }) { "ride not opened: " + Host.texts() }
        return a to id
    }

    /**
     * Waits up to 10 s and, on timeout, fails with the screen's texts, to show where the flow
     * stopped.
     */
    private fun sure(c: () -> Boolean) { if (!Host.settle(10000, c)) throw AssertionError("not reached: " + Host.texts()) }
    /**
     * Waits up to 8 s for the text and names what was on screen when it fails.
     */
    private fun waitText(t: String) = assertTrue("'$t' not in " + Host.texts(), Host.settle(8000) { Host.texts().contains(t) })

    @Test
    fun pickupShowsZoneRefusesOutsideAndMovesBySearchAndSavedAddress() {
        val a = openTaxi()
        assertTrue(Host.screen(a) is TaxiSelectAddressFragment)
        assertTrue(Host.texts().contains("Pickup point"))
        // The label is the zone name, in Arabic, of the zone holding the GPS fix.
        assertEquals("أبو رمانة", label())
        // Cars of the WebSocket on the map (showCarsOnTaxi).
        sure { map(a).markers.size >= 5 }

        pan(a, outside)
        assertEquals("Outside our coverage area", label())
        Host.click(R.id.setButton)
        // Set is ignored outside coverage, so the screen stays on pickup and does not move to
        // drop-off.
        assertTrue(Host.screen(a) !is TaxiSelectToAddressFragment)

        Host.click(R.id.searchIV)
        Host.type(R.id.searchET, "Mazzeh")
        // Gives the search results time to appear before one is tapped.
        Host.settle(500)
        Host.tapText("Al-Mazzeh")
        sure { label() == "المزة" }

        Host.click(R.id.savedAddressesButton)
        sure { Host.texts().contains("Work") }
        Host.tapText("Work")
        // Work lies at 33.515, 36.279, inside the Abu Rummaneh zone, so both the camera and the
        // label must follow it.
        sure { near(map(a).cameraPosition.target, LatLng(33.515, 36.279)) && label() == "أبو رمانة" }

        // "+" in the saved addresses adds one on its own map; choosing it moves this map there.
        Host.click(R.id.savedAddressesButton)
        Host.click(R.id.addButton)
        // The add screen has its own map fragment, tagged mapFF in the activity's manager, so
        // map() is pointed at it instead of the current screen.
        map(a, a.supportFragmentManager.findFragmentByTag("mapFF")!!).moveCamera(CameraUpdateFactory.newLatLngZoom(qassaa, 15f))
        Host.settle(600)
        Host.click(R.id.setButton)
        Host.type(R.id.titleET, "Gym")
        Host.click(R.id.saveButton)
        sure { Host.texts().contains("Gym") }
        // The new address must reach the server's addresses table, not only the list on screen.
        assertTrue(Host.server.state.table("addresses").any { it.get("title").asString == "Gym" })
        Host.tapText("Gym")
        sure { near(map(a).cameraPosition.target, qassaa) && label() == "القصاع" }
        Host.click(R.id.searchIV)
        Host.rotate(a, R.id.searchET)
    }

    @Test
    fun dropOffAsksServicesOpensConfirmAndBackRecentres() {
        val a = openTaxi()
        toConfirm(a)
        assertTrue(Host.texts().containsAll(listOf("اقتصادي", "مريح", "فان", "المهاجرين", "القصاع")))
        Host.click(R.id.backIV)
        sure { Host.screen(a) is TaxiSelectToAddressFragment }
        assertTrue(Host.texts().contains("Drop-off point"))
        // One back goes to drop-off and recentres on the drop-off chosen before; a second back
        // recentres on the pickup.
        sure { near(map(a).cameraPosition.target, qassaa) }
        Host.click(R.id.backIV)
        // The second check makes sure the screen is the pickup one itself and not the drop-off
        // screen.
        sure { Host.screen(a) is TaxiSelectAddressFragment && Host.screen(a) !is TaxiSelectToAddressFragment }
        sure { near(map(a).cameraPosition.target, muhajirin) }
    }

    @Test
    fun confirmEstimatesEachSelectedService() {
        val a = openTaxi()
        toConfirm(a)
        // Economy: 3000 fixed + 1500/km + 200/min, 5% tax on 8.08 km (17 min) — computed by the server.
        assertEquals("19446", Host.view<TextView>(R.id.estimatedFareValueTV)!!.text.toString())
        assertEquals("926", Host.view<TextView>(R.id.taxValueTV)!!.text.toString())
        assertEquals("8.08", Host.view<TextView>(R.id.distanceValueTV)!!.text.toString())
        Host.tapText("مريح")
        // Choosing another service asks for a new estimate, so the new fare is awaited before the
        // tax is read.
        sure { Host.view<TextView>(R.id.estimatedFareValueTV)!!.text.toString() == "29270" }
        assertEquals("1394", Host.view<TextView>(R.id.taxValueTV)!!.text.toString())
    }

    @Test
    fun promoRejectedShowsMessageAcceptedIsSentWithBooking() {
        val a = openTaxi()
        toConfirm(a)
        Host.click(R.id.promoCodeButton)
        promo("SHAM15")
        // SHAM15 is refused for a taxi ride and its message is shown in an alert, which
        // R.id.button closes before the next code is tried.
        waitText("This promo code is for store orders only.")
        Host.click(R.id.button)
        Host.click(R.id.promoCodeButton)
        promo("WELCOME10")
        // Once the code is accepted, its terms are shown in place of a code.
        sure { Host.view<TextView>(R.id.promoCodeValueTV)!!.text.toString() == "10% Max. discount 5000" }
        Host.click(R.id.bookNowButton)
        sure { Host.screen(a) is TaxiOrderFragment }
        // The booking must carry the accepted code, which the server holds as promocode id 1.
        assertEquals(1, rides().last().get("promocode_id").asInt)
    }

    private fun promo(code: String) {
        // The promo dialog is the latest AlertDialog; its input is the first EditText found depth
        // first from the content root.
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        (dialog.findViewById<View>(android.R.id.content)!!.rootView as ViewGroup).let { root ->
            fun edit(v: View): android.widget.EditText? = if (v is android.widget.EditText) v
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
            edit(root)!!.setText(code)
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button submits the code; the 800 ms lets the server's reply arrive.
        Host.settle(800)
    }

    @Test
    fun bookNowOpensRideAndHomeTileReopensIt() {
        val a = openTaxi()
        // Counted before booking, to show that exactly one ride is added.
        val before = rides().size
        toConfirm(a)
        Host.click(R.id.bookNowButton)
        sure { Host.screen(a) is TaxiOrderFragment }
        val r = rides().last()
        assertEquals(before + 1, rides().size)
        assertEquals("SEARCHING", r.get("status").asString)
        assertEquals("المهاجرين", r.get("s_address").asString)
        // The order screen receives the new ride's id as its reqID argument.
        assertEquals(r.get("id").asInt, Host.screen(a)!!.requireArguments().getInt("reqID"))
        waitText("Looking for a driver")
        Host.click(R.id.backIV)
        sure { Host.screen(a) is HomeFragment }
        Host.tapText("Taxi")
        sure { Host.screen(a) is TaxiOrderFragment }
        // The tile reopens the same active ride instead of starting a new pickup.
        assertEquals(r.get("id").asInt, Host.screen(a)!!.requireArguments().getInt("reqID"))
    }

    @Test
    fun liveRideFollowsDriverThroughStatusesAndSocket() {
        // A 1000 ms timer makes the app follow the driver faster, so status and position changes
        // show within the waits.
        Host.operator("/operator/values", "providerTrackingTimer" to "1000")
        val (a, id) = openBookedRide()
        waitText("Looking for a driver")
        Host.operator("/operator/taxi/ride/$id/status", "status" to "STARTED")
        waitText("Your driver is coming")
        // No provider_id is passed here, so the driver is the one the server put on the ride at
        // STARTED; the screen must show that driver's first name.
        val driver = ride(id).get("provider_id").asInt
        assertTrue(Host.texts().contains(Host.server.state.table("taxiDrivers").first { it.get("id").asInt == driver }.get("first_name").asString))
        // The car is the flat marker; the same Marker object is checked again after the move.
        val car = map(a).markers.first { it.isFlat }
        sure { map(a).polylines.size == 1 }
        // The route runs from the car to the pickup.
        map(a).polylines.single().points.let { assertTrue(near(it.first(), car.position) && near(it.last(), muhajirin)) }
        // The move endpoint moves the driver 500 m and replies with the new coordinates, which the
        // car marker must reach.
        val moved = JsonParser.parseString(Host.operator("/operator/taxi/ride/$id/move", "meters" to "500")).asJsonObject
        val to = LatLng(moved.get("latitude").asDouble, moved.get("longitude").asDouble)
        sure { near(car.position, to) }

        Host.click(R.id.providerPhoneIV)
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The phone icon opens the dialer with the driver's number rather than placing a call.
        assertTrue(dial.data.toString().startsWith("tel:0944555"))

        Host.operator("/operator/taxi/ride/$id/status", "status" to "ARRIVED")
        waitText("Your driver has arrived")
        // Once the driver has arrived, the route to the pickup is removed.
        sure { map(a).polylines.isEmpty() }
        Host.operator("/operator/taxi/ride/$id/status", "status" to "PICKEDUP")
        waitText("On the way")
        // After pickup, a marker at the drop-off must appear.
        sure { map(a).markers.any { near(it.position, qassaa) } }
    }

    @Test
    fun cancelWithReasonAndServerCancelShowsOrderCanceled() {
        val (a, id) = openBookedRide()
        Host.click(R.id.cancelButton)
        waitText("Why do you want to cancel the ride?")
        Host.tapText("I changed my plans")
        sure { Host.screen(a) is HomeFragment }
        assertEquals("CANCELLED", ride(id).get("status").asString)
        // The reason tapped in English is stored on the ride in Arabic.
        assertEquals("تغيرت خططي", ride(id).get("cancel_reason").asString)

        // Taken by a driver with no last name and no position reported yet, then cancelled: one alert, whatever polls follow.
        Host.operator("/operator/values", "providerTrackingTimer" to "1000")
        // Reuses activity a, which is already on Home after the first cancel, so no new login
        // happens.
        val (b, id2) = openBookedRide(a)
        // Driver 9 has no last name and no reported position; the order screen must still show the
        // driver as coming.
        Host.operator("/operator/taxi/ride/$id2/status", "status" to "STARTED", "provider_id" to "9")
        waitText("Your driver is coming")
        assertTrue(Host.texts().contains("Omar"))
        Host.operator("/operator/taxi/ride/$id2/cancel")
        waitText("The order was cancelled")
        Host.settle(3000)
        // The 3 s let several 1000 ms rounds see the cancelled ride, yet only one
        // customAlertDialog may exist.
        assertEquals(1, b.supportFragmentManager.fragments.count { it.tag == "customAlertDialog" })
        Host.click(R.id.button)
        sure { Host.screen(b) is HomeFragment }

        // Cancelled while still searching.
        val id3 = openBookedRide(a).second
        waitText("Looking for a driver")
        // A ride cancelled by the server before any driver takes it must give the same alert.
        Host.operator("/operator/taxi/ride/$id3/cancel")
        waitText("The order was cancelled")
        Host.click(R.id.button)
        sure { Host.screen(a) is HomeFragment }
        openBookedRide(a)
        Host.click(R.id.cancelButton)
        waitText("Why do you want to cancel the ride?")
        Host.rotate(a, R.id.recyclerView)
    }

    @Test
    fun invoiceOnDroppedThenRatingGoesBack() {
        Host.operator("/operator/values", "providerTrackingTimer" to "1000")
        val (a, id) = openBookedRide()
        // The statuses are set in the order a driver goes through them; the payment figures are
        // read only after DROPPED.
        for (s in listOf("STARTED", "ARRIVED", "PICKEDUP", "DROPPED")) Host.operator("/operator/taxi/ride/$id/status", "status" to s)
        val pay = ride(id).getAsJsonObject("payment")
        // The screen shows whole numbers, so the doubles are cut with toInt; for example 19446.0
        // becomes 19446.
        waitText("Total: " + pay.get("payable").asDouble.toInt())
        assertTrue(Host.texts().containsAll(listOf(ride(id).get("booking_id").asString, ride(id).get("distance").asString,
            pay.get("total").asDouble.toInt().toString(), pay.get("tax").asDouble.toInt().toString())))
        Host.operator("/operator/taxi/ride/$id/status", "status" to "COMPLETED")
        // COMPLETED replaces the invoice with the rating view.
        sure { Host.view<View>(R.id.ratingView) != null }
        Host.view<RatingBar>(R.id.ratingBar)!!.rating = 4f
        Host.type(R.id.notesET, "Kind driver")
        Host.click(R.id.submitRatingButton)
        sure { Host.screen(a) is HomeFragment }
        // The rating, its stars and the note must all reach the ride on the server.
        assertEquals(1, ride(id).get("user_rated").asInt)
        assertEquals(4.0, ride(id).get("rating").asDouble, 0.0)
        assertEquals("Kind driver", ride(id).get("rating_comment").asString)
    }

    @Test
    fun googleModeGeocodesLabelAndSearchesPlaces() {
        // In this mode the label comes from geocoding and the search from places, not from the
        // zones, and no zone polygons are drawn.
        Host.operator("/operator/bools", "useGoogleMapsApi" to "true", "useGoogleInSearch" to "true")
        val a = openTaxi()
        sure { label() == "Abu Rummaneh, Damascus, Syria" }
        assertTrue(map(a).polygons.isEmpty())
        Host.click(R.id.searchIV)
        Host.type(R.id.searchET, "Mazzeh")
        waitText("Al-Mazzeh, Damascus")
        Host.tapText("Al-Mazzeh, Damascus")
        sure { label() == "Al-Mazzeh, Damascus, Syria" }
        // The camera moves to the chosen place's coordinates.
        assertTrue(near(map(a).cameraPosition.target, LatLng(33.5138, 36.2545)))
    }

    @Test
    fun shortTripShowsMinDistanceAndGoesBackWithFlaggedPartsHidden() {
        // With every hide flag on, the confirm screen must hide the from and to cards, the
        // schedule button and the tax and distance rows.
        Host.operator("/operator/bools", "taxiHideFromTo" to "true", "taxiHideSchedule" to "true", "taxiHideTax" to "true", "taxiHideDistance" to "true")
        val a = openTaxi()
        pan(a, muhajirin)
        Host.click(R.id.setButton)
        sure { Host.screen(a) is TaxiSelectToAddressFragment }
        // A drop-off outside every zone is refused like a pickup.
        pan(a, outside)
        Host.click(R.id.setButton)
        assertTrue(Host.screen(a) is TaxiSelectToAddressFragment)
        // 0.001° north of Muhajirin is about 111 m, close enough to bring up the too-short alert.
        pan(a, LatLng(muhajirin.latitude + 0.001, muhajirin.longitude))
        Host.click(R.id.setButton)
        waitText("The trip is too short")
        val confirm = Host.screen(a)!!.requireView()
        for (id in listOf(R.id.fromCard, R.id.toCard, R.id.scheduleButton, R.id.taxRL, R.id.distanceRL))
            // The alert sits over the confirm screen, whose parts are checked directly; isShown is
            // false for a hidden view and for anything inside one.
            assertFalse(confirm.findViewById<View>(id).isShown)
        assertNotNull(Host.view<View>(R.id.bookNowButton))
        Host.click(R.id.button)
        // Closing the alert returns to drop-off selection.
        sure { Host.screen(a) is TaxiSelectToAddressFragment }
    }
}
