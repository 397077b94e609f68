/*
 * Robolectric tests of custom orders, driven from Home's Custom order tile for user 1 through
 * Host. Orders are placed directly through the server's create call with that user's id and token
 * headers. The server's operator paths then set an invoice, change a status, assign a provider or
 * move one, and each test checks that the open screen follows those changes. Assertions read the
 * server's customOrders table, where a new order has status 1, a confirmed invoice leads to 3 and
 * a cancel writes 7. reset runs before and after every test so no open order of the user carries
 * over between tests.
 */
package com.teldaza.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teldaza.app.custom.CreateCustomOrderFragment
import com.teldaza.app.custom.CustomOrderDriverMapFragment
import com.teldaza.app.custom.CustomOrderFragment
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Custom ("house") orders from Home's Custom order tile: create, details, confirm invoice, cancel, driver map. */
@RunWith(RobolectricTestRunner::class)
class CustomOrderTest {
    /**
     * Places orders the same way the app's create call does.
     */
    private val http = OkHttpClient()

    private fun orders() = Host.server.state.table("customOrders")
    /**
     * Throws NoSuchElementException when no row has that _id.
     */
    private fun order(id: String): JsonObject = orders().first { it.get("_id").asString == id }

    /** Every test starts with no active order of Sami's. */
    @Before @After
    fun reset() {
        // Any of the user's orders with a status below 6 counts as open and is set to 7, the
        // status a cancel writes.
        for (o in orders().filter { it.get("client_id").asInt == 1 && it.get("status").asInt < 6 })
            Host.operator("/operator/custom/${o.get("_id").asString}/status", "status" to "7")
    }

    /** An order Sami placed earlier (the Node API's create call), to Home (id 1, Al-Mazzeh). */
    private fun placed(text: String): String {
        // These are the coordinates the driver map test expects on its delivery marker.
        val json = """{"user":{"id":1},"address":{"id":1,"latitude":"33.5121","longitude":"36.2551"},"order_dtl":"$text"}"""
        val res = http.newCall(Request.Builder().url(Host.server.base() + "/node/api/houseorder/create").header("id", "1")
            .header("token", "tok-sami-0001").post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }
        // Returns the _id the server gives the new order.
        return JsonParser.parseString(res).asJsonObject.get("_id").asString
    }

    /**
     * Waits for whichever screen the tile opens: the create form when nothing is open, the order
     * screen once step1 is lit, or any screen with the invoice. The wait's result is not checked;
     * each test asserts what it needs.
     */
    private fun openTile(): MainActivity {
        val a = Host.loginAs()
        Host.tapText("Custom order")
        Host.settle { Host.screen(a) is CreateCustomOrderFragment || Host.screen(a) is CustomOrderFragment && Host.view<View>(R.id.step1)?.alpha == 1f ||
            Host.view<View>(R.id.invoiceRL) != null }
        return a
    }

    /**
     * Waits up to 10 s and, on failure, lists the texts on screen.
     */
    private fun sure(c: () -> Boolean) { if (!Host.settle(10000, c)) throw AssertionError("not reached: " + Host.texts()) }
    private fun shown(id: Int) = Host.view<View>(id) != null
    private fun text(id: Int) = Host.view<TextView>(id)?.text?.toString()

    @Test
    fun createSendsNotesThenAddressAndOpensTheOrder() {
        val a = openTile()
        assertTrue(Host.screen(a) is CreateCustomOrderFragment)
        val before = orders().size
        // Empty notes: the tap is ignored and nothing is sent.
        Host.click(R.id.submitButton)
        assertEquals(before, orders().size)
        assertTrue(Host.screen(a) is CreateCustomOrderFragment && !Host.texts().contains("Select address"))

        Host.type(R.id.notesET, "A box of dates and 1 kg of coffee")
        Host.click(R.id.submitButton)
        // After the notes the address list appears, and the order exists only once an address is
        // picked, as the count below checks.
        sure { Host.texts().contains("Work") }
        Host.tapText("Work")
        sure { Host.screen(a) is CustomOrderFragment && text(R.id.order_valueTV) == "A box of dates and 1 kg of coffee" }
        val o = orders().last()
        assertEquals(before + 1, orders().size)
        // The order screen receives the created order as a serialized CustomOrder argument with
        // the same _id.
        assertEquals(o.get("_id").asString, (Host.screen(a)!!.requireArguments().getSerializable("order") as com.teldaza.app.custom.CustomOrder)._id)
        assertEquals("Work", o.getAsJsonObject("address").get("title").asString)
        assertEquals(1, o.get("status").asInt)
        // A new order can still be cancelled.
        assertTrue(shown(R.id.navCancelButton))
    }

