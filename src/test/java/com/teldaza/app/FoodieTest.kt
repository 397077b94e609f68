/*
 * Robolectric tests of store browsing, the cart, checkout and order tracking, each starting from
 * Home's tiles after Host logs in user 1. clean empties the process-wide cart and cancels that
 * user's unfinished orders before each test. Helpers find list rows by their own visible texts,
 * skipping nested lists, and tap the innermost clickable view under a text, as a finger would.
 * Orders are placed directly with placedOrder and then moved through their statuses with the
 * server's operator paths. nextPoll advances the main looper past the order screen's polling
 * interval so the app fetches the new state, and assertions read both the screen texts and the
 * server's orders table.
 */
package com.teldaza.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout
import com.google.maps.android.SphericalUtil
import com.google.android.gms.maps.model.LatLng
import com.teldaza.app.foodie.CartFragment
import com.teldaza.app.foodie.FoodieMainFragment
import com.teldaza.app.foodie.MealFragment
import com.teldaza.app.foodie.OrderFragment
import com.teldaza.app.foodie.ProviderTrackingFragment
import com.teldaza.app.foodie.StoreFilterFragment
import com.teldaza.app.foodie.StoreFragment
import com.teldaza.app.foodie.StoreSearchFragment
import com.teldaza.app.foodie.cart
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Json
import java.time.Duration

/** Stores and food ordering, from Home's Restaurants tile after logging in as Sami. */
@RunWith(RobolectricTestRunner::class)
class FoodieTest {
    private val http = okhttp3.OkHttpClient()
    /**
     * A getter, so each use reads the table afresh.
     */
    private val orders get() = Host.server.state.table("orders")
    private fun order(id: Int) = orders.first { Json.num(it, "id") == id }

    /**
     * POSTs an empty form; parameters travel in the path's query string. Returns the body text.
     */
    private fun operator(path: String): String = http.newCall(okhttp3.Request.Builder().url(Host.server.base() + path)
        .post(okhttp3.FormBody.Builder().build()).build()).execute().use { it.body!!.string() }

    /** No order of Sami's left open by an earlier test, and an empty cart. */
    @Before
    fun clean() {
        // cart is a top-level list shared across screens and tests, so lines from an earlier test
        // would otherwise remain.
        cart.clear()
        // The table is copied while holding the server state's lock and cancelled outside it; any
        // status outside the four final ones counts as open.
        synchronized(Host.server.state) { orders.toList() }.filter { Json.num(it, "user_id") == 1 && Json.str(it, "status") !in setOf("COMPLETED", "CANCELLED", "STORECANCELLED", "PROVIDEREJECTED") }
            .forEach { operator("/operator/foodie/order/status?id=${Json.num(it, "id")}&status=CANCELLED") }
    }

    /** An order Sami placed earlier (2 Zaatar manousheh at Jasmine Bakery to Home), through the API the app uses. */
    private fun placedOrder(): Int {
        // Orders two of product 201 at store 2 for delivery to address 1. All extras are 0, so
        // subtotal and total are both 10000. The bearer token identifies user 1, and the answer's
        // id is the new order's id.
        val body = """{"address_id":1,"store_id":2,"order_type":"DELIVERY","products":[{"quantity":2,"note":"","product":{"id":201},"cartaddon":[]}],
            "subtotal":10000,"tax":0,"package":0,"delivery":0,"discount":0,"promocode_id":0,"promocode_amount":0,"total":10000}"""
        val req = okhttp3.Request.Builder().url(Host.server.base() + "/sampleapp/api/v1/user/checkoutDirect")
            .header("Authorization", "Bearer tok-sami-0001").post(body.toRequestBody("application/json".toMediaType())).build()
        return org.json.JSONObject(http.newCall(req).execute().use { it.body!!.string() }).getInt("id")
    }

