/*
 * Shows the user's past rides, orders, custom orders and hotel bookings in one RecyclerView, with
 * radio tabs built from the app's configured history tabs for the current city. Selecting a tab
 * cancels every in-flight request, empties all lists and starts a first-page fetch that carries a
 * number from currentCall. Rides and orders then page further through nextUrl_ride and
 * nextUrl_order when scrolled to the end, guarded by the shared isLoading flag. The adapter holds
 * the same list objects the fragment fills, and its single historyType decides layout, view type
 * and count for every row. While resumed, the fragment applies order pushes and refreshes the
 * current tab; row taps open details or the order screen, and the side button opens a dispute
 * picker whose choice is posted through createDispute.
 */
package com.teldaza.app

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.card.MaterialCardView
import com.google.gson.GsonBuilder
import com.teldaza.app.custom.CustomOrder
import com.teldaza.app.custom.CustomOrderRes
import java.io.IOException
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A null receiver yields an empty string. In Arabic mode each of the nine known ride statuses maps
 * to a fixed Arabic label. In English mode a known status is returned unchanged, so that branch
 * only filters: any value outside the nine listed, including lower-case spellings, also becomes an
 * empty string.
 */
fun String?.getRideStatus(isArabic: Boolean): String {
    if (this == null)
        return ""
    return if (isArabic) {
        when (this) {
            "SCHEDULED" -> "لاحق"
            "ACCEPTED" -> "موافق عليه"
            "SEARCHING" -> "قيد الموافقة"
            "ARRIVED" -> "وصل"
            "PICKEDUP" -> "في الطريق"
            "STARTED" -> "بدء"
            "DROPPED" -> "وصل"
            "COMPLETED" -> "تم"
            "CANCELLED" -> "ملغى"
            else -> ""
        }
    } else {
        when (this) {
            "SCHEDULED" -> this
            "ACCEPTED" -> this
            "SEARCHING" -> this
            "ARRIVED" -> this
            "PICKEDUP" -> this
            "STARTED" -> this
            "DROPPED" -> this
            "COMPLETED" -> this
            "CANCELLED" -> this
            else -> ""
        }
    }
}

/**
 * Same scheme as getRideStatus over thirteen order statuses. Several distinct statuses share one
 * Arabic label, but the English branch returns the raw value, so STORECANCELLED stays
 * STORECANCELLED and is not folded into CANCELLED; callers comparing the English result see the
 * exact server status or an empty string.
 */
fun String?.getOrderStatus(isArabic: Boolean): String {
    if (this == null)
        return ""
    return if (isArabic) {
        when (this) {
            "ORDERED" -> "قيد الموافقة"
            "RECEIVED" -> "قيد الموافقة"
            "PROCESSING" -> "قيد الموافقة"
            "SEARCHING" -> "يتم التحضير"
            "ARRIVED" -> "وصل"
            "PICKEDUP" -> "في الطريق"
            "STARTED" -> "بدء"
            "REACHED" -> "في الطريق"
            "DELIVERED" -> "وصل"
            "COMPLETED" -> "تم"
            "STORECANCELLED" -> "ملغى"
            "PROVIDEREJECTED" -> "ملغى"
            "CANCELLED" -> "ملغى"
            else -> ""
        }
    } else {
        when (this) {
            "ORDERED" -> this
            "RECEIVED" -> this
            "PROCESSING" -> this
            "SEARCHING" -> this
            "ARRIVED" -> this
            "PICKEDUP" -> this
            "STARTED" -> this
            "REACHED" -> this
            "DELIVERED" -> this
            "COMPLETED" -> this
            "STORECANCELLED" -> this
            "PROVIDEREJECTED" -> this
            "CANCELLED" -> this
            else -> ""
        }
    }
}

// The first 8 hex characters of the id hold its creation time in seconds.
fun String.getDateFrom_id(): String {
    // The 8 characters are parsed as base 16 and multiplied by 1000 for milliseconds; a prefix of
    // 00000e10 gives 3600 seconds, so 3600000 ms. The result is formatted in the device's default
    // time zone. An id shorter than 8 characters, or with non-hex characters in that span, throws
    // instead of returning.
    return SimpleDateFormat(
        "yyyy-MM-dd HH:mm",
        Locale.ENGLISH
    ).format(Date(subSequence(0, 8).toString().toLong(16) * 1000))
}

