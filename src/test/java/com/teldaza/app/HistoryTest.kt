/*
 * Drives the app's History screen end to end under Robolectric against an in-process server whose
 * state `st` is read and changed directly. Each test logs in through Host, opens History, and then
 * taps rows, switches tabs by label and waits with Host.settle until lists, texts or screens reach
 * the expected state. Data is added only through addOrder and set, which record what they touch so
 * restore can undo it after each test. Row helpers scroll the RecyclerView before reading or
 * clicking, so the view holder exists.
 */
package com.teldaza.app

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.junit.After
import com.teldaza.app.foodie.CartFragment
import com.teldaza.app.foodie.OrderFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The History tab (rides, orders, custom orders, hotel bookings), invoices, re-order, disputes, and push messages. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so each use reads Host.server.state as it is now rather than a value captured when
     * the test object was built.
     */
    private val st get() = Host.server.state

    /**
     * Logs in, switches to History through its navigation id and waits until the current screen is
     * a HistoryFragment; the test fails if it never appears.
     */
    private fun openHistory(): HistoryFragment {
        activity = Host.loginAs()
        Host.click(R.id.historyFragment)
        assertTrue(Host.settle { Host.screen(activity) is HistoryFragment })
        return Host.screen(activity) as HistoryFragment
    }

    /** Taps the row (of any shown list) holding this text. */
    private fun tapListRow(text: String) {
        // True when v or any descendant is a TextView whose whole text equals text; a partial
        // match does not count.
        fun has(v: View): Boolean = (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) })
        // Returns the first shown direct child of a RecyclerView that holds the text, searching
        // depth first and skipping hidden subtrees; roots are tried last to first, so the topmost
        // window, such as a dialog, wins.
        fun find(v: View): View? {
            if (!v.isShown) return null
            if (v.parent is RecyclerView && has(v)) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        (Host.roots().reversed().firstNotNullOfOrNull { find(it) } ?: error("no row '$text' in " + Host.texts())).performClick()
        Host.settle(500)
    }

    /**
     * The failure message carries the screen texts as they were when waiting gave up.
     */
    private fun waitText(text: String) = assertTrue("'$text' not in " + Host.texts(), Host.settle { Host.texts().contains(text) })

    /** Taps the row at [index] of the History list (or its side button). */
    private fun tapRow(f: HistoryFragment, index: Int, side: Int = 0) {
        // findViewHolderForAdapterPosition gives null for positions not laid out, so the list is
        // scrolled and settled first; otherwise the !! below fails the test.
        f.recyclerView.scrollToPosition(index)
        Host.settle(300)
        // side is a view id inside the row; the default 0 clicks the row itself.
        val row = f.recyclerView.findViewHolderForAdapterPosition(index)!!.itemView
        (if (side != 0) row.findViewById(side) else row).performClick()
        Host.settle(1000)
    }

    /**
     * Collects every TextView text in the row, depth first, whether or not it is shown.
     */
    private fun rowTexts(f: HistoryFragment, index: Int): List<String> {
        f.recyclerView.scrollToPosition(index)
        Host.settle(300)
        val out = mutableListOf<String>()
        fun walk(v: View) { if (v is TextView) out.add(v.text.toString()); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(f.recyclerView.findViewHolderForAdapterPosition(index)!!.itemView)
        return out
    }

    /**
     * Waits until loaded is true and the loading animation is gone; passing { true } waits only
     * for the animation.
     */
    private fun showTab(f: HistoryFragment, label: String, loaded: () -> Boolean) {
        Host.clickText(label)
        assertTrue("$label loaded", Host.settle { loaded() && f.animationView.visibility == View.GONE })
        Host.settle(300)
    }

    // The stand-in's state lives as long as the JVM: what a test adds or changes is put back afterwards.
    private val added = mutableListOf<Int>()
    /**
     * Each entry holds the row, the key and its prior value, with null when the key was absent.
     * JUnit makes a new test object per test, so both lists start empty.
     */
    private val changed = mutableListOf<Triple<JsonObject, String, JsonElement?>>()

    /** A store order of Sami's (a copy of seed order [from]) with this status, newest of all. */
    private fun addOrder(status: String, from: Int = 1, store: Int? = null): Int {
        // deepCopy leaves the seed order untouched and removing id lets insert assign a new one.
        // The seconds grow with added.size, so the third added order gets 12 and sorts newer than
        // the two before it.
        val o = st.byId("orders", from).deepCopy()
        o.remove("id"); o.addProperty("status", status); o.addProperty("created_at", "2099-01-01 10:00:" + (10 + added.size))
        // The copy keeps only the new store_id, not the source's embedded store object.
        if (store != null) { o.addProperty("store_id", store); o.remove("store") }
        // The new id is recorded so restore deletes the row.
        return st.insert("orders", o)["id"].asInt.also { added.add(it) }
    }

    /**
     * The old value is recorded before overwriting; Gson turns Int, String and other values into
     * JSON elements.
     */
    private fun set(row: JsonObject, key: String, value: Any) {
        changed.add(Triple(row, key, row[key]))
        row.add(key, com.google.gson.Gson().toJsonTree(value))
    }

    /** Sami's unfinished store orders (other tests may leave some) set aside, as the re-order jobs need none. */
    private fun noOpenOrders() = st.table("orders").filter { it["user_id"].asInt == 1 && it["status"].asString !in
        setOf("COMPLETED", "CANCELLED", "STORECANCELLED", "PROVIDEREJECTED") }.forEach { set(it, "status", "COMPLETED") }

    @After
    fun restore() {
        // Only orders inserted by addOrder are deleted; seed rows stay.
        st.table("orders").removeIf { it["id"].asInt in added }
        // Undone newest first, so when one key was set twice the earliest value is what remains:
        // with A to B and then B to C, undoing gives B and then A.
        changed.reversed().forEach { (row, key, old) -> if (old == null) row.remove(key) else row.add(key, old) }
    }

    @Test
    fun tabsFollowAppInfoAndTheUsersCity() {
        // The hotel tab is offered in Aleppo and Latakia only, not in Sami's Damascus.
        set(st.appInfo.getAsJsonObject("historyTabs").getAsJsonObject("hotel"), "cities", "2,3")
        // Tabs are read after the app info change, so the hotel tab is expected to be absent.
        val f = openHistory()
        val tabs = (0 until f.rg.childCount).map { f.rg.getChildAt(it) as RadioButton }
        assertEquals(listOf("Rides", "Orders", "Custom"), tabs.map { it.text.toString() })
        assertTrue(tabs[0].isChecked)
        assertTrue(Host.settle { f.rideList.isNotEmpty() })
        showTab(f, "Orders") { f.orderList.isNotEmpty() }
        // Leaving Rides empties rideList, so only the active tab's list holds data.
        assertTrue(f.rideList.isEmpty())
        assertEquals(HistoryFragment.HistoryType.Order, f.adapter.historyType)
        waitText(f.orderList[0].store_name)
    }

    @Test
    fun ridesPageOnScrollAndCompletedRideOpensDetails() {
        // Expected order is newest created_at first, then higher id on ties; a missing or null
        // created_at sorts as an empty string, which puts it last.
        val mine = st.table("rides").filter { it["user_id"].asInt == 1 }
            .sortedWith(compareBy<JsonObject>({ it["created_at"]?.takeUnless { e -> e.isJsonNull }?.asString ?: "" }, { it["id"].asInt }).reversed()).map { it["id"].asInt }
        val f = openHistory()
        // The first page holds 5 rides; scrolling to the last row loads the next page, up to 10 in
        // total.
        assertTrue(Host.settle { f.rideList.size == 5 })
        assertEquals(mine.take(5), f.rideList.map { it.id })
        f.recyclerView.smoothScrollToPosition(4)
        assertTrue("page 2", Host.settle { f.rideList.size == minOf(10, mine.size) })
        assertEquals(mine.take(10), f.rideList.map { it.id })
        // Tapping a ride that is not COMPLETED, if any is loaded, opens no details.
        f.rideList.indexOfFirst { it.status != "COMPLETED" }.takeIf { it >= 0 }?.let { tapRow(f, it) } // nothing opens
        assertFalse(Host.texts().contains("Ride details"))
        val ride = f.rideList.first { it.status == "COMPLETED" }
        tapRow(f, f.rideList.indexOf(ride))
        waitText("Ride details")
        val d = f.childFragmentManager.findFragmentByTag("RideDetailsDialog") as RideDetailsDialog
        assertEquals(st.byId("rides", ride.id)["booking_id"].asString, d.reqNumValueTV.text.toString())
        assertTrue(d.timeValueTV.text.endsWith(" min"))
        // The total shows payable truncated to a whole number.
        assertEquals("Total: " + ride.payable!!.toInt(), d.totalTV.text.toString())
        assertTrue(d.subtotalValueTV.text.toString().toInt() > 0)
        var map: GoogleMap? = null
        (d.childFragmentManager.findFragmentById(R.id.RideDetailsMapF) as SupportMapFragment).getMapAsync { map = it }
        // The map is ready only once it has two markers and one route, which must start at the
        // ride's pickup latitude within 0.001.
        assertTrue(Host.settle { map != null && map!!.markers.size == 2 && map!!.polylines.size == 1 })
        val gm = map!!
        assertEquals(st.byId("rides", ride.id)["s_latitude"].asDouble, gm.polylines[0].points.first().latitude, 0.001)
        Host.rotate(activity, R.id.RideDetailsMapF)
    }

    @Test
    fun ridesOfAnEndedSessionHideTheirSpinners() {
        val f = openHistory()
        assertTrue(Host.settle { f.rideList.size == 5 })
        // the session ends elsewhere: the next page and the tab's first page come back without rides
        set(st.byId("users", 1), "token", "ended on another device")
        f.recyclerView.smoothScrollToPosition(4)
        Host.settle(3000)
        assertEquals(View.GONE, f.progressBar.visibility)
        assertEquals(5, f.rideList.size)
        // Each tab switch reloads under the ended session; waiting only for the animation checks
        // that loading does not hang.
        showTab(f, "Orders") { true }
        showTab(f, "Rides") { true }
    }

    @Test
    fun ordersPageInvoiceForFinishedLiveScreenOtherwiseRefreshedOnReturn() {
        // Orders are inserted with rising timestamps, so the list shows them newest first:
        // added[3], added[2], open, done.
        val done = addOrder("COMPLETED", from = 4)
        val open = addOrder("PROCESSING")
        repeat(2) { addOrder("COMPLETED") }
        val f = openHistory()
        showTab(f, "Orders") { f.orderList.size == 5 }
        assertEquals(listOf(added[3], added[2], open, done), f.orderList.take(4).map { it.id })
        f.recyclerView.smoothScrollToPosition(4)
        assertTrue("page 2", Host.settle { f.orderList.size > 5 })
        // No id may appear twice after page 2 is appended.
        assertEquals(f.orderList.size, f.orderList.map { it.id }.toSet().size)
        // Row 3 is the finished copy of seed order 4 and opens its invoice; row 2 is PROCESSING
        // and opens the live OrderFragment.
        tapRow(f, 3)
        waitText("Baklava box 500 g")
        assertTrue(Host.texts().containsAll(listOf("Bab Sharqi Sweets", "55000", "2750", "58250", "Order again")))
        assertEquals(View.VISIBLE, Host.view<View>(R.id.taxRL)!!.visibility)
        Host.click(R.id.closeButton)
        tapRow(f, 2)
        assertTrue(Host.settle { Host.screen(activity) is OrderFragment })
        // The status changes on the server while OrderFragment is shown; the list is expected to
        // reload on return and show STARTED.
        st.byId("orders", open).addProperty("status", "STARTED")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(Host.settle { Host.screen(activity) is HistoryFragment })
        assertTrue("refreshed", Host.settle { f.orderList.firstOrNull { it.id == open }?.status == "STARTED" })
        waitText("STARTED")
        tapRow(f, 3); waitText("Order again")
        Host.rotate(activity, R.id.reOrderTV)
    }

    @Test
    fun reOrderPutsTheItemsInTheCart() {
        // Re-ordering is refused while an open order exists, so unfinished orders are marked
        // COMPLETED first and put back by restore.
        noOpenOrders()
        addOrder("COMPLETED")
        val f = openHistory()
        showTab(f, "Orders") { f.orderList.isNotEmpty() }
        tapRow(f, 0)
        waitText("Order again")
        Host.click(R.id.reOrderTV)
        assertTrue("cart", Host.settle { Host.screen(activity) is CartFragment })
        waitText("Zaatar manousheh")
        waitText("Cheese manousheh")
        // The shared re-order list must be emptied once the cart has taken its items.
        assertTrue(com.teldaza.app.foodie.cartToReOrder.isEmpty())
    }

    @Test
    fun reOrderStoreChecksShowTheirAlerts() {
        noOpenOrders()
        val mine = addOrder("COMPLETED")
        val closed = addOrder("COMPLETED", from = 4)
        val away = addOrder("COMPLETED", store = 5)
        val f = openHistory()
        showTab(f, "Orders") { f.orderList.size == 5 }
        set(st.byId("stores", 3), "status", 0)
        // Each attempt opens the invoice, taps re-order, waits for the alert, dismisses it and
        // closes the invoice.
        fun tryReOrder(id: Int, alert: String) {
            tapRow(f, f.orderList.indexOfFirst { it.id == id })
            waitText("Order again")
            Host.click(R.id.reOrderTV)
            waitText(alert)
            Host.click(R.id.button)
            Host.click(R.id.closeButton)
        }
        tryReOrder(closed, "The store is closed now")
        tryReOrder(away, "This store is not in your city")
        // The open order is added only now, so the first two attempts reach their store alerts
        // instead of this one.
        addOrder("RECEIVED")
        tryReOrder(mine, "You already have an open order")
        // None of the refused attempts may reach the cart.
        assertFalse(Host.screen(activity) is CartFragment)
    }

    @Test
    fun customAndHotelTabsShowStatusesAndTotals() {
        val f = openHistory()
        showTab(f, "Custom") { f.customList.isNotEmpty() }
        // Custom entries are matched by their _id string, hotel bookings by numeric id.
        assertTrue(rowTexts(f, f.customList.indexOfFirst { it._id == "68161f400000000000000001" }).containsAll(listOf("COMPLETED", "45500")))
        showTab(f, "Hotels") { f.hotelsBookingList.isNotEmpty() }
        // Every booking of user 1 must be listed at once.
        assertEquals(st.table("hotelBookings").count { it["app_user_id"].asInt == 1 }, f.hotelsBookingList.size)
        assertTrue(rowTexts(f, f.hotelsBookingList.indexOfFirst { it.id == 1 }).containsAll(listOf("Jasmine Palace Hotel", "done", "1100000", "2025-4-10")))
        assertTrue(rowTexts(f, f.hotelsBookingList.indexOfFirst { it.id == 2 }).contains("pending"))
    }

    @Test
    fun disputeNeedsAReasonThenIsSent() {
        val f = openHistory()
        assertTrue(Host.settle { f.rideList.size == 5 })
        val ride = f.rideList[0].id
        // The row's side frame opens the dispute dialog, which lists ride reasons and not order
        // reasons.
        tapRow(f, 0, R.id.sideFrame)
        waitText("Report a problem")
        assertTrue(Host.texts().containsAll(listOf("The driver took a longer route", "I was charged too much", "The driver was rude")))
        assertFalse(Host.texts().contains("Items were missing"))
        Host.click(R.id.sendButton)
        waitText("Please choose the problem")
        Host.click(R.id.button)
        val before = st.table("disputes").size
        // The reasons are rows of a list inside the dialog; the second one is expected to be sent
        // as reason_id 2.
        tapListRow("I was charged too much")
        Host.type(R.id.textET, "Charged twice")
        Host.click(R.id.sendButton)
        assertTrue(Host.settle { ShadowToast.getTextOfLatestToast() == "Your dispute was sent. We will contact you soon." })
        // The newest row of the table is taken to be the dispute just sent.
        val d = st.table("disputes").last()
        assertEquals(before + 1, st.table("disputes").size)
        assertEquals(ride.toString(), d["request_id"].asString); assertEquals(2, d["reason_id"].asInt); assertEquals("Charged twice", d["text"].asString)
        tapRow(f, 0, R.id.sideFrame); waitText("Report a problem")
        Host.rotate(activity, R.id.sendButton)
    }

    @Test
    fun pushShowsANotificationAndUpdatesTheOpenOrdersList() {
        val f = openHistory()
        showTab(f, "Orders") { f.orderList.isNotEmpty() }
        // The service is built and called directly, so no messaging backend is involved.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A message with only a notification part must post exactly one notification and create
        // its channel.
        service.onMessageReceived(RemoteMessage(mapOf(), RemoteMessage.Notification("Your order", "is on the way")))
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        val n = nm.allNotifications.single()
        assertEquals("NodeUserV2Channel", n.channelId)
        assertEquals("Your order", shadowOf(n).contentTitle)
        assertNotNull(manager.getNotificationChannel("NodeUserV2Channel"))
        val i = 1
        val id = f.orderList[i].id.toString()
        // A data message with action order_update is expected to patch the loaded order at
        // position 1 in place, both status and payable, and rebind its row.
        service.onMessageReceived(RemoteMessage(mapOf("action" to "order_update", "order_id" to id, "status" to "DELIVERED", "payable" to "47000")))
        Host.settle(500)
        assertEquals("DELIVERED", f.orderList[i].status)
        assertEquals(47000.0, f.orderList[i].payable, 0.0)
        val row = f.recyclerView.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals("DELIVERED", row.findViewById<TextView>(R.id.statusTV).text.toString())
        assertEquals("47000", row.findViewById<TextView>(R.id.priceTV).text.toString())
    }
}