    /**
     * Collects the texts of visible TextViews depth-first, skipping hidden branches and every
     * RecyclerView, so a row's list leaves out what nested lists show.
     */
    private fun ownTexts(v: View): List<String> = if (!v.isShown || v is RecyclerView) emptyList() else when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { ownTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The row of [rv] showing [text] itself (not inside a nested list). */
    private fun rowWith(rv: RecyclerView, text: String) = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { ownTexts(it).contains(text) }

    /**
     * Throws if no such list is on screen.
     */
    private fun list(id: Int = R.id.recyclerView) = Host.view<RecyclerView>(id)!!

    /** Taps [text] in a list as a finger would: the innermost clickable view under it. */
    private fun tap(text: String, rv: RecyclerView = list()) {
        // Waits up to 5 s for a laid-out row showing text; on failure the message lists the
        // screen's own texts.
        check(Host.settle(5000) { rowWith(rv, text) != null }) { "no row $text in " + ownTexts(rv.rootView) }
        val row = rowWith(rv, text)!!
        // Finds the TextView whose whole text equals text, depth-first, without entering a nested
        // RecyclerView.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.takeIf { it !is RecyclerView }?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var target = find(row)!!
        // Climbs from that TextView toward the row until a view has a click listener; if nothing
        // below the row has one, the row itself is clicked.
        while (!target.hasOnClickListeners() && target !== row) target = target.parent as View
        target.performClick()
        Host.settle(600)
    }

    /** Scrolls a store list until [name]'s row is on screen, then taps it. */
    private fun tapStore(name: String) {
        val rv = list()
        // Scrolls one position at a time, up to the item count at the start, and stops once the
        // row is laid out; tap then throws if it never was.
        for (i in 1 until rv.adapter!!.itemCount) { if (rowWith(rv, name) != null) break; rv.scrollToPosition(i); Host.settle(200) }
        tap(name, rv)
    }

    private fun openRestaurants(): MainActivity {
        val activity = Host.loginAs()
        // The Restaurants tile sits in Home's servicesRecyclerView.
        tap("Restaurants", list(R.id.servicesRecyclerView))
        return activity
    }

    private fun openStore(activity: MainActivity, name: String) {
        // Waits for the store list to hold more than its first item, and then for the store page's
        // tabs.
        assertTrue(Host.settle { Host.screen(activity) is FoodieMainFragment && list().adapter!!.itemCount > 1 })
        tapStore(name)
        assertTrue(Host.settle { Host.screen(activity) is StoreFragment && Host.view<TabLayout>(R.id.tabLayout)!!.tabCount > 0 })
    }

    private fun tabs() = Host.view<TabLayout>(R.id.tabLayout)!!.let { t -> (0 until t.tabCount).map { t.getTabAt(it)!! } }

    /**
     * Taps the radio chip with exactly that label; first throws if none matches. The pause lets
     * the list reload.
     */
    private fun chip(text: String) {
        val rg = Host.view<RadioGroup>(R.id.rg)!!
        (0 until rg.childCount).map { rg.getChildAt(it) as RadioButton }.first { it.text == text }.performClick()
        Host.settle(1500)
    }

    private fun tapAddon(name: String) {
        val lv = Host.view<ListView>(R.id.listView)!!
        // Addon rows are TextViews that begin with the addon's name and go on with its price, such
        // as Extra garlic sauce 1000.
        val i = (0 until lv.childCount).first { (lv.getChildAt(it) as TextView).text.startsWith(name) }
        // performItemClick runs the ListView's item listener, which a plain performClick on the
        // row would not.
        lv.performItemClick(lv.getChildAt(i), i, lv.adapter.getItemId(i))
    }

    /** Opens a product of the shown store page, sets the meal's options and adds it to the cart. */
    private fun addMeal(activity: MainActivity, product: String, qty: Int = 1, addons: List<String> = emptyList(), note: String = "") {
        tap(product)
        assertTrue(Host.settle { Host.screen(activity) is MealFragment })
        addons.forEach { tapAddon(it) }
        // The count starts at 1, so qty 3 takes two presses.
        repeat(qty - 1) { Host.click(R.id.moreButton) }
        Host.type(R.id.editText, note)
        Host.click(R.id.addButton)
        // Adding the meal returns to the store page.
        assertTrue(Host.settle { Host.screen(activity) is StoreFragment })
    }

    /** Waits until all of [t] are on screen. */
    private fun shows(vararg t: String) = check(Host.settle(5000) { Host.texts().containsAll(t.toList()) }) { "missing ${t.toList()} in ${Host.texts()}" }

    private fun value(id: Int) = Host.view<TextView>(id)!!.text.toString()

    private fun promo(code: String) {
        Host.click(R.id.promoCodeButton)
        // The promo button opens an AlertDialog; its first EditText takes the code, and the
        // positive button submits it.
        val dlg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        fun edit(v: View): android.widget.EditText? = v as? android.widget.EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dlg.window!!.decorView)!!.setText(code)
        dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle(300)
    }

    /** The labels of the order steps drawn in the primary colour. */
    private fun selectedSteps(activity: MainActivity): List<String> {
        val rv = list(R.id.stepsRecyclerView)
        // Only laid-out step rows count; a step is selected when its card's background equals the
        // primary colour.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .filter { it.findViewById<MaterialCardView>(R.id.card).cardBackgroundColor.defaultColor == activity.appInfo.colors.primary }
            .map { it.findViewById<TextView>(R.id.textView).text.toString() }
    }