// Decodes an encoded polyline string into a list of coordinates.
fun decodeOverviewPolyLinePoints(encodedString: String?): MutableList<LatLng> {
    // Points are appended in the order they are decoded, so the list follows the encoded path from
    // start to end.
    val poly: MutableList<LatLng> = ArrayList()
    var index = 0
    val len = encodedString?.length ?: 0
    var lat = 0
    var lng = 0
    // Null, empty or whitespace-only input returns an empty list; the trim predicate drops every
    // character at or below a space.
    if (encodedString != null && encodedString.isNotEmpty() && encodedString.trim { it <= ' ' }.isNotEmpty()) {
        while (index < len) {
            var shift = 0
            var result = 0
            // Each value is a run of 5-bit chunks: a character's code minus 63 gives b, its low 5
            // bits go to the next 5-bit offset of result, and b of 0x20 or more means another
            // chunk follows. For example 'A' (65) gives b = 2, which ends the run with result 2.
            while (true) {
                val b: Int = encodedString[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
                if (b < 0x20) break
            }
            // The lowest bit carries the sign: result 2 gives +1, while '@' (64, so b = 1 and
            // result 1) gives (0).inv() = -1.
            val dLat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            // Each decoded value is a delta from the previous point, so lat and lng accumulate
            // across iterations and are never reset.
            lat += dLat
            shift = 0
            result = 0
            // The longitude chunks must follow every latitude; the input has to hold whole pairs
            // because these loops read without checking index against len.
            while (true) {
                val b: Int = encodedString[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
                if (b < 0x20) break
            }
            val dLng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dLng
            // The accumulated integers are in units of 1e-5 degrees, so a lat of 1 becomes
            // 0.00001.
            val latLng = LatLng(
                lat.toDouble() / 1E5,
                lng.toDouble() / 1E5
            )
            poly.add(latLng)
        }
    }
    return poly
}

/**
 * Maps the integer codes 1 to 7 to a label in the chosen language; any other code, including 0 or
 * a negative value, yields an empty string. Unlike the others, the English labels for 6 and 7 are
 * upper case.
 */
fun Int.getCustomOrderStatus(isArabic: Boolean): String {
    return if (isArabic) {
        when (this) {
            1 -> "قيد المعالجة"
            2 -> "في انتظار التأكيد"
            3 -> "البحث عن سائق"
            4 -> "تم تعيين سائق"
            5 -> "على الطريق"
            6 -> "تم"
            7 -> "ملغى"
            else -> ""
        }
    } else {
        when (this) {
            1 -> "Processing"
            2 -> "Waiting You Confirm"
            3 -> "Searching For Driver"
            4 -> "Driver Assigned"
            5 -> "On The Way"
            6 -> "COMPLETED"
            7 -> "CANCELED"
            else -> ""
        }
    }
}


class HistoryFragment : BaseFragment() {



    lateinit var adapter: Adapter
    lateinit var animationView: LottieAnimationView
    /**
     * Incremented before every first-page or next-page request, and the new value is handed to
     * that request's callback, so each request carries a higher number than every earlier one.
     */
    var currentCall : Int = 0
    /**
     * Cached root view; once set, onCreateView returns it without repeating any setup, so the
     * adapter, tabs and listeners are built once per fragment instance and the loaded lists
     * survive view recreation.
     */
    var v: View? = null
    /**
     * Created in onCreateView and used for every history, update and dispute request; the tab
     * switch cancels all of its calls at once, including a dispute request still in flight.
     */
    var client: OkHttpClient? = null
    /**
     * These four lists are the same objects handed to the adapter, so filling or clearing them
     * here changes what the adapter shows once it is notified.
     */
    var rideList: MutableList<HistoryFragment.Ride> = mutableListOf()
    var orderList: MutableList<Order> = mutableListOf()
    var hotelsBookingList: MutableList<HistoryFragment.HotelBooking> = mutableListOf()

    // vvv only used in custom
    var customList: MutableList<CustomOrder> = mutableListOf()

    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar

    lateinit var layoutManager: LinearLayoutManager
    lateinit var rg: RadioGroup

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if (v == null) {
            v = inflater.inflate(R.layout.fragment_history, container, false)
        } else {
            return v
        }

        recyclerView = v?.findViewById(R.id.recyclerView)!!
        progressBar = v?.findViewById(R.id.progressBar)!!;
        animationView= v?.findViewById(R.id.animationView)!!

        layoutManager = LinearLayoutManager(baseActivity)
        recyclerView.layoutManager = layoutManager;
        rg = v!!.findViewById(R.id.rg)

        v!!.setNavTitle(appInfo.strings.historyPageTitle)

        client = OkHttpClient()

        // The click callback gets whether the side button was tapped, the type active when the row
        // was bound, and the row position, which indexes the list of that type.
        adapter = Adapter(HistoryType.Ride, isArabic, rideList, orderList, customList, hotelsBookingList, onClick = { isExtraButton: Boolean, historyType: HistoryType, index: Int ->
            if (isExtraButton)
            {
                when(historyType)
                {
                    HistoryType.Ride -> {
                        // Rides and orders pass their numeric id as text, custom orders their _id
                        // string; hotel rows fall to the else branch and open nothing.
                        showDisputesList(HistoryType.Ride, rideList[index].id.toString())
                    }
                    HistoryType.Order -> {
                        showDisputesList(HistoryType.Order, orderList[index].id.toString())
                    }
                    HistoryType.Custom -> {
                        showDisputesList(HistoryType.Custom, customList[index]._id)
                    }
                    else -> {}

                }
            } else
            {
                when(historyType)
                {
                    HistoryType.Ride -> {
                        // Only completed rides fetch their details; taps on rides in any other
                        // status do nothing.
                        if (rideList[index].status == "COMPLETED")
                        {
                            pGetReq("user/transport/getRideDetails?id=" + rideList[index].id,
                                false,true, RideDetailsCallback(this))
                        }
                    }
                    HistoryType.Order -> {
                        // getOrderStatus(false) returns the raw status for known values and an
                        // empty string otherwise, so only exactly CANCELLED or COMPLETED fetch
                        // order details. Every other status, including STORECANCELLED,
                        // PROVIDEREJECTED and unknown values, opens the order screen instead.
                        val status = orderList[index].status.getOrderStatus(false)
                        if (status == "CANCELLED" || status == "COMPLETED") {
                            pGetReq(
                                "user/orderDetails2?id=" + orderList[index].id,
                                false, true, OrderDetailsCallback( this))
                        } else {

                            // Navigation goes through the fragment two levels up, whose controller
                            // holds the action from the main fragment; if either parent is
                            // missing, nothing happens.
                            parentFragment?.parentFragment?.let { it.findNavController()
                                ?.customNavigate(this, R.id.action_mainFragment_to_orderFragment, bundleOf("order_id" to orderList[index].id)) }
                        }

                    }
                    else -> {}
                }
            }
        })


        // One radio button is added for each configured history tab that lists the current city
        // id; if none match, the group stays empty and no list is ever loaded.
        for (tab in appInfo.historyTabs) {
            if (tab.cities.contains(DefaultUtils.getCityId(baseActivity))) {
                val rb = createRadioButton(tab.getText(baseActivity), tab.name)
                rg.addView(rb)
            }
        }
        // A tab switch first cancels every call on the client, hides both loaders, empties all
        // four lists, forgets both next-page URLs and clears isLoading, so the new tab starts from
        // an empty list and no earlier paging state.
        rg.setOnCheckedChangeListener { group, checkedId ->
            client?.dispatcher?.cancelAll()
            progressBar.visibility = View.GONE
            animationView.visibility = View.GONE
            val rb = group.findViewById<RadioButton>(checkedId)
            rideList.clear()
            orderList.clear()
            customList.clear()
            hotelsBookingList.clear()
            nextUrl_ride = null
            nextUrl_order = null
            // This notify runs while historyType still holds the old tab; every list is already
            // empty, so the view shows nothing until the new fetch fills its list.
            adapter.notifyDataSetChanged()
            isLoading = false
            // The tag must be a String holding one of the four names below; any other string
            // leaves historyType unchanged and starts no request after the lists were cleared, and
            // a missing tag throws on the cast.
            when(rb.tag as String)
            {
                "rides" ->
                {
                    adapter.historyType = HistoryType.Ride
                    getRides()
                }
                "orders" ->
                {
                    adapter.historyType = HistoryType.Order
                    getOrders()
                }
                "custom" ->
                {
                    adapter.historyType = HistoryType.Custom
                    getCustoms()
                }
                "hotel" ->
                {
                    adapter.historyType = HistoryType.Hotel
                    getHotelBookings()
                }
            }
        }
        // The listener is attached above, so checking the first button fires it at once and loads
        // that tab's first page during onCreateView, before the adapter is even attached to the
        // RecyclerView.
        if (rg.childCount > 0)
        {
            val rb = rg.getChildAt(0) as RadioButton
            rb.isChecked = true
        }


        progressBar.indeterminateTintList = ColorStateList.valueOf(appInfo.colors.primary)

        progressBar.visibility = View.GONE

        recyclerView.adapter = adapter

        // Paging is checked on each scroll state change rather than on every scrolled pixel; only
        // the Ride and Order tabs page, while custom orders and hotel bookings load in one
        // request.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val totalItemCount: Int = layoutManager.getItemCount()
                val lastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()

                // isLastItemDisplaying
                if (totalItemCount > 1) {

                    // A list of one or zero items never asks for more. With 20 items the last
                    // index is 19, so a load is attempted once position 19 is visible; the
                    // loadMore methods then decide whether to send it.
                    if (lastVisibleItem >= totalItemCount - 1) {
                        if (adapter.historyType == HistoryType.Ride)
                        {
                            loadMoreRides()
                        } else if (adapter.historyType == HistoryType.Order)
                        {
                            loadMoreOrders()
                        }
                    }
                }
            }
        })

        return v
    }



    /**
     * A null order is ignored. The dialog's completion receives a store id and requests that
     * store's info, which StoreInfoCallback handles.
     */
    fun showOrderInvoice(order: OrderDetails?)
    {
        if (order == null) return
        val dialog = HistoryInvoiceDialog(order, completion = {
            pGetReq("user/storeInfo2?id=$it", false, true, StoreInfoCallback(this))
        })
        dialog.show(baseActivity.supportFragmentManager, "HistoryInvoiceDialog")
    }


    /**
     * Registers a push handler that only reacts to order_update, then refreshes the current tab's
     * first page; the hotel tab is not refreshed here.
     */
    override fun onResume() {
        super.onResume()

        NotificationCenter.defaultCenter()?.addFunctionForNotification(fun(values: Any)
        {
            (values as? Map<*, *>)?.let {

                when (it["action"] as String?) {
                    "ride_update" -> {}
                    "travel_update" -> {}
                    "hotel_update" -> {}
                    "order_update" -> {
                        if (adapter.historyType == HistoryType.Order)
                        {
                            // The push carries order_id as text, so each order id is turned into a
                            // string before comparing; an order not in the loaded pages gives -1
                            // and its fields are left untouched.
                            val index = orderList.indexOfFirst { x -> x.id.toString() == it["order_id"]  }
                            if (index > -1)
                            {
                                (it["status"] as String?)?.let { x -> orderList[index].status = x }
                                (it["payable"] as String?)?.let { x -> orderList[index].payable = x.toDouble() }
                            }
                            // Only the row refresh is posted to the UI thread; the status and
                            // payable fields above are written on whichever thread delivered the
                            // push.
                            baseActivity.runOnUiThread {
                                adapter.notifyItemChanged(index)
                            }
                        }
                    }
                    "custom_update" -> {}
                }
            }
        })

        // Only the tab currently shown is refreshed; the others are reloaded from scratch when
        // their tab is selected.
        when (adapter.historyType) {
            HistoryType.Ride -> checkForRidesUpdate()
            HistoryType.Order -> checkForOrdersUpdate()
            HistoryType.Custom -> checkForCustomUpdate()
            else -> {}
        }

    }


    /**
     * Repeats the getCustoms request without bumping currentCall or showing a loader. A response
     * with an order list replaces customList wholesale, while a failure or a body without order
     * leaves the list as it is.
     */
    private fun checkForCustomUpdate() {
        val request: Request = Request.Builder()
            .url((baseActivity as MainActivity).sm.nd + "/api/houseorder/userorders?user_id=" + DefaultUtils.getUserId(baseActivity))
            .addHeader("id", DefaultUtils.getUserId(baseActivity).toString())
            .addHeader("token", DefaultUtils.getToken(baseActivity) ?: "").build()


        // Nothing is sent when the fragment has no activity or the client has not been created
        // yet.
        activity?.let {
            client?.let {
                it.newCall(request)?.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {

                    }

                    override fun onResponse(call: Call, response: okhttp3.Response) {
                        val body = response?.body;
                        val string = body?.string();

                        // Parsing runs on OkHttp's callback thread; only the list swap and notify
                        // run on the UI thread, and only if the fragment still has an activity.
                        val gson = GsonBuilder().create()
                        val res = gson?.fromJson(string, CustomOrderRes::class.java)

                        activity?.runOnUiThread {
                            if (res?.order != null) {
                                customList.clear()
                                customList.addAll(res.order)
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                })
            }
        }

    }

    /**
     * Fetches the first ride page again and merges it into rideList instead of replacing it, so
     * rides already loaded through loadMoreRides stay in place. A body that fails to parse gives
     * null, an empty merge, and only a notify.
     */
    private fun checkForRidesUpdate() {

        val request: Request = Request.Builder()
            .url((baseActivity as MainActivity).sm.d + "/api/v1/user/allHistoryRide2")
            .addHeader("Authorization", "Bearer " + DefaultUtils.getToken(baseActivity)).build()

        activity?.let {
            client?.let {
                it.newCall(request)?.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {

                    }

                    override fun onResponse(call: Call, response: okhttp3.Response) {

                        val body = response?.body;
                        val string = body?.string();
                        val gson = GsonBuilder().create()
                        val res = try { gson.fromJson(string, RideRes::class.java) } catch (e: Exception) { null }

                        activity?.runOnUiThread {
                            // Walking the page backwards and inserting at 0 keeps the server order
                            // at the top. With rideList [3, 2, 1] and a response [5, 4, 3]: 3 is
                            // replaced in place, 4 is inserted to give [4, 3, 2, 1], then 5 gives
                            // [5, 4, 3, 2, 1].
                            for (history in res?.responseData?.data.orEmpty().reversed()) {
                                val index = rideList.indexOfFirst { it.id == history.id }
                                if (index == -1) {
                                    rideList.add(0, history);
                                } else {
                                    rideList.set(index, history)
                                }
                            }

                            adapter.notifyDataSetChanged()
                        }
                    }
                })
            }
        }
    }

    /**
     * Sends the same first-page request as getOrders, but hands the response to
     * OrdersUpdateCallback with the activity and leaves currentCall unchanged.
     */
    private fun checkForOrdersUpdate() {

        Log.e("History", "orderUpdate")

        val request: Request = Request.Builder()
            .url((baseActivity as MainActivity).sm.d + "/api/v1/user/allHistoryOrder2")
            .addHeader("Authorization", "Bearer " + DefaultUtils.getToken(baseActivity)).build()

        activity?.let { fragmentActivity ->
            client?.let {
                it.newCall(request)?.enqueue(OrdersUpdateCallback(fragmentActivity, this))
            }
        }
    }

    /**
     * Called on every pause, matching the addFunctionForNotification call made in onResume.
     */
    override fun onPause() {
        super.onPause()

        NotificationCenter.defaultCenter()?.removeFunctionForNotification()
    }

    //region * Rides

    var nextUrl_ride: String? = null
    /**
     * Starts the first ride page: bumps currentCall, shows the full-screen animation rather than
     * the bottom progress bar, and sets isLoading so loadMoreRides refuses to start meanwhile. The
     * next-page URL is kept in nextUrl_ride, which a tab switch resets to null.
     */
    private fun getRides() {
        ++currentCall;
        val call = currentCall;
        animationView.visibility = View.VISIBLE;

        isLoading = true

        val request: Request = Request.Builder()
            .url((baseActivity as MainActivity).sm.d + "/api/v1/user/allHistoryRide2")
            .addHeader("Authorization", "Bearer " + DefaultUtils.getToken(baseActivity)).build()

        activity?.let {
            client?.let {
                it.newCall(request)?.enqueue(RidesCallback(call, this))
            }
        }
    }

    /**
     * Shared by every tab: any first-page or next-page request sets it, and both loadMore methods
     * refuse to start while it is true; within this class only the tab switch sets it back to
     * false.
     */
    var isLoading = false
    private fun loadMoreRides() {

        // Needs a next-page URL and no request marked as loading; a null URL, as right after a tab
        // switch, stops paging.
        if (nextUrl_ride != null && !isLoading) {
            isLoading = true

            ++currentCall
            val call = currentCall
            // Next pages show the small progress bar, not the full-screen animation used for the
            // first page.
            progressBar.visibility = View.VISIBLE;
            // The stored URL goes through getNextUrl with the activity instead of being requested
            // as stored.
            val request: Request = Request.Builder()
                .url(nextUrl_ride!!.getNextUrl(baseActivity))
                .addHeader("Authorization", "Bearer " + DefaultUtils.getToken(baseActivity)).build()
            activity?.let {
                client?.let {
                    it.newCall(request)?.enqueue(MoreRidesCallback(call, this))
                }
            }
        }
    }


    //region * Orders

    var nextUrl_order: String? = null

    /**
     * Order counterpart of getRides; the activity is passed to OrdersCallback along with the call
     * number, and nextUrl_order holds the next page.
     */
    private fun getOrders() {
        isLoading = true

        ++currentCall
        val call = currentCall
        animationView.visibility = View.VISIBLE
        val request: Request = Request.Builder()
            .url((baseActivity as MainActivity).sm.d + "/api/v1/user/allHistoryOrder2")
            .addHeader("Authorization", "Bearer " + DefaultUtils.getToken(baseActivity)).build()

        activity?.let { fragmentActivity ->
            client?.let {
                it.newCall(request)?.enqueue(OrdersCallback(call, this, fragmentActivity))
            }
        }
    }

    private fun loadMoreOrders() {
        // Same guard as loadMoreRides, using the order URL but the shared isLoading flag.
        if (nextUrl_order != null && !isLoading) {
            isLoading = true

            ++currentCall
            val call = currentCall
            progressBar.visibility = View.VISIBLE
            val request: Request = Request.Builder()
                .url(nextUrl_order!!.getNextUrl(baseActivity))
                .addHeader("Authorization", "Bearer " + DefaultUtils.getToken(baseActivity)).build()
            activity?.let { fragmentActivity ->
                client?.let {
                    it.newCall(request)?.enqueue(MoreOrdersCallback(call, this, fragmentActivity))
                }
            }
        }
    }
    //endregion

    //region * Customs
    private fun getCustoms() {
        // Custom orders use the sm.nd base with the user id both in the query and in an id header,
        // plus a token header that falls back to an empty string; they come in a single request
        // with no paging.
        isLoading = true

        ++currentCall;
        val call = currentCall;
        animationView.visibility = View.VISIBLE;
        val request: Request = Request.Builder()
            .url((baseActivity as MainActivity).sm.nd + "/api/houseorder/userorders?user_id=" + DefaultUtils.getUserId(baseActivity))
            .addHeader("id", DefaultUtils.getUserId(baseActivity).toString())
            .addHeader("token", DefaultUtils.getToken(baseActivity) ?: "").build()

        activity?.let { fragmentActivity ->
            client?.let {
                it.newCall(request)?.enqueue(CustomsCallback(call, this, fragmentActivity))
            }
        }
    }

    //endregion

    //region * Hotels


    private fun getHotelBookings() {
        // Hotel bookings use the sm.hd base with the user id in the query and sm.ht as the
        // Authorization value; like custom orders they load in one request.
        isLoading = true

        ++currentCall;
        val call = currentCall;
        animationView.visibility = View.VISIBLE;
        val request: Request = Request.Builder()
            .url((baseActivity as MainActivity).sm.hd + "/booking_history?uid=" + DefaultUtils.getUserId(baseActivity))
            .addHeader("Authorization", (baseActivity as MainActivity).sm.ht).build()

        activity?.let { fragmentActivity ->
            client?.let {
                client?.newCall(request)?.enqueue(HotelBookingsCallback(call, this, fragmentActivity))
            }
        }
    }

    //endregion

    private fun showDisputesList(historyType: HistoryType, id : String)
    {
        // Reuses the activity's loading dialog when it has one, otherwise a new dialog that is
        // shown and dismissed only in this method.
        val loadingDialog = baseActivity.loadingDialog ?: LoadingDialog(baseActivity)

        // The type name goes into the URL path, e.g. Order gives /api/dispute/show/order; the when
        // covers every HistoryType, so it needs no else.
        var type = when(historyType)
        {
            HistoryType.Ride -> "ride"
            HistoryType.Order -> "order"
            HistoryType.Custom -> "custom"
            HistoryType.Hotel -> "hotel"
        }

        loadingDialog.show();
        val request: Request = Request.Builder()
            .url((baseActivity as MainActivity).sm.nd + "/api/dispute/show/$type")
            .addHeader("id", DefaultUtils.getUserId(baseActivity).toString())
            .addHeader("token", DefaultUtils.getToken(baseActivity) ?: "").build()

        activity?.let {
            client?.let {

                client?.newCall(request)?.enqueue(object : Callback{
                    override fun onFailure(call: Call, e: IOException)
                    {
                        activity?.runOnUiThread { loadingDialog.dismiss() }
                    }

                    override fun onResponse(call: Call, response: Response) {

                        val body = response?.body;
                        val string = body?.string();


                        // The loading dialog is dismissed before parsing, so it closes even when
                        // the body is empty or not valid JSON.
                        activity?.runOnUiThread { loadingDialog.dismiss() }

                        if (string != null && !string.isEmpty())
                        {
                            try
                            {
                                // Expects a JSON array of objects that each hold id, d_text,
                                // d_text_ar and service; one object missing any of them throws
                                // JSONException, which drops the whole list silently.
                                val jsonResponse = JSONArray(string)
                                val disputes = mutableListOf<DisputesDialog.Dispute>()

                                if (jsonResponse.length() > 0)
                                {
                                    for (i in 0..jsonResponse.length()-1) {
                                        // This id shadows the method's id parameter only inside
                                        // the loop; the callback below still receives the history
                                        // item's id.
                                        val id = jsonResponse.getJSONObject(i).getInt("id")
                                        val text = jsonResponse.getJSONObject(i).getString("d_text")
                                        val text_ar = jsonResponse.getJSONObject(i).getString("d_text_ar")
                                        val service = jsonResponse.getJSONObject(i).getString("service")
                                        disputes.add(DisputesDialog.Dispute(id, text, text_ar, service))
                                    }
                                }

                                // An empty array shows no dialog at all.
                                if (!disputes.isNullOrEmpty())
                                {
                                    activity?.runOnUiThread {
                                        // The chosen reason's id and text reach createDispute
                                        // through DisputeSelectedCallback, along with the history
                                        // item's id.
                                        val dialog = DisputesDialog(isArabic = isArabic, list = disputes, completion = DisputeSelectedCallback(this@HistoryFragment, id))
                                        dialog.show(activity!!.supportFragmentManager, "asd")
                                    }
                                }

                            }
                            catch (ex: JSONException)
                            {

                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Posts the chosen reason as form data and shows the server's message as a toast. serviceId
     * goes out as service_id and id as request_id; a null text is sent as "*", and lang follows
     * isArabic.
     */
    fun createDispute(serviceId: Int, text: String?, id: String)
    {
        val loadingDialog = baseActivity.loadingDialog ?: LoadingDialog(baseActivity)

        loadingDialog.show();

        val formBody = FormBody.Builder()
            .add("user_id", DefaultUtils.getUserId(baseActivity).toString())
            .add("service_id", serviceId.toString())
            .add("request_id", id)
            .add("text", text ?: "*")
            .add("lang", if (isArabic) "ar" else "en").build()


        val request: Request = Request.Builder()
            .url((baseActivity as MainActivity).sm.nd + "/api/dispute/create")
            .post(formBody)
            .addHeader("id", DefaultUtils.getUserId(baseActivity).toString())
            .addHeader("token", DefaultUtils.getToken(baseActivity) ?: "").build()

        activity?.let { fragmentActivity ->
            client?.let {

                client?.newCall(request)?.enqueue(object : Callback{
                    override fun onFailure(call: Call, e: IOException)
                    {
                        activity?.runOnUiThread { loadingDialog.dismiss() }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val body = response.body;
                        val string = body?.string();

                        activity?.runOnUiThread {

                            // The dialog is dismissed on every response; a body that is empty, not
                            // JSON, or without a message string shows no toast.
                            loadingDialog.dismiss()

                            if (string != null && string != "")
                            {
                                try
                                {
                                    val jsonResponse = JSONObject(string)
                                    val message = jsonResponse.getString("message")
                                    // Uses the application context of the activity captured as
                                    // fragmentActivity when the request was made.
                                    Toast.makeText(fragmentActivity.applicationContext, message, Toast.LENGTH_LONG).show()
                                }
                                catch (ex: JSONException)
                                {

                                }

                            }
                        }
                    }
                })
            }
        }
    }




    //endregion


    data class HotelBooking(
        val id: Int,
        val forename: String,
        val surname: String,
        val country: String,
        val nationality: String,
        val email: String,
        val phone: String,
        val dateFrom: String,
        val dateUntil: String,
        val creationDate: String,
        val bookingID: String,
        val status: Int,
        val timePeriod: Int,
        val room: Int,
        val total: Double,
        val specialRequest: String,
        val rmno: Int,
        val hotel: String,
        val hotel_ar: String,
        val hotel_img: String,
        val roomTp: String,
        val appUserID: Int,
        val appUserName: String,
        val appUserPhone: String,
    ) : Serializable {
        /**
         * Builds a booking from a JSON object through the get*Value helpers, reading the server's
         * snake_case keys, e.g. date_from into dateFrom and room_tp into roomTp.
         */
        constructor(j: JSONObject) : this(
            id = j.getIntValue("id"),
            forename = j.getStringValue("forename"),
            surname = j.getStringValue("surname"),
            country = j.getStringValue("country"),
            nationality = j.getStringValue("nationality"),
            email = j.getStringValue("email"),
            phone = j.getStringValue("phone"),
            dateFrom = j.getStringValue("date_from"),
            dateUntil = j.getStringValue("date_until"),
            creationDate = j.getStringValue("creation_date"),
            bookingID = j.getStringValue("booking_id"),
            status = j.getIntValue("status"),
            timePeriod = j.getIntValue("timePeriod"),
            room = j.getIntValue("room"),
            total = j.getDoubleValue("total"),
            specialRequest = j.getStringValue("special_request"),
            rmno = j.getIntValue("rmno"),
            hotel = j.getStringValue("hotel"),
            hotel_ar = j.getStringValue("hotel_ar"),
            hotel_img = j.getStringValue("hotel_img"),
            roomTp = j.getStringValue("room_tp"),
            appUserID = j.getIntValue("app_user_id"),
            appUserName = j.getStringValue("app_user_name"),
            appUserPhone = j.getStringValue("app_user_phone")
        )

        /**
         * Codes 1 to 6 map to a label; 1 and 6 share an Arabic label, as do 4 and 5, while the
         * English labels keep them apart. Any other code gives an empty string.
         */
        fun getStatus(isArabic: Boolean): String {
            return when (status) {
                1 -> {
                    if (isArabic) "مستلم" else "pending"
                }
                2 -> {
                    if (isArabic) "قيد المعالجة" else "in progress"
                }
                3 -> {
                    if (isArabic) "منتهي" else "done"
                }
                4 -> {
                    if (isArabic) "ملغى" else "canceled"
                }
                5 -> {
                    if (isArabic) "ملغى" else "ignored"
                }
                6 -> {
                    if (isArabic) "مستلم" else "received"
                }
                else -> ""
            }
        }
    }

    /**
     * Shows one HistoryType at a time: historyType decides the layout, the view type and which
     * list getItemCount reads, and the fragment changes it only after emptying every list. The
     * lists are only read here.
     */
    class Adapter(
        var historyType: HistoryType,
        var isArabic: Boolean,
        var rideList: List<HistoryFragment.Ride>,
        var orderList: List<Order>,
        var customList: List<CustomOrder>,
        var hotelsBookingList: List<HistoryFragment.HotelBooking>,
        val onClick : ((isExtraButton: Boolean, historyType: HistoryType, index: Int) -> Unit)): RecyclerView.Adapter<Adapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {

            // The viewType argument is not used; the layout follows historyType, which matches
            // getItemViewType for every position.
            return when (historyType) {
                HistoryType.Ride -> {
                    VH_Ride(LayoutInflater.from(parent.context).inflate(R.layout.cell_history_ride, parent, false))
                }
                HistoryType.Order -> {
                    VH_Order(LayoutInflater.from(parent.context).inflate(R.layout.cell_history_order, parent, false))
                }
                HistoryType.Custom -> {
                    VH_custom(LayoutInflater.from(parent.context).inflate(R.layout.cell_history_custom, parent, false))
                }
                HistoryType.Hotel -> {
                    VH_Hotel(LayoutInflater.from(parent.context).inflate(R.layout.cell_history_hotel, parent, false))
                }
            }
        }

        /**
         * Every position gets the same view type, and each HistoryType has its own number.
         * RecyclerView reuses a holder only for a matching view type, so a holder made for the old
         * tab is not bound under the new one, which keeps the casts in onBindViewHolder from
         * failing.
         */
        override fun getItemViewType(position: Int): Int {
            return when (historyType) {
                HistoryType.Ride -> {
                    0
                }
                HistoryType.Order -> {
                    1
                }
                HistoryType.Custom -> {
                    2
                }
                HistoryType.Hotel -> {
                    3
                }
            }
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Position 0 is passed only because the view type does not depend on position.
            when (getItemViewType(0)) {
                0 -> {
                    val rideHolder = holder as VH_Ride
                    // Skips a position past the end of the list, e.g. a bind that arrives after
                    // the lists were cleared.
                    if (position >= rideList.size) return;
                    val r = rideList[position]
                    if (r.provider != null)
                    {
                        rideHolder.providerNameTV.text = r.provider.first_name
                        holder.itemView.context.showImage(r.provider.picture, rideHolder.iv)
                    }
                    else
                    {
                        rideHolder.providerNameTV.text = ""
                        rideHolder.iv.setImageResource(R.mipmap.ic_launcher)
                    }
                    // Tints and text colors come from the hosting MainActivity's app colors, so
                    // this adapter needs a MainActivity context.
                    rideHolder.ratingIV.imageTintList =
                        ColorStateList.valueOf((rideHolder.itemView.context as MainActivity).appInfo.colors.primary)
                    rideHolder.dateTV.text = r.created_at.getAbbreviatedFromDateTime("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
                    rideHolder.address_sTV.text = r.s_address
                    rideHolder.address_dTV.text = r.d_address
                    if(r.rating!= null){
                        rideHolder.ratingLL.visibility = View.VISIBLE
                        // The rating is cut to a whole number, so 4.8 shows as 4; a rating of 0.0
                        // is still shown for rides.
                        rideHolder.ratingTV.text = "${r.rating.toInt()}"
                    }else{
                        rideHolder.ratingLL.visibility = View.GONE
                    }
                    rideHolder.priceTV.setTextColor((rideHolder.itemView.context as MainActivity).appInfo.colors.primary)
                    // A missing or zero price shows nothing; otherwise the value is truncated, so
                    // 12.9 shows 12.
                    if (r.payable == null || r.payable == 0.0)
                    {
                        rideHolder.priceTV.text = ""
                    }
                    else
                    {
                        rideHolder.priceTV.text = r.payable.toInt().toString()
                    }
                    rideHolder.statusTV.text = r.status.getRideStatus(isArabic)
                    // The side frame triggers the extra-button path that opens disputes, the rest
                    // of the row the details path.
                    rideHolder.sideFrame.setOnClickListener { onClick.invoke(true, historyType, position) }
                    rideHolder.itemView.setOnClickListener { onClick.invoke(false, historyType, position) }

                    rideHolder.sideIv.imageTintList =
                        ColorStateList.valueOf((rideHolder.itemView.context as MainActivity).appInfo.colors.primary)
                    rideHolder.ratingTV.compoundDrawables.forEach {
                        if (it != null)
                            it.setTint((rideHolder.itemView.context as MainActivity).appInfo.colors.primary)
                    }

                    // The card border is removed in dark mode; otherwise the layout's stroke is
                    // left as it is.
                    if (rideHolder.itemView.context.isDarkMode())
                    {
                        rideHolder.mainCard.strokeWidth = 0
                    }

                }
                1 -> {
                    val orderHolder = holder as VH_Order
                    if (position >= orderList.size) return;
                    val o = orderList[position]
                    orderHolder.providerNameTV.text = if (isArabic) o.store_name_ar else o.store_name
                    holder.itemView.context.showImage(o.picture, orderHolder.iv)
                    orderHolder.dateTV.text = o.created_at.getAbbreviatedFromDateTime("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
                    orderHolder.statusTV.text = o.status.getOrderStatus(isArabic)
                    orderHolder.priceTV.text = o.payable.toInt().toString()
                    // Unlike rides, an order rating of 0.0 is hidden as well.
                    if(o.rating!= null && o.rating!=0.0){
                        orderHolder.ratingLL.visibility = View.VISIBLE
                        orderHolder.ratingTV.text = "${o.rating!!.toInt()}"
                    }else{
                        orderHolder.ratingLL.visibility = View.GONE
                    }
                    // For orders the side image itself is the dispute button, not a frame around
                    // it.
                    orderHolder.sideIv.setOnClickListener { onClick.invoke(true, historyType, position) }
                    orderHolder.priceTV.setTextColor((orderHolder.itemView.context as MainActivity).appInfo.colors.primary)
                    orderHolder.sideIv.imageTintList = ColorStateList.valueOf((orderHolder.itemView.context as MainActivity).appInfo.colors.primary)
                    orderHolder.ratingIV.imageTintList = ColorStateList.valueOf((orderHolder.itemView.context as MainActivity).appInfo.colors.primary)
                    orderHolder.itemView.setOnClickListener { onClick.invoke(false, historyType, position) }

                    if (orderHolder.itemView.context.isDarkMode())
                    {
                        orderHolder.mainCard.strokeWidth = 0
                    }

                }
                2 -> {
                    val customHolder = holder as VH_custom
                    if (position >= customList.size) return;

                    val o = customList[position]
                    // The date shown is derived from the first 8 characters of _id through
                    // getDateFrom_id.
                    customHolder.dateTV.text = o._id.getDateFrom_id()
                    customHolder.statusTV.text = o.status.getCustomOrderStatus(isArabic)
                    customHolder.address_dTV.text = o.address.street
                    // A missing total shows 0, and any fraction is dropped.
                    customHolder.priceTV.text = (o.order_total ?: 0.0).toInt().toString()
                    customHolder.priceTV.setTextColor((customHolder.itemView.context as MainActivity).appInfo.colors.primary)
                    // Custom rows only get the side click; the row body has no click listener.
                    customHolder.sideFrame.setOnClickListener { onClick.invoke(true, historyType, position) }
                    customHolder.sideIv.imageTintList = ColorStateList.valueOf((customHolder.itemView.context as MainActivity).appInfo.colors.primary)

                    if (customHolder.itemView.context.isDarkMode())
                    {
                        customHolder.mainCard.strokeWidth = 0
                    }
                }
                3 -> {
                    val hotelHolder = holder as VH_Hotel
                    if (position >= hotelsBookingList.size) return;

                    val o = hotelsBookingList[position]
                    hotelHolder.providerNameTV.text = if (isArabic) o.hotel_ar else o.hotel
                    // The image path is the /media/ prefix plus hotel_img, passed to showHImage
                    // rather than showImage.
                    holder.itemView.context.showHImage("/media/" + o.hotel_img, hotelHolder.iv)
                    hotelHolder.dateTV.text = o.dateFrom
                    hotelHolder.statusTV.text = o.getStatus(isArabic)
                    hotelHolder.priceTV.text = o.total.toInt().toString()
                    // Both hotel click paths reach the fragment's handler, which has no Hotel case
                    // in either branch.
                    hotelHolder.sideIv.setOnClickListener { onClick.invoke(true, historyType, position) }
                    hotelHolder.priceTV.setTextColor((hotelHolder.itemView.context as MainActivity).appInfo.colors.primary)
                    hotelHolder.sideIv.imageTintList = ColorStateList.valueOf((hotelHolder.itemView.context as MainActivity).appInfo.colors.primary)
                    hotelHolder.itemView.setOnClickListener { onClick.invoke(false, historyType, position) }

                    if (hotelHolder.itemView.context.isDarkMode())
                    {
                        hotelHolder.mainCard.strokeWidth = 0
                    }
                }
            }
        }

        /**
         * Counts only the list of the current type, so the other lists never affect what is shown.
         */
        override fun getItemCount(): Int {
            return when (historyType) {
                HistoryType.Ride -> {
                    rideList.size;
                }
                HistoryType.Order -> {
                    orderList.size;
                }
                HistoryType.Custom -> {
                    customList.size;
                }
                HistoryType.Hotel -> {
                    hotelsBookingList.size;
                }
            }
        }

        /**
         * Empty common base so onCreateViewHolder can return any of the four holder types.
         */
        open class VH(itemView: View): RecyclerView.ViewHolder(itemView)
        {

        }

        /**
         * Each view is looked up once when the holder is made; the cell layout must define every
         * id, or creating the holder fails.
         */
        class VH_Ride(itemView: View): VH(itemView)
        {
            val iv: ImageView = itemView.findViewById(R.id.iv)
            val ratingTV : TextView = itemView.findViewById(R.id.ratingTV)
            val ratingLL : LinearLayout = itemView.findViewById(R.id.ratingLL)
            val ratingIV : ImageView = itemView.findViewById(R.id.ratingIV)
            val providerNameTV: TextView = itemView.findViewById(R.id.providerNameTV)
            val priceTV: TextView = itemView.findViewById(R.id.priceTV)
            val statusTV: TextView = itemView.findViewById(R.id.statusTV)
            val address_sTV: TextView = itemView.findViewById(R.id.address_sTV)
            val address_dTV: TextView = itemView.findViewById(R.id.address_dTV)
            val dateTV: TextView = itemView.findViewById(R.id.dateTV)
            val sideFrame: ConstraintLayout = itemView.findViewById(R.id.sideFrame)
            val sideIv: ImageView = itemView.findViewById(R.id.sideIv)

            val mainCard: MaterialCardView = itemView.findViewById(R.id.mainCard)
        }

        class VH_Order(itemView: View): VH(itemView)
        {
            val iv: ImageView = itemView.findViewById(R.id.iv)
            val ratingTV : TextView = itemView.findViewById(R.id.ratingTV)
            val providerNameTV: TextView = itemView.findViewById(R.id.providerNameTV)
            val priceTV: TextView = itemView.findViewById(R.id.priceTV)
            val statusTV: TextView = itemView.findViewById(R.id.statusTV)
            val dateTV: TextView = itemView.findViewById(R.id.dateTV)
            val sideIv: ImageView = itemView.findViewById(R.id.sideIv)
            val ratingLL : LinearLayout = itemView.findViewById(R.id.ratingLL)
            val ratingIV : ImageView = itemView.findViewById(R.id.ratingIV)

            val mainCard: MaterialCardView = itemView.findViewById(R.id.mainCard)
        }

        class VH_custom(itemView: View): VH(itemView)
        {
            val priceTV: TextView = itemView.findViewById(R.id.priceTV)
            val statusTV: TextView = itemView.findViewById(R.id.statusTV)
            val address_dTV: TextView = itemView.findViewById(R.id.address_dTV)
            val dateTV: TextView = itemView.findViewById(R.id.dateTV)
            val sideFrame: ConstraintLayout = itemView.findViewById(R.id.sideFrame)
            val sideIv: ImageView = itemView.findViewById(R.id.sideIv)

            val mainCard: MaterialCardView = itemView.findViewById(R.id.mainCard)
        }

        class VH_Hotel(itemView: View): VH(itemView)
        {
            val iv: ImageView = itemView.findViewById(R.id.iv)
            val providerNameTV: TextView = itemView.findViewById(R.id.providerNameTV)
            val priceTV: TextView = itemView.findViewById(R.id.priceTV)
            val statusTV: TextView = itemView.findViewById(R.id.statusTV)
            val dateTV: TextView = itemView.findViewById(R.id.dateTV)
            val sideIv: ImageView = itemView.findViewById(R.id.sideIv)

            val mainCard: MaterialCardView = itemView.findViewById(R.id.mainCard)
        }
    }

    /**
     * Gson model of the ride history response; next_page_url is where the next page URL comes
     * from.
     */
    data class RideRes(val responseData: HistoryFragment.RideRes.ResponseData)
    {
        /**
         * Because next_page_url has no default, Gson builds this class without its constructor, so
         * the listOf() default may not apply and data can be null, which is why callers read it
         * with orEmpty().
         */
        data class ResponseData(val data: List<Ride> = listOf(),
                                val next_page_url: String?)
    }

    /**
     * status is a var so an entry can be changed in place; the other fields only change when the
     * whole entry is replaced.
     */
    data class Ride(
        val id: Int,
        val created_at: String,
        var status: String,
        val d_address: String,
        val s_address: String,
        val provider: Provider?,
        val payable: Double?,
        val rating: Double?
    )
    {
        data class Provider(
            val id: Int,
            val picture: String,
            val first_name: String,
            val last_name: String
        )
    }

    /**
     * Same shape as RideRes, but the payload sits under data rather than responseData.
     */
    data class OrderRes(val data: HistoryFragment.OrderRes.Data)
    {
        data class Data(val data: List<Order> = listOf(),
                        val next_page_url: String?)
    }



    /**
     * Each value selects a row layout, a view type number from 0 to 3, a list and a dispute URL
     * segment.
     */
    enum class HistoryType
    {
        Ride,
        Order,
        Custom,
        Hotel
    }

}
