/*
 * Tracks one taxi ride on a map until it is cancelled, paid or rated. Each resume starts a
 * repeating poll of the ride details, and every response is parsed with Gson into Req and passed
 * to makeUpdate. makeUpdate switches the search, driver, invoice and rating panels and the s, d
 * and driver markers according to the status. While the fragment is started, a WebSocket streams
 * driver positions, and positions for this ride's driver slide the driver marker. Markers and the
 * route need googleMap, which stays null until the map callback fires, so earlier updates leave
 * the map unchanged.
 */
package com.teldaza.app.taxi

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.GsonBuilder
import com.google.maps.android.SphericalUtil
import com.teldaza.app.BaseFragment
import com.teldaza.app.DefaultUtils
import com.teldaza.app.MainActivity
import com.teldaza.app.R
import com.teldaza.app.foodie.LatLngInterpolator
import com.teldaza.app.getDefaultLocation
import com.teldaza.app.getIntValue
import com.teldaza.app.getStringValue
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showImage
import java.net.URI
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject

/**
 * Views are looked up once in onCreateView and kept in lateinit fields, so any method that touches
 * them has to run after the first onCreateView.
 */
class TaxiOrderFragment : BaseFragment() {
    /**
     * Ride id from the "reqID" argument. It keys the details poll, the cancel request and the
     * rating request, and it stays 0 when the argument is absent because Bundle.getInt defaults to
     * 0.
     */
    private var reqID: Int = 0
    lateinit var statusCard: MaterialCardView
    lateinit var statusTV :TextView


    lateinit var searchView: RelativeLayout
    lateinit var searchViewTitleTV: TextView
    lateinit var searchViewAnimationView: LottieAnimationView


    lateinit var cancelButton: MaterialButton


    lateinit var providerView: RelativeLayout
    lateinit var providerIV: ImageView
    lateinit var providerNameTV: TextView
    lateinit var providerPhoneIV: ImageView


    lateinit var invoiceView: RelativeLayout
    lateinit var invoiceViewTitleTV: TextView

    lateinit var reqNumRL: RelativeLayout
    lateinit var reqNumTV: TextView
    lateinit var reqNumValueTV: TextView

    lateinit var distanceRL: RelativeLayout
    lateinit var distanceTV: TextView
    lateinit var distanceValueTV: TextView

    lateinit var timeRL: RelativeLayout
    lateinit var timeTV: TextView
    lateinit var timeValueTV: TextView

    lateinit var subtotalRL: RelativeLayout
    lateinit var subtotalTV: TextView
    lateinit var subtotalValueTV: TextView

    lateinit var discountRL: RelativeLayout
    lateinit var discountTV: TextView
    lateinit var discountValueTV: TextView

    lateinit var taxRL: RelativeLayout
    lateinit var taxTV: TextView
    lateinit var taxValueTV: TextView

    lateinit var totalCard: MaterialCardView
    lateinit var totalTV: TextView





    lateinit var ratingView: RelativeLayout

    lateinit var ratingViewTitleTV: TextView

    lateinit var providerRatingIV: ImageView
    lateinit var providerNameRatingTV: TextView

    lateinit var ratingBar: RatingBar

    lateinit var noteTextInputLayout: TextInputLayout

    lateinit var notesET: TextInputEditText

    lateinit var submitRatingButton: MaterialButton


    /**
     * Cached root view. When it is already set, onCreateView returns it unchanged, so lookup,
     * styling and listeners run only for the first inflation of this fragment instance.
     */
    var v: View? = null
    /**
     * Set by the map callback. Marker, camera and polyline code reach it through ?., so nothing is
     * drawn while it is null.
     */
    var  googleMap: GoogleMap? = null