    /** Lets the order screen's polling interval (orderUpdateTimer, 5 s) pass, then waits for [done]. */
    private fun nextPoll(done: () -> Boolean): Boolean {
        // One poll passes in small steps, so its answer lands before another poll goes out.
        repeat(51) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        // Fifty-one steps of 100 ms move the main looper 5.1 s, just past the 5 s interval, and
        // the 10 ms real sleeps give the network answer time to arrive. Then waits up to 6 s for
        // done.
        return Host.settle(6000, done)
    }

    private fun openOrder(activity: MainActivity): Int {
        // With an open order, the Restaurants tile opens that order's screen, which shows its
        // number as ORD- followed by 10000 + id (id 7 gives ORD-10007).
        val id = placedOrder()
        tap("Restaurants", list(R.id.servicesRecyclerView))
        assertTrue(Host.settle { Host.screen(activity) is OrderFragment && Host.texts().contains("ORD-${10000 + id}") })
        return id
    }

    /**
     * Moves the order one status forward on the server.
     */
    private fun advance(id: Int) = operator("/operator/foodie/order/advance?id=$id")

    // ---- 1. store list ----
    @Test
    fun storeListShowsTopsPagesFollowsTheAddressAndKeepsClosedStoresShut() {
        // Covers the store list: top rows, paging, a closed store that does not open, and ordering
        // by the chosen address.
        val activity = openRestaurants()
        assertTrue(Host.settle { Host.screen(activity) is FoodieMainFragment && list().adapter!!.itemCount > 1 })
        shows("Deliver to", "Current location", "Popular stores", "Mixed grill", "-10%", "Bab Sharqi Sweets")
        // A top dish its store has since taken off the menu opens the store alone, not another dish.
        Host.server.state.byId("storeProducts", 201).addProperty("status", 0)
        // rv1 is the top dishes row; the dish was set to status 0 just above, so the tap should
        // open only its store.
        tap("Zaatar manousheh", list(R.id.rv1))
        val meal = Host.settle(4000) { Host.screen(activity) is MealFragment }
        // Status 1 is put back before asserting, so a failure does not leave the dish off the menu
        // for later tests.
        Host.server.state.byId("storeProducts", 201).addProperty("status", 1)
        assertFalse(meal)
        assertTrue(Host.screen(activity) is StoreFragment)
        activity.onBackPressed()
        assertTrue(Host.settle { Host.screen(activity) is FoodieMainFragment })
        val rv = list()
        // The list holds one leading item plus four stores; scrolling to the end loads two more,
        // making 1 + 6.
        assertEquals(1 + 4, rv.adapter!!.itemCount)
        rv.smoothScrollToPosition(4); Host.settle(1500)
        assertTrue(Host.settle { rv.adapter!!.itemCount == 1 + 6 })
        rv.smoothScrollToPosition(6); Host.settle(1500)
        val closed = rowWith(rv, "Green Leaf Salads")!!
        // A closed store's row shows Closed along with its cuisine, minimum order and delivery
        // fee; tapping it leaves the list on screen.
        assertTrue(ownTexts(closed).containsAll(listOf("Closed", "Healthy", "Min. order 10000", "Delivery 2500")))
        tap("Green Leaf Salads", rv)
        Host.settle(1000)
        assertTrue(Host.screen(activity) is FoodieMainFragment)

        Host.click(R.id.locationLL)
        assertTrue(Host.settle { Host.texts().containsAll(listOf("Select address", "Home", "Work")) })
        tap("Home", list(R.id.addressesRecyclerView))
        // Picking Home writes its title, area and street into the delivery line and reorders the
        // list by distance from that address.
        assertTrue(Host.settle { value(R.id.deliveryToValueTV) == "Home , Al-Mazzeh, Villat Gharbiya St." })
        rv.scrollToPosition(1)
        // Nearest to Home first, with the fee for that distance.
        assertTrue(Host.settle { rv.findViewHolderForAdapterPosition(1)?.itemView?.let { ownTexts(it) }?.containsAll(listOf("Jasmine Bakery", "Free delivery")) == true })
        Host.click(R.id.locationLL)
        tap("Current location", list(R.id.addressesRecyclerView))
        // Current location reorders the list again and puts a different store first.
        assertTrue(Host.settle { value(R.id.deliveryToValueTV) == "Current location" })
        rv.scrollToPosition(1)
        assertTrue(Host.settle { rv.findViewHolderForAdapterPosition(1)?.itemView?.let { ownTexts(it) }?.contains("Al Sham Grill") == true })
        tap("Al Sham Grill", rv)
        assertTrue(Host.settle { Host.screen(activity) is StoreFragment && Host.texts().contains("Mixed grill") })
    }