    @Test
    fun detailsShowStepsInvoiceNoteAndProviderLive() {
        val id = placed("Bread and milk")
        val a = openTile()
        sure { Host.screen(a) is CustomOrderFragment && text(R.id.order_valueTV) == "Bread and milk" }
        assertEquals(1f, Host.view<View>(R.id.step1)!!.alpha)
        assertTrue(!shown(R.id.invoiceRL) && !shown(R.id.providerCard))

        Host.operator("/operator/custom/$id/invoice", "subtotal" to "12000", "fees" to "3000", "admin_note" to "From the corner bakery")
        // total is subtotal plus fees: 12000 + 3000 = 15000.
        sure { shown(R.id.invoiceRL) && text(R.id.total_valueTV) == "15000" }
        assertEquals("12000", text(R.id.subtotal_ValueTV))
        assertEquals("3000", text(R.id.fees_valueTV))
        assertEquals("Subtotal" to "Fees", text(R.id.subtotalTV) to text(R.id.feesTV))
        assertEquals("From the corner bakery", text(R.id.admin_valueTV))
        assertEquals(1f, Host.view<View>(R.id.step2)!!.alpha)
        // While an invoice waits for confirmation, confirm replaces cancel.
        assertTrue(shown(R.id.confirmButton) && !shown(R.id.navCancelButton))

        Host.operator("/operator/custom/$id/status", "status" to "3")
        Host.operator("/operator/custom/$id/assign", "provider_id" to "102")
        sure { shown(R.id.providerCard) && text(R.id.providerNameTV) == "Samer Jabri" }
        assertEquals(1f, Host.view<View>(R.id.step4)!!.alpha)
        assertEquals("Driver assigned", text(R.id.stepTV4))
        assertTrue(!shown(R.id.confirmButton))
        // The tap opens the dialer with ACTION_DIAL and a tel: URI instead of calling directly.
        Host.click(R.id.provider_number)
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0944777202", dial.data.toString())
    }

    @Test
    fun confirmInvoiceAtStatusTwoShowsTheTotal() {
        val id = placed("Two kilos of apples")
        Host.operator("/operator/custom/$id/invoice", "subtotal" to "20000", "fees" to "2500")
        val a = openTile()
        sure { shown(R.id.confirmButton) }
        Host.click(R.id.confirmButton)
        sure { Host.texts().contains("The invoice is 22500") }
        assertEquals(3, order(id).get("status").asInt)
        Host.click(R.id.button)
        sure { Host.view<View>(R.id.step3)?.alpha == 1f && !shown(R.id.confirmButton) }
        assertTrue(Host.screen(a) is CustomOrderFragment)
    }

    @Test
    fun cancelAfterAreYouSureClosesTheScreen() {
        val id = placed("Batteries")
        val a = openTile()
        sure { shown(R.id.navCancelButton) }
        // Another order of Sami's placed meanwhile leaves this one on screen.
        placed("Gloves"); Host.settle(1000)
        assertEquals("Batteries", text(R.id.order_valueTV))
        // "No" keeps the order.
        Host.click(R.id.navCancelButton)
        sure { Host.texts().contains("Are you sure?") }
        Host.click(R.id.button2)
        assertEquals(1, order(id).get("status").asInt)
        Host.click(R.id.navCancelButton)
        Host.click(R.id.button)
        sure { Host.screen(a) is HomeFragment }
        assertEquals(7, order(id).get("status").asInt)
    }

    @Test
    fun driverMapShowsDeliveryAndMovingProviderThenCloses() {
        val id = placed("Medicine from the pharmacy")
        Host.operator("/operator/custom/$id/invoice", "subtotal" to "9000")
        Host.operator("/operator/custom/$id/status", "status" to "3")
        Host.operator("/operator/custom/$id/assign", "provider_id" to "101")
        // A provider with no last name stored.
        val p = Host.server.state.byId("customProviders", 101)
        val last = p.remove("last_name")
        val a = openTile()
        // mapTrack shows here, at status 3 with a provider assigned.
        sure { shown(R.id.mapTrack) }
        Host.click(R.id.mapTrack)
        sure { Host.screen(a) is CustomOrderDriverMapFragment }
        val f = Host.screen(a)!!.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        var m: GoogleMap? = null
        // getMapAsync hands the map over once it is ready; m stays null until then.
        f.getMapAsync { m = it }
        sure { m != null && m!!.markers.isNotEmpty() }
        assertEquals(LatLng(33.5121, 36.2551), m!!.markers.first().position)
        // Another order of Sami's, placed and cancelled, leaves the tracked one on screen.
        Host.operator("/operator/custom/${placed("Bread")}/status", "status" to "7")
        Host.settle(1500)
        assertTrue(Host.screen(a) is CustomOrderDriverMapFragment)
        Host.operator("/operator/custom/$id/status", "status" to "5")
        // The server moves the provider 400 m and returns the new coordinates.
        val moved = JsonParser.parseString(Host.operator("/operator/custom/$id/move", "meters" to "400")).asJsonObject
        val to = LatLng(moved.get("latitude").asDouble, moved.get("longitude").asDouble)
        // The flat marker is the provider's; the 1e-5 degree tolerance allows for rounding.
        sure { m!!.markers.any { it.isFlat && Math.abs(it.position.latitude - to.latitude) < 1e-5 && Math.abs(it.position.longitude - to.longitude) < 1e-5 } }
        // Put back before status 6 so later tests see the whole provider row.
        p.add("last_name", last)
        Host.operator("/operator/custom/$id/status", "status" to "6")
        sure { Host.screen(a) !is CustomOrderDriverMapFragment }
    }
}