    /**
     * The s, d and driver markers persist across polls, so later polls move or retitle them
     * instead of adding duplicates. Null means the marker is not on the map yet or has been
     * removed.
     */
    private var dMarker: Marker? = null
    private var sMarker: Marker?= null
    private var providerMarker: Marker? = null




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance is what puts this key, under the same name.
        arguments?.let {
            reqID = it.getInt("reqID")
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflation, lookup, theming and listener wiring happen only when no cached view exists.
        if (v == null ){
            v = inflater.inflate(R.layout.fragment_taxi_order, container, false)
            v?.apply {

                statusCard = findViewById(R.id.statusCard)
                statusTV = findViewById(R.id.statusTV)
                searchView = findViewById(R.id.searchView)
                searchViewTitleTV = findViewById(R.id.searchViewTitleTV)
                searchViewAnimationView = findViewById(R.id.searchViewAnimationView)
                cancelButton = findViewById(R.id.cancelButton)
                providerIV = findViewById(R.id.providerIV)
                providerNameTV = findViewById(R.id.providerNameTV)
                providerPhoneIV = findViewById(R.id.providerPhoneIV)
                providerView = findViewById(R.id.providerView)

                invoiceView = findViewById(R.id.invoiceView)
                invoiceViewTitleTV = findViewById(R.id.invoiceViewTitleTV)
                reqNumRL = findViewById(R.id.reqNumRL)
                reqNumTV = findViewById(R.id.reqNumTV)
                reqNumValueTV = findViewById(R.id.reqNumValueTV)
                distanceRL = findViewById(R.id.distanceRL)
                distanceTV = findViewById(R.id.distanceTV)
                distanceValueTV = findViewById(R.id.distanceValueTV)

                timeRL = findViewById(R.id.timeRL)
                timeTV = findViewById(R.id.timeTV)
                timeValueTV = findViewById(R.id.timeValueTV)

                subtotalRL = findViewById(R.id.subtotalRL)
                subtotalTV = findViewById(R.id.subtotalTV)
                subtotalValueTV = findViewById(R.id.subtotalValueTV)

                discountRL = findViewById(R.id.discountRL)
                discountTV = findViewById(R.id.discountTV)
                discountValueTV = findViewById(R.id.discountValueTV)

                taxRL = findViewById(R.id.taxRL)
                taxTV = findViewById(R.id.taxTV)
                taxValueTV = findViewById(R.id.taxValueTV)
                totalTV = findViewById(R.id.totalTV)
                totalCard = findViewById(R.id.totalCard)

                ratingView = findViewById(R.id.ratingView)
                ratingViewTitleTV = findViewById(R.id.ratingViewTitleTV)
                providerRatingIV = findViewById(R.id.providerRatingIV)
                providerNameRatingTV = findViewById(R.id.providerNameRatingTV)
                ratingBar = findViewById(R.id.ratingBar)
                noteTextInputLayout = findViewById(R.id.noteTextInputLayout)
                notesET = findViewById(R.id.notesET)
                submitRatingButton = findViewById(R.id.submitRatingButton)

                // The back arrow delegates to the activity's back press, the same call used to
                // leave the screen elsewhere.
                setupBackIV {baseActivity.onBackPressed() }
                setNavTitle(appInfo.strings.getWord("taxiOrderTitle"))
            }

            // The search, invoice and rating panels start hidden until the first poll's makeUpdate
            // decides what to show. The driver panel and status card are hidden only inside
            // makeUpdate.
            invoiceView.visibility = View.GONE
            searchView.visibility = View.GONE
            ratingView.visibility = View.GONE

            ratingViewTitleTV.setTextColor(appInfo.colors.textOnPrimary)
            ratingViewTitleTV.setBackgroundColor(appInfo.colors.primary)

            // mutate() gives this RatingBar its own drawable state, so the tint does not reach
            // other views that share the same drawable.
            ratingBar.progressDrawable.mutate().setTint(appInfo.colors.primary)

            noteTextInputLayout.hint = ""
            ratingViewTitleTV.text = ""
            submitRatingButton.text = ""

            statusCard.setCardBackgroundColor(appInfo.colors.primary)
            statusTV.setTextColor(appInfo.colors.textOnPrimary)

            submitRatingButton.setTextColor(appInfo.colors.textOnPrimary)
            submitRatingButton.setBackgroundColor(appInfo.colors.primary)

            invoiceViewTitleTV.setTextColor(appInfo.colors.textOnPrimary)
            invoiceViewTitleTV.setBackgroundColor(appInfo.colors.primary)

            totalCard.setCardBackgroundColor(appInfo.colors.primary)
            totalTV.setTextColor(appInfo.colors.textOnPrimary)

            searchViewTitleTV.setTextColor(appInfo.colors.textOnPrimary)
            searchViewTitleTV.setBackgroundColor(appInfo.colors.primary)

            providerPhoneIV.imageTintList = ColorStateList.valueOf(appInfo.colors.primary)
            cancelButton.setTextColor(appInfo.colors.textOnPrimary)
            cancelButton.setBackgroundColor(appInfo.colors.primary)


            // Every label is read from appInfo.strings by key, so the texts follow the app's
            // configured language.
            invoiceViewTitleTV.text = appInfo.strings.getWord("taxiInvoiceTitle")
            reqNumTV.text = appInfo.strings.getWord("taxiInvoiceNumber")
            distanceTV.text = appInfo.strings.getWord("taxiInvoiceDistance")
            timeTV.text = appInfo.strings.getWord("taxiInvoiceTime")
            subtotalTV.text = appInfo.strings.getWord("taxiInvoiceSubtotal")
            taxTV.text = appInfo.strings.getWord("taxiInvoiceTax")
            discountTV.text = appInfo.strings.getWord("taxiInvoiceDiscount")
            searchViewTitleTV.text = appInfo.strings.getWord("taxiSearchTitle")
            cancelButton.text = appInfo.strings.getWord("taxiCancel")
            noteTextInputLayout.hint = appInfo.strings.getWord("taxiRatingHint")
            ratingViewTitleTV.text = appInfo.strings.getWord("taxiRatingTitle")
            submitRatingButton.text = appInfo.strings.getWord("taxiRatingButton")



            cancelButton.setOnClickListener {
                // cancel reasons are loaded once, then reused for the dialog
                if (reasonList == null)
                    // The query carries the current language from DefaultUtils. If the request
                    // fails, reasonList stays null and the error goes to ReasonsLoadedHandler, so
                    // the next tap asks the server again.
                    pGetReq("user/reasons?type=TRANSPORT&lang=" + DefaultUtils.getLang(baseActivity), true, true) { res ->
                        if (res.err == null && res.res != null) {
                            val responseObject = JSONObject(res.res.toString())
                            // getJSONArray requires "reasons" to hold an array. Each element
                            // becomes a Reason through its JSON constructor, and list order is
                            // kept.
                            val reasons = responseObject.getJSONArray("reasons")

                            val reasonsList = ArrayList<Reason>()
                            for (i in 0 until reasons.length()) {
                                val reason = reasons[i] as JSONObject
                                reasonsList.add(Reason(reason))
                            }

                            // Cached as a read-only list before showCancelDialog runs, because
                            // that method dereferences reasonList with !!.
                            reasonList = reasonsList.toList()
                            showCancelDialog()
                        } else
                            ReasonsLoadedHandler(this@TaxiOrderFragment)(res)
                    }
                else
                    showCancelDialog()

            }

            // Rates this ride. The stars are truncated to an int, so 3.5 from a half-step bar is
            // sent as 3, and the note is sent as its current text. The result goes to
            // BackOnSuccessHandler.
            submitRatingButton.setOnClickListener{
                val params = HashMap<String, Any>()
                params["id"] = reqID
                params["rating"] = ratingBar.rating.toInt()
                params["comment"] = "${notesET.text}"
                params["admin_service"] = "TRANSPORT"
                pPostReq("user/transport/rate", params, true, true, BackOnSuccessHandler(this@TaxiOrderFragment))
            }

        }

        return v
    }