    // ---- 2. cuisine filter ----
    @Test
    fun cuisineFilterListsTheChosenCuisineAndOpensAStore() {
        // The filter chips list the cuisines in a fixed order with the first one checked; a chip
        // shows only its cuisine's stores.
        val activity = openRestaurants()
        assertTrue(Host.settle { Host.screen(activity) is FoodieMainFragment })
        Host.click(R.id.filterIV)
        assertTrue(Host.settle { Host.screen(activity) is StoreFilterFragment && Host.texts().contains("Al Sham Grill") })
        val rg = Host.view<RadioGroup>(R.id.rg)!!
        val chips = (0 until rg.childCount).map { rg.getChildAt(it) as RadioButton }
        assertEquals(listOf("Grills", "Syrian", "Bakery", "Sweets", "Fast food", "Italian", "Healthy"), chips.map { it.text.toString() })
        assertTrue(chips[0].isChecked)
        chip("Fast food")
        // Both fast-food stores appear, and the grill store drops out.
        assertTrue(Host.settle { rowWith(list(), "Pizza Roma") != null && rowWith(list(), "Shawarma Al Kheir") != null && rowWith(list(), "Al Sham Grill") == null })
        tap("Pizza Roma")
        assertTrue(Host.settle { Host.screen(activity) is StoreFragment })
        assertEquals(listOf("Pizza", "Pasta"), tabs().map { it.text.toString() })
        // Another store type lists its own stores, without the restaurants' top rows.
        repeat(3) { activity.onBackPressed(); Host.settle(500) }
        // Three backs go from the store page to the filter, to the store list and then to Home.
        // The supermarket list has its first item plus two stores and no Popular stores row.
        tap("Supermarket", list(R.id.servicesRecyclerView))
        assertTrue(Host.settle { Host.screen(activity) is FoodieMainFragment && list().adapter!!.itemCount == 1 + 2 })
        shows("City Supermarket", "Fresh Market")
        assertFalse(Host.texts().contains("Popular stores"))
    }

    // ---- 3. search ----
    @Test
    fun searchFindsStoresAndDishesAndOpensTheStoreAtTheDish() {
        // Search covers stores and, with the second chip, dishes; results page like the store
        // list, and an empty query clears them.
        val activity = openRestaurants()
        assertTrue(Host.settle { Host.screen(activity) is FoodieMainFragment })
        Host.click(R.id.searchIV)
        assertTrue(Host.settle { Host.screen(activity) is StoreSearchFragment })
        assertTrue(Host.texts().containsAll(listOf("Restaurants", "Dishes", "Search stores and dishes")))
        Host.type(R.id.et, "zzz")
        // A query with no match shows No results.
        shows("No results")
        Host.type(R.id.et, "a")
        val rv = list()
        // a gives four results at first, and scrolling to the last one loads two more.
        assertTrue(Host.settle { rv.adapter!!.itemCount == 4 })
        rv.smoothScrollToPosition(3); Host.settle(1500)
        assertTrue(Host.settle { rv.adapter!!.itemCount == 6 })
        Host.type(R.id.et, "")
        assertTrue(Host.settle { Host.texts().contains("Search stores and dishes") && rv.adapter!!.itemCount == 0 })
        (Host.view<RadioGroup>(R.id.rg)!!.getChildAt(1) as RadioButton).performClick()
        // The second chip switches the search to dishes; each dish row also shows its store.
        Host.type(R.id.et, "kebab")
        assertTrue(Host.settle { rowWith(rv, "Aleppo kebab")?.let { ownTexts(it) }?.contains("Al Sham Grill") == true })
        tap("Aleppo kebab", rv)
        // A dish result opens its meal page directly.
        assertTrue(Host.settle { Host.screen(activity) is MealFragment && Host.texts().contains("Price: 38000") })
        activity.onBackPressed()
        assertTrue(Host.settle { Host.screen(activity) is StoreFragment })
        // Back lands on the store with the dish's category tab selected.
        assertEquals("Grills", tabs().first { it.isSelected }.text)
    }

    // ---- 4. store page ----
    @Test
    fun storePageShowsTabsOpensMealsAndCartAndLeavingAsksToClearTheCart() {
        // The cart card appears only once the cart has a line. Leaving a store with items asks to
        // empty the cart: button2 keeps both the page and the line, and button empties the cart
        // and returns to the list.
        val activity = openRestaurants()
        openStore(activity, "Al Sham Grill")
        assertEquals(listOf("Grills", "Sandwiches", "Drinks"), tabs().map { it.text.toString() })
        assertTrue(Host.texts().containsAll(listOf("Mixed grill", "40500", "-10%", "Aleppo kebab", "38000")))
        assertNull(Host.view<View>(R.id.cartCard))
        // Selecting the third tab loads its products.
        tabs()[2].select(); Host.settle(800)
        assertTrue(Host.settle { Host.texts().containsAll(listOf("Ayran", "Fresh lemonade")) })
        addMeal(activity, "Ayran")
        Host.click(R.id.cartCard)
        assertTrue(Host.settle { Host.screen(activity) is CartFragment && Host.texts().contains("Ayran") })
        activity.onBackPressed()
        assertTrue(Host.settle { Host.screen(activity) is StoreFragment })
        activity.onBackPressed(); Host.settle(800)
        shows("Your cart has items from another store. Empty it?")
        Host.click(R.id.button2)
        assertTrue(Host.screen(activity) is StoreFragment)
        assertEquals(1, cart.size)
        activity.onBackPressed(); Host.settle(800)
        Host.click(R.id.button)
        assertTrue(Host.settle { Host.screen(activity) is FoodieMainFragment })
        assertTrue(cart.isEmpty())
    }

    // ---- 5. meal options ----
    @Test
    fun mealOptionsAddALineAndTheSameMealAddsToItsQuantity() {
        // The minus button never goes below 1, and leaving the meal page adds nothing. Lines with
        // the same addons and note merge (CartItem.isTheSameOf), so 2 + 1 gives one line of 3; the
        // third add has one addon fewer and makes its own line.
        val activity = openRestaurants()
        openStore(activity, "Al Sham Grill")
        tap("Mixed grill")
        assertTrue(Host.settle { Host.screen(activity) is MealFragment })
        assertTrue(Host.texts().containsAll(listOf("Price: 40500", "Kebab, shish tawook and lamb", "Add-ons",
            "Extra garlic sauce 1000", "Grilled vegetables 3000", "Bread basket 1500")))
        Host.click(R.id.minButton)
        assertEquals("1", value(R.id.countTV))
        Host.click(R.id.moreButton)
        assertEquals("2", value(R.id.countTV))
        activity.onBackPressed(); Host.settle(500)
        addMeal(activity, "Mixed grill", 2, listOf("Extra garlic sauce", "Bread basket"), "Well done")
        addMeal(activity, "Mixed grill", 1, listOf("Extra garlic sauce", "Bread basket"), "Well done")
        addMeal(activity, "Mixed grill", 1, listOf("Extra garlic sauce"), "Well done")
        Host.click(R.id.cartCard)
        assertTrue(Host.settle { Host.screen(activity) is CartFragment })
        val rv = list()
        Host.settle { rv.childCount == 2 }
        val rows = (0 until rv.childCount).map { ownTexts(rv.getChildAt(it)) }
        // In each row's texts the quantity follows the + label.
        assertEquals(listOf("3", "1"), rows.map { it[it.indexOf("+") + 1] })
        // First line: (40500 + 1000 + 1500) × 3 = 129000. Second line: 40500 + 1000 = 41500.
        // Subtotal: 129000 + 41500 = 170500.
        assertTrue(rows[0].containsAll(listOf("Mixed grill", "Well done", "129000")) && rows[1].contains("41500"))
        assertEquals("170500", value(R.id.subtotalValueTV))
    }