    companion object {
        @JvmStatic
        fun newInstance(reqID: Int) =
            TaxiOrderFragment().apply {
                arguments = Bundle().apply {
                    putInt("reqID", reqID)

                }
            }
    }


    /**
     * Keeps only the first GoogleMap it receives. It centres that map on the default location for
     * the city name from DefaultUtils at the "zoomOnStart" zoom, and applies the dark style
     * resource in dark mode. Location permission is requested on every call, including repeat
     * ones.
     */
    private val callback = OnMapReadyCallback { googleMap ->
        if (this.googleMap == null) {
            this.googleMap = googleMap
            val cName = DefaultUtils.getCityName(baseActivity)
            if (cName != null) {
                val loc = getDefaultLocation(cName)
                if (loc != null) {
                    val update = CameraUpdateFactory.newLatLngZoom(
                        loc,
                        appInfo.values.getDouble("zoomOnStart").toFloat()
                    )
                    if (update != null)
                        googleMap.moveCamera(update)
                }
            }
            if ((baseActivity as MainActivity).appInfo.isDarkMode) {
                googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        baseActivity, R.raw.map_dark_style))
            }
        }
        requestLocationPermission()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If no map fragment has id R.id.map, the callback never runs and googleMap stays null.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(callback)
    }



    /**
     * Ride details from getRideDetails. Gson's default builder matches JSON keys to these field
     * names as written, which is why they are snake_case. makeUpdate branches on status, a paid
     * value other than 1 shows the invoice, and a user_rated value of 0 asks for a rating.
     */
    data class Req (
        val id: Int = 0,
        val d_address: String = "",
        val d_latitude: Double = 0.0,
        val d_longitude: Double = 0.0,
        val s_address: String = "",
        val s_latitude: Double = 0.0,
        val s_longitude: Double = 0.0,
        val provider: Provider? = Provider(),
        val provider_id: Int? = 0,
        val status: String = "",
        val paid: Int?,
        val booking_id: String = "",
        val distance: Double?,
        val travel_time: String?,
        val payment: Payment?,
        val user_rated: Int
    ) {
        /**
         * latitude and longitude are nullable, and makeUpdate builds a driver position only when
         * both are present.
         */
        data class Provider(
            val first_name: String = "",
            val id: Int = 0,
            val last_name: String? = "",
            val latitude: Double? = 0.0,
            val longitude: Double? = 0.0,
            val mobile: String? = "",
            val picture: String? = ""
        )
        /**
         * Amounts shown in the invoice after truncation to whole numbers.
         */
        data class Payment(
            val discount: Double?,
            val tax: Double?,
            val total: Double?,
            val payable: Double?

        )
    }


    /**
     * Latest parsed ride, replaced as a whole on each successful poll. The socket's onMessage also
     * reads it to match incoming positions by provider id.
     */
    var req : Req? = null

    // The cancelled alert is shown on the first poll that reports CANCELLED only; its action
    // closes the screen.
    private var cancelAlertShown = false
    private fun showCancelledOnce() {
        if (cancelAlertShown) return
        cancelAlertShown = true
        showErrorAlert(appInfo.strings.getWord("orderCanceled")) { baseActivity.onBackPressed() }
    }


    /**
     * A fresh handler is created in every onResume, and its pending callbacks are removed in
     * onPause, so polling runs only while the fragment is resumed.
     */
    var handler: Handler? = null
    override fun onResume() {
        super.onResume()
        // The handler must exist before getData, because getData posts its own next run on it.
        handler = Handler(Looper.getMainLooper())
        getData()
    }

    override fun onPause() {
        super.onPause()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Sends the details request and at once schedules the next call, without waiting for the
     * response. The interval therefore stays fixed: with providerTrackingTimer at 5000,
     * postDelayed runs a request about every 5 s while the fragment is resumed.
     */
    fun getData(){
        // The third argument is true only until the first response has filled req. Any error or
        // empty result closes the screen through a back press.
        pGetReq("user/transport/getRideDetails?id=" + reqID, false, req == null) {
            res ->
            if (res.err == null && res.res != null) {
                // The whole response is parsed into Req. The status passed to makeUpdate is the
                // same req.status.
                req = GsonBuilder().create().fromJson(res.res.toString(), Req::class.java)
                req?.let { makeUpdate(it.status) }
            } else
                 baseActivity.onBackPressed()
        }

        // poll the ride details again after the tracking interval
        handler?.postDelayed({getData()}, appInfo.values.getDouble("providerTrackingTimer").toLong())
    }

    /**
     * Each call first hides the four panels, then shows only what the current status needs, so a
     * status change never leaves the previous panel on screen. The rating view is not part of this
     * reset. SEARCHING is checked first, then a cancel with no driver, then the driver-specific
     * statuses.
     */
    private fun makeUpdate(status: String) {
        req?.let { req->


            searchView.visibility = View.GONE
            providerView.visibility = View.GONE
            invoiceView.visibility = View.GONE
            statusCard.visibility = View.GONE

            if (req.status == "SEARCHING") {
                searchView.visibility = View.VISIBLE

            } else if (req.provider == null && status == "CANCELLED") {
                // Cancelled before a driver took the ride: the same alert as the CANCELLED case below.
                showCancelledOnce()
            } else if (req.provider != null) {

                val provider = req.provider
                // Null until the driver has reported a position.
                val pLatLng = if (provider.latitude != null && provider.longitude != null) LatLng(provider.latitude, provider.longitude) else null
                val dLatLng = LatLng(req.d_latitude, req.d_longitude)
                val sLatLng = LatLng(req.s_latitude, req.s_longitude)

                // The driver panel is refilled on every poll, so the name and photo follow the
                // latest response.
                baseActivity.showImage(provider.picture, providerIV)
                providerNameTV.text = provider.first_name
                providerView.visibility = View.VISIBLE

                providerPhoneIV.setOnClickListener {
                    this@TaxiOrderFragment.req?.provider?.mobile?.let { mobile ->
                        val intent = Intent(Intent.ACTION_DIAL).apply {
                            data = Uri.parse("tel:" + if (mobile[0].toString() == "0"){
                                mobile
                            } else {
                                "0$mobile"
                            })
                        }
                        startActivity(intent)
                    }
                }


                // "#f#" and "#l#" in the template are replaced with the first and last name, and a
                // null last name becomes empty. For example, "#f# #l#" with first name "A" and no
                // last name gives "A ".
                var providerMarkerTitle = appInfo.strings.getWord("providerMarkerTitle")
                providerMarkerTitle =
                    providerMarkerTitle.replace("#f#", provider.first_name)
                providerMarkerTitle =
                    providerMarkerTitle.replace("#l#", provider.last_name ?: "")


                // a title of "x" means the marker has no title
                val sMarkerTitle = if (appInfo.strings.getWord("sMarkerTitle") == "x")
                    null
                else
                    appInfo.strings.getWord("sMarkerTitle")

                val dMarkerTitle = if (appInfo.strings.getWord("dMarkerTitle") == "x")
                    null
                else
                    appInfo.strings.getWord("dMarkerTitle")


                // STARTED and ARRIVED show the driver and s markers, PICKEDUP swaps s for d,
                // DROPPED shows the invoice, and COMPLETED shows the rating form. Any other status
                // with a driver shows only the driver panel.
                when (status) {
                    "STARTED" -> {
                        statusCard.visibility = View.VISIBLE
                        statusTV.text = appInfo.strings.getWord("taxiStatusSTARTED")
                        // The driver marker is created once, and later polls only refresh its
                        // title. Its position moves come from the socket through
                        // updateToNewLatLng, not from polling.
                        if (providerMarker == null)
                            providerMarker = createProviderMarker(providerMarkerTitle, pLatLng)
                        else {
                            providerMarker!!.title = if (providerMarkerTitle == "x") null else providerMarkerTitle
                        }

                        // The s marker is added once, then moved to the latest s coordinates on
                        // each poll.
                        if (sMarker == null) {
                            sMarker = googleMap?.addMarker(MarkerOptions()
                                .position(sLatLng)
                                .title(sMarkerTitle))
                        } else {
                            sMarker?.position = sLatLng
                        }

                        // The route from the driver to the pickup, redrawn on each poll.
                        if (pLatLng != null) baseActivity.drawPolyline(pLatLng, sLatLng) { errorMessage, result ->
                            if (errorMessage == null && result != null) drawPoly(result)
                        }
                    }

                    "ARRIVED" -> {
                        statusCard.visibility = View.VISIBLE
                        statusTV.text = appInfo.strings.getWord("taxiStatusARRIVED")
                        if (providerMarker == null)
                            providerMarker = createProviderMarker(providerMarkerTitle, pLatLng)
                        else {
                            providerMarker!!.title = if (providerMarkerTitle == "x") null else providerMarkerTitle
                        }


                        if (sMarker == null) {
                            sMarker = googleMap?.addMarker(MarkerOptions()
                                .position(sLatLng)
                                .title(sMarkerTitle))
                        } else {
                            sMarker?.position = sLatLng
                        }



                        // The route is removed once the driver has arrived. drawPoly adds a new
                        // one if a later poll reports STARTED again.
                        polyline?.remove()
                        polyline = null
                    }

                    "PICKEDUP" -> {
                        statusCard.visibility = View.VISIBLE
                        statusTV.text = appInfo.strings.getWord("taxiStatusPICKEDUP")
                        if (providerMarker == null)
                            providerMarker = createProviderMarker(providerMarkerTitle, pLatLng)
                        else {
                            providerMarker!!.title = if (providerMarkerTitle == "x") null else providerMarkerTitle
                        }

                        // The s marker is removed after pickup, and the d marker is added or moved
                        // to the d coordinates.
                        sMarker?.remove()
                        sMarker = null


                        if (dMarker == null)
                            dMarker = googleMap?.addMarker(
                                MarkerOptions()
                                    .position(dLatLng)
                                    .title(dMarkerTitle))
                        else
                            dMarker!!.position = dLatLng



                    }

                    "DROPPED" -> {

                        // Recentres on the driver at the zoomOnStart level on every DROPPED poll
                        // while a position is known.
                        if (pLatLng != null) googleMap?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                pLatLng, appInfo.values.getDouble("zoomOnStart").toFloat()
                            )
                        )


                        // The invoice shows while paid is null or anything other than 1. The reset
                        // at the top of makeUpdate hides it on the first poll after paid becomes
                        // 1. The subtotal row shows payment.total, the total line shows
                        // payment.payable, and toInt truncates, so 12.7 shows as 12.
                        if (req.paid == null || req.paid != 1) {
                            invoiceView.visibility = View.VISIBLE
                            reqNumValueTV.text = req.booking_id
                            distanceValueTV.text = req.distance.toString()
                            // travel_time is followed by a space and the "mins" word.
                            timeValueTV.text = req.travel_time + " " + appInfo.strings.getWord("mins")
                            subtotalValueTV.text = req.payment?.total?.toInt().toString()
                            taxValueTV.text = req.payment?.tax?.toInt().toString()
                            discountValueTV.text = req.payment?.discount?.toInt().toString()
                            totalTV.text = appInfo.strings.getWord("taxiInvoiceTotal") + ": " + req.payment?.payable?.toInt()
                        }

                    }

                    "CANCELLED" -> {
                        // Each later poll still reports CANCELLED, so the alert is shown once.
                        showCancelledOnce()
                    }


                    "COMPLETED" -> {

                        // When user_rated is 0, the rating form opens with the driver's full name
                        // and photo. Any other value closes the screen.
                        if (req.user_rated == 0) {
                            ratingView.visibility = View.VISIBLE
                            providerNameRatingTV.text = "${provider.first_name} ${provider.last_name ?: ""}"
                            baseActivity.showImage(provider.picture, providerRatingIV)
                        } else
                            baseActivity.onBackPressed()


                    }

                }

            }
        }
    }

    // Null while the driver has no position, so a later poll makes the marker.
    private fun createProviderMarker(providerMarkerTitle: String, pLatLng: LatLng?): Marker? {
        // Because providerMarker stays null here, the next poll tries again. The centre anchor
        // puts the car icon on the position, and flat(true) keeps the icon lying on the map
        // surface so it turns with the map.
        if (pLatLng == null) return null
        return googleMap?.addMarker(MarkerOptions()
            .position(pLatLng)
            .icon(BitmapDescriptorFactory.fromBitmap(generateSmallIcon(baseActivity, R.drawable.car_maker)))
            .anchor(0.5f, 0.5f)
            .flat(true)
        )?.apply {
            this.title = if (providerMarkerTitle == "x") null else providerMarkerTitle

        }
    }

    /**
     * result holds paths, and each path holds points whose "lat" and "lng" values are strings. All
     * paths go into one PolylineOptions, so they are joined end to end into a single line. Width,
     * colour and geodesic are set to the same values on each pass.
     */
    private fun drawPoly(result: List<List<HashMap<String, String>>>) {
        val lineOptions = PolylineOptions()
        for (i in result.indices) {
            val path = ArrayList<LatLng>()
            val points = result[i]
            for (point in points) {
                val lat = point["lat"]!!.toDouble()
                val lng = point["lng"]!!.toDouble()
                val position = LatLng(lat, lng)
                path.add(position)
            }
            lineOptions.addAll(path)
            lineOptions.width(appInfo.values.getDouble("polylineWidth").toFloat())
            lineOptions.color(appInfo.colors.polyline)
            lineOptions.geodesic(true)
        }

        // Any existing route is removed before the new one is added, so at most one route polyline
        // is on the map.
        polyline = if (polyline == null) {
            googleMap?.addPolyline(lineOptions)

        } else {
            polyline!!.remove()
            googleMap?.addPolyline(lineOptions)
        }
    }


    data class Reason(
        val id: Int,
        val reason: String,
        val reason_ar: String
        ) {
        /**
         * Builds a Reason from one element of the "reasons" array using the getIntValue and
         * getStringValue helpers.
         */
        constructor(json: JSONObject): this(
            id = json.getIntValue("id"),
            reason = json.getStringValue("reason"),
            reason_ar = json.getStringValue("reason_ar")
        )
    }



    /**
     * Null until the first successful reasons request. After that, every cancel tap reuses it.
     */
    var reasonList : List<Reason>? = null
    /**
     * Requires reasonList to be set. The labels follow isArabic, and because mapping keeps order,
     * the index i from the dialog points to the same Reason in reasonList. The body sends the ride
     * id as a string and the chosen item's reason_ar.
     */
    fun showCancelDialog() {
        val reasons = reasonList!!.map { if (isArabic) it.reason_ar else it.reason }
        showSelectDialog(
            appInfo.strings.getWord("cancelTaxiTitle"),
            reasons
        ) {i ->
            reasonList?.let {
                val body = HashMap<String, Any>()
                body["id"] = reqID.toString()
                body["reason"] = it[i].reason_ar
                pPostReq("user/transport/cancel/request",
                    body,
                    true,
                    true) { res ->
                    if (res.err == null)
                        // A successful cancel closes the screen, and an error result goes to
                        // CancelResultHandler.
                        baseActivity.onBackPressed()
                    else
                        CancelResultHandler(this@TaxiOrderFragment)(res)
                }
            }
        }
    }




    /**
     * Route line drawn by drawPoly while the status is STARTED, and cleared when the status is
     * ARRIVED.
     */
    private var polyline: Polyline? = null



    /**
     * Null whenever the fragment is stopped. Each onStart builds a new client.
     */
    var webSocketClient: WebSocketClient? = null



    /**
     * The socket lives from start to stop, while polling lives from resume to pause.
     */
    override fun onStart() {
        super.onStart()
        startSocket()
    }


    override fun onStop() {
        super.onStop()
        stopSocket()
    }

    // live provider positions arrive over the socket and move the provider marker
    private fun startSocket(){
        // Captures the activity when the socket is created so that messages can be posted to its
        // UI thread. java_websocket calls these callbacks on its own thread.
        val runActivity = baseActivity
        val uri = URI.create((baseActivity as MainActivity).sm.s)
        webSocketClient= object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake) {
                Log.e("sConnect", handshakedata.httpStatusMessage)
                // The subscription message is sent right after the handshake, before any position
                // can arrive.
                webSocketClient?.send("{\"action\":\"providersub\"}")
            }

            override fun onMessage(message: String) {
                try {
                    val json = JSONObject(message)
                    // provider_id is read as a string and converted. A non-numeric value becomes
                    // null and never matches, and messages that arrive before the first poll sets
                    // req are dropped.
                    val providerId = json.getString("provider_id").toIntOrNull()
                    if (req?.provider != null &&  providerId==req?.provider?.id){
                        Log.e("message", System.currentTimeMillis().toString())
                        val lat = json.getString("latitude")
                        val lng = json.getString("longitude")

                        // Markers must be changed on the main thread, so the update is posted
                        // there.
                        runActivity.runOnUiThread {
                            updateToNewLatLng(LatLng(lat.toDouble(), lng.toDouble()))
                        }
                    }
                } catch (e: JSONException) {
                }
            }

            // Binary frames are ignored, and only text messages carry positions.
            override fun onMessage(bytes: ByteBuffer) {
            }

            override fun onClose(code: Int, reason: String, remote: Boolean) {
            }

            override fun onError(ex: Exception) {
                Log.e("sError", ex.localizedMessage ?: "")

            }
        }
        webSocketClient?.connect()

    }

    /**
     * Does nothing until the driver marker exists. Moves of 2 metres or less are ignored, so a 1.5
     * m shift leaves the marker in place, while a 3 m shift rotates it and then animates it. The
     * providerTrackingTimer value is passed as the animation argument.
     */
    private fun updateToNewLatLng(newPosition: LatLng) {
        val marker = providerMarker ?: return

        if (SphericalUtil.computeDistanceBetween(marker.position, newPosition) > 2) {
            rotateMarker(marker, newPosition)
            animateMarkerToGB(
                marker, newPosition,
                LatLngInterpolator.Linear(),
                appInfo.values.getDouble("providerTrackingTimer").toFloat()
            )
        }
    }


    /**
     * Closes the socket and clears the field, so the next onStart connects a new client instead of
     * reusing a closed one.
     */
    private fun stopSocket() {
            if (webSocketClient!= null) {
                webSocketClient?.close()
                webSocketClient = null
            }

    }

    /**
     * Turns on the my-location layer and button. Because it uses googleMap?., it has no effect
     * before the map is ready.
     */
    override fun enableUserLocation() {
        googleMap?.isMyLocationEnabled = true
        googleMap?.uiSettings?.isMyLocationButtonEnabled = true
    }

}