    // ---- 6. cart and checkout ----
    @Test
    fun cartComputesTotalsTakesAPromoAndChecksOutToTheOrderScreen() {
        // Covers checkout: delivery and payment choices, the address, a promo and the totals, then
        // the stored order.
        val activity = openRestaurants()
        openStore(activity, "Al Sham Grill")
        addMeal(activity, "Mixed grill", 2, listOf("Extra garlic sauce", "Bread basket"), "Well done")
        tabs()[1].select(); Host.settle(800)
        addMeal(activity, "Shish tawook sandwich")
        Host.click(R.id.cartCard)
        assertTrue(Host.settle { Host.screen(activity) is CartFragment })
        val delivery = Host.view<AutoCompleteTextView>(R.id.deliveryAppCompatTextView)!!
        val payment = Host.view<AutoCompleteTextView>(R.id.paymentAppCompatTextView)!!
        // The menus list three delivery modes and cash as the only payment.
        assertEquals(listOf("Delivery", "Pick up", "Fast delivery"), (0 until delivery.adapter.count).map { delivery.adapter.getItem(it).toString() })
        assertEquals(listOf("Cash on delivery"), (0 until payment.adapter.count).map { payment.adapter.getItem(it).toString() })
        Host.click(R.id.addressTextInputEditText)
        tap("Work", list(R.id.addressesRecyclerView))
        // Picking Work fills the address field and sets the delivery fee to 2500.
        assertTrue(Host.settle { value(R.id.addressTextInputEditText) == "Work , Abu Rummaneh, Al-Jalaa St." && value(R.id.deliveryValueTV) == "2500" })
        // Raises the sandwich line from 1 to 2 before the promo is applied.
        rowWith(list(), "Shish tawook sandwich")!!.findViewById<View>(R.id.moreTV).performClick(); Host.settle(300)
        promo("SHAM15")
        // 15 % of 106000 is 15900, so the 8000 cap applies.
        assertTrue(Host.settle { value(R.id.promoCodeValueTV) == "-8000" })
        // 2 x (40500 + 1000 + 1500) + 2 x 10000; tax 5 %, packing 1000, store offer 10 %, promo 15 % capped at 8000.
        assertEquals(listOf("106000", "5300", "1000", "2500", "-10600", "-8000", "96200"), listOf(R.id.subtotalValueTV, R.id.taxValueTV,
            R.id.packageValueTV, R.id.deliveryValueTV, R.id.discountValueTV, R.id.promoCodeValueTV, R.id.totalValueTV).map { value(it) })
        // The promo button is gone once a code is applied. The total adds up as 106000 + 5300 +
        // 1000 + 2500 − 10600 − 8000 = 96200.
        assertNull(Host.view<View>(R.id.promoCodeButton))
        Host.click(R.id.checkoutButton)
        // The confirm message names the delivery mode, the total and the address.
        shows("Confirm your Delivery order of 96200 SYP to Work , Abu Rummaneh, Al-Jalaa St.?")
        Host.click(R.id.button)
        assertTrue(Host.settle { Host.screen(activity) is OrderFragment && Host.texts().contains("96200") })
        val o = orders.last()
        // The stored order has store 1, address 2 (the Work address picked above), promo code 2
        // and user 1, with 96200 payable.
        assertEquals(listOf(1, 2, 2, 1), listOf("store_id", "user_address_id", "promocode_id", "user_id").map { Json.num(o, it) })
        assertEquals(96200.0, Json.dbl(o, "payable"), 0.0)
        val items = o.getAsJsonObject("invoice").getAsJsonArray("items").map { it.asJsonObject }
        // Invoice lines keep the cart's order: product 101 and then 103, two of each, with the
        // first line's note.
        assertEquals(listOf(101 to 2, 103 to 2), items.map { Json.num(it.getAsJsonObject("product"), "id") to Json.num(it, "quantity") })
        assertEquals("Well done", Json.str(items[0], "note"))
        // A successful checkout empties the cart.
        assertTrue(cart.isEmpty())
    }

    // ---- 7. order tracking ----
    @Test
    fun orderScreenFollowsTheStoreAndDriverThroughTheSteps() {
        // A new order has only Received selected and no provider card.
        val activity = Host.loginAs()
        val id = openOrder(activity)
        assertTrue(Host.texts().containsAll(listOf("Jasmine Bakery", "Cancel order", "Subtotal", "10000", "Total", "Details")))
        assertEquals(listOf("Received"), selectedSteps(activity))
        assertNull(Host.view<View>(R.id.providerCard))
        Host.click(R.id.detailsButton)
        assertTrue(Host.settle { rowWith(list(), "Zaatar manousheh")?.let { ownTexts(it) }?.containsAll(listOf("2", "10000")) == true })
        Host.click(R.id.closeButton)
        // Each advance moves the server one status. Two pairs of consecutive statuses share a
        // label, so six advances show these six labels.
        val expected = listOf("Preparing", "Preparing", "Ready", "Ready", "On the way", "Delivered")
        for (step in expected) {
            advance(id)
            // nextPoll makes the screen fetch after each advance; the step label serves as the
            // failure message.
            assertTrue(step, nextPoll { selectedSteps(activity) == listOf(step) })
        }
        // By now cancel is gone and the assigned provider's name is shown.
        assertNull(Host.view<View>(R.id.navCancelButton))
        assertEquals("Omar Saleh", value(R.id.providerTV))
        advance(id)
        // One more advance finishes the order: the rating prompt appears and no step stays
        // selected.
        assertTrue(nextPoll { Host.texts().contains("Rate your order") })
        assertEquals(emptyList<String>(), selectedSteps(activity))
    }

    // ---- 8. cancel ----
    @Test
    fun cancelWithAReasonWhileOrderedAndAStoreCancelShowsOrderCanceled() {
        // Cancelling from the screen sends the chosen reason; a cancel made on the server side
        // shows a single alert.
        var activity = Host.loginAs()
        val id = openOrder(activity)
        Host.click(R.id.detailsButton)
        // Rotates with the details sheet open; the activity Host.rotate returns is used from here
        // on.
        activity = Host.rotate(activity, R.id.closeButton)
        Host.click(R.id.navCancelButton)
        assertTrue(Host.settle { Host.texts().containsAll(listOf("Why do you want to cancel?", "I ordered by mistake", "The delivery takes too long")) })
        // Tapping a reason cancels the order at once and returns to Home.
        tap("The delivery takes too long")
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
        assertEquals("CANCELLED", Json.str(order(id), "status"))
        // The reason is stored in Arabic, although the screen showed it in English.
        assertEquals("التوصيل يستغرق وقتاً طويلاً", Json.str(order(id), "cancel_reason"))

        val id2 = openOrder(activity)
        // Cancelled on the server instead of in the app.
        operator("/operator/foodie/order/status?id=$id2&status=CANCELLED")
        assertTrue(nextPoll { Host.texts().contains("The order was cancelled") })
        // The next poll, still CANCELLED, shows no second alert.
        assertFalse(nextPoll { Host.texts().count { it == "The order was cancelled" } > 1 })
        // Closing the alert returns to Home.
        Host.click(R.id.button)
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
    }

    // ---- 9. rating ----
    @Test
    fun aCompletedOrderAsksForARatingAndSendsIt() {
        // A completed order with a provider asks once for a rating. The service bar's stars go to
        // rating, the store bar's stars to shoprating, and the note becomes the comment.
        val activity = Host.loginAs()
        val id = openOrder(activity)
        // Sets the order to completed with provider 102 directly, skipping the statuses in
        // between.
        operator("/operator/foodie/order/status?id=$id&status=COMPLETED&provider_id=102")
        assertTrue(nextPoll { Host.texts().containsAll(listOf("Rate your order", "Service", "Store")) })
        assertFalse(nextPoll { Host.texts().count { it == "Rate your order" } > 1 })
        Host.view<RatingBar>(R.id.ratingServiceBar)!!.rating = 4f
        Host.view<RatingBar>(R.id.ratingStoreBar)!!.rating = 5f
        Host.type(R.id.notesET, "Hot and fast")
        Host.click(R.id.submitButton)
        assertTrue(Host.settle { Host.screen(activity) is HomeFragment })
        // The server marks the order as rated.
        assertEquals(1, Json.num(order(id), "user_rated"))
        val r = Host.server.state.table("storeRatings").last()
        assertEquals(listOf(id, 4, 5), listOf("order_id", "rating", "shoprating").map { Json.num(r, it) })
        assertEquals("Hot and fast", Json.str(r, "comment"))
    }

    // ---- 10. provider map ----
    @Test
    fun providerMapShowsDropOffAndDriverMovingOverTheWebSocket() {
        // The provider map shows two markers, drop-off and then driver, and moves the driver
        // marker when the server pushes new coordinates over the WebSocket.
        val activity = Host.loginAs()
        val id = openOrder(activity)
        // Three advances reach the status at which the map button shows.
        repeat(3) { advance(id) }
        assertTrue(nextPoll { Host.view<View>(R.id.mapButton) != null })
        Host.click(R.id.mapButton)
        assertTrue(Host.settle { Host.screen(activity) is ProviderTrackingFragment })
        val map = (Host.screen(activity) as ProviderTrackingFragment)
        assertTrue(Host.settle { map.googleMap?.markers?.size == 2 })
        val (drop, driver) = map.googleMap!!.markers
        val p = Host.server.state.byId("deliveryProviders", Json.num(order(id), "provider_id"))
        assertEquals(listOf("Delivery point", Json.str(p, "first_name") + " " + Json.str(p, "last_name")), listOf(drop.title, driver.title))
        assertEquals(LatLng(33.5121, 36.2551), drop.position)
        assertEquals(LatLng(Json.dbl(p, "latitude"), Json.dbl(p, "longitude")), driver.position)
        // Waits for the app to subscribe before moving, so that the move is pushed to a listener.
        assertTrue(Host.settle { Host.server.ws.providerSubs.isNotEmpty() })
        operator("/operator/foodie/order/move?id=$id&latitude=33.5111&longitude=36.2611")
        // Passes once the driver marker is within 2 m of the new point.
        assertTrue(Host.settle(8000) { SphericalUtil.computeDistanceBetween(driver.position, LatLng(33.5111, 36.2611)) < 2 })
        operator("/operator/foodie/order/status?id=$id&status=COMPLETED")
        // Completing the order closes the map and returns to the order screen.
        assertTrue(nextPoll { Host.screen(activity) is OrderFragment })
    }

    // ---- the rules the jobs rest on ----
    @Test
    fun closedStoresStayShutInTheFilterAndSearch() {
        // A closed store opens neither from the filter list nor from a dish result in search.
        val activity = openRestaurants()
        assertTrue(Host.settle { Host.screen(activity) is FoodieMainFragment })
        Host.click(R.id.filterIV)
        assertTrue(Host.settle { Host.screen(activity) is StoreFilterFragment })
        chip("Healthy")
        assertTrue(Host.settle { rowWith(list(), "Green Leaf Salads")?.let { ownTexts(it) }?.contains("Closed") == true })
        tap("Green Leaf Salads"); Host.settle(800)
        assertTrue(Host.screen(activity) is StoreFilterFragment)
        activity.onBackPressed()
        assertTrue(Host.settle { Host.screen(activity) is FoodieMainFragment })
        Host.click(R.id.searchIV)
        (Host.view<RadioGroup>(R.id.rg)!!.getChildAt(1) as RadioButton).performClick()
        Host.type(R.id.et, "Fattoush")
        // Dish results label a closed store CLOSE.
        assertTrue(Host.settle { rowWith(list(), "Fattoush")?.let { ownTexts(it) }?.contains("CLOSE") == true })
        tap("Fattoush"); Host.settle(800)
        assertTrue(Host.screen(activity) is StoreSearchFragment)
    }

    @Test
    fun cartRefusesAnOrderUnderTheMinimumWithoutAddressOrWithABadPromo() {
        val activity = openRestaurants()
        openStore(activity, "Al Sham Grill")
        tabs()[2].select(); Host.settle(800)
        addMeal(activity, "Ayran")
        Host.click(R.id.cartCard)
        assertTrue(Host.settle { Host.screen(activity) is CartFragment })
        assertEquals("Select address", value(R.id.addressTextInputEditText))
        Host.click(R.id.checkoutButton)
        shows("The minimum order is 15000 SYP")
        Host.click(R.id.button)
        val line = list().getChildAt(0)
        // Three + taps make four of the drink; a subtotal of 16000 means each costs 4000.
        repeat(3) { line.findViewById<View>(R.id.moreTV).performClick(); Host.settle(200) }
        assertEquals("16000", value(R.id.subtotalValueTV))
        Host.click(R.id.checkoutButton)
        shows("Please choose an address")
        Host.click(R.id.button)
        promo("WRONG1")
        shows("This promo code is not valid.")
        Host.click(R.id.button)
        assertEquals("0", value(R.id.promoCodeValueTV))
        // Pick up needs no address and carries no delivery fee.
        val delivery = Host.view<AutoCompleteTextView>(R.id.deliveryAppCompatTextView)!!
        // Chooses the second delivery mode, Pick up, through the dropdown.
        delivery.showDropDown(); Host.settle(300); delivery.listSelection = 1; delivery.performCompletion()
        assertTrue(Host.settle { listOf(value(R.id.deliveryValueTV), value(R.id.totalValueTV)) == listOf("0", "16200") })
        assertNull(Host.view<View>(R.id.addressTextInputEditText))
        Host.click(R.id.checkoutButton)
        shows("Confirm your Pick up order of 16200 SYP?")
        // button2 declines the confirmation, so nothing is ordered.
        Host.click(R.id.button2)
        // The last line's "-" empties the cart and closes it.
        repeat(4) { list().getChildAt(0).findViewById<View>(R.id.minTV).performClick(); Host.settle(300) }
        // Four taps take the line from 4 to 0, which lands back on the store page.
        assertTrue(Host.settle { Host.screen(activity) is StoreFragment })
        // The user placed no order.
        assertTrue(orders.none { Json.num(it, "user_id") == 1 && Json.str(it, "status") == "ORDERED" })
    }

    @Test
    fun cancelIsOfferedOnlyWhileOrderedAndARatingWithoutStarsIsRefused() {
        val activity = Host.loginAs()
        val id = openOrder(activity)
        advance(id)
        assertTrue(nextPoll { selectedSteps(activity) == listOf("Preparing") })
        assertNull(Host.view<View>(R.id.navCancelButton))
        operator("/operator/foodie/order/status?id=$id&status=COMPLETED")
        assertTrue(nextPoll { Host.texts().contains("Rate your order") })
        // No stars: the server refuses, and the app's array request reads the refusal as a failed call.
        Host.click(R.id.submitButton)
        shows("No connection. Please try again.")
        Host.click(R.id.button)
        // The order screen stays open after the refusal.
        assertTrue(Host.screen(activity) is OrderFragment)
        assertFalse(Json.num(order(id), "user_rated") == 1)
        // The order is still unrated, so the next poll asks for a rating again.
        assertTrue(nextPoll { Host.texts().contains("Rate your order") })
    }
}
