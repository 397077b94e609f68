/*
 * Tracks one order's delivery provider on a map. The order id comes from the arguments bundle that
 * newInstance builds. While the fragment is resumed, getData polls the order on a main-looper
 * handler, leaves the screen once the order is COMPLETED or CANCELLED, and draws the drop-off and
 * provider markers through updateOrder. Between onStart and onStop a WebSocket receives provider
 * positions, and those that match the order's provider animate the provider marker. Both paths
 * share the map, the marker fields and the parsed order.
 */
package com.teldaza.app.foodie

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.GsonBuilder
import com.google.maps.android.SphericalUtil
import com.teldaza.app.BaseFragment
import com.teldaza.app.MainActivity
import com.teldaza.app.R
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV

import java.net.URI
import java.nio.ByteBuffer

import kotlin.jvm.JvmStatic

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject

class ProviderTrackingFragment : BaseFragment() {
    /**
     * Stays 0 when the fragment has no arguments, because getInt falls back to 0 for a missing
     * key.
     */
    private var orderId = 0
    var order: OrderFragment.Order? = null
    var v: View? = null
    /**
     * Null until the first usable position is drawn; getData passes providerMarker==null to
     * pGetReq, and updateOrder uses it to decide between creating the marker and only retitling
     * it.
     */
    var providerMarker: Marker? = null

    var webSocketClient: WebSocketClient? = null
    var googleMap: GoogleMap? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            orderId = it.getInt("orderId")
        }
    }

    /**
     * Only the first map delivered is kept. Until it arrives googleMap is null, so the addMarker
     * calls are skipped, providerMarker stays null and the next poll tries again.
     */
    private val callback = OnMapReadyCallback { googleMap ->
        if (this.googleMap == null) {
            this.googleMap = googleMap
            if ((baseActivity as MainActivity).appInfo.isDarkMode) {
                googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        baseActivity,
                        R.raw.map_dark_style
                    )
                )
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapFragment = childFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(callback)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is cached in v and reused when the view is recreated, so the back
        // button and title are set up only on the first inflation.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_provider_tracking, container, false)
            v?.run {
                setupBackIV {
                    baseActivity.onBackPressed()
                }
                setNavTitle(appInfo.strings.getWord("providerTrackingTitle"))
            }
        }
        return v
    }

    companion object {
        @JvmStatic
        fun newInstance(orderId: Int): ProviderTrackingFragment {
            val fragment = ProviderTrackingFragment()

            val args = Bundle()
            args.putInt("orderId", orderId)
            fragment.arguments = args

            return fragment
        }
    }

    // Polls the order and reschedules itself while the handler is alive
    fun getData() {
        // On error the lambda returns early, but the next poll below is still scheduled because it
        // sits outside this callback.
        pGetReq("user/store/order/$orderId", false, (providerMarker==null)) {
            if (it.err != null) {
                showNoInternetAlert()
                return@pGetReq
            } else {
                // Any exception from parsing, checkStatus or updateOrder (including the !!
                // dereferences there) is caught here, so polling carries on with the next round.
                try {
                    order = GsonBuilder().create().fromJson(it.res.toString(), OrderFragment.Order::class.java)
                    order?.run {
                        checkStatus()
                        updateOrder()
                    }
                } catch (e: Exception) {

                }
            }
        }
        // The next poll is queued as soon as the request is issued, not when it answers.
        // orderUpdateTimer is truncated to milliseconds, so 5000.9 becomes 5000. With a null
        // handler nothing is queued.
        handler?.postDelayed(
            { getData() },
            appInfo.values.getDouble("orderUpdateTimer").toLong()
        )
    }

    var handler: Handler? = null
    override fun onPause() {
        super.onPause()
        // Drops every pending poll; onResume later replaces the handler and starts the loop again.
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        handler = Handler(Looper.getMainLooper())
        getData()
    }
    private fun checkStatus() {
        // A null or any other status leaves the screen open.
        when(order?.status) {
            "COMPLETED", "CANCELLED" -> {
               baseActivity.onBackPressed()
            }
            else -> {

            }
        }
    }

    /**
     * Cached from the latest poll so the first camera fit can include the drop-off point.
     */
    var deliveryLat: Double? = null
    var deliveryLng: Double? = null

    var deliveryMarker: Marker? = null

    /**
     * Returns null when the map isn't ready or addMarker returns null. PRIME orders get the car
     * icon and every other type gets the motorbike icon.
     */
    private fun createProviderMarker(providerMarkerTitle: String?, pLatLng: LatLng): Marker? {
        return googleMap?.run {
            addMarker(
                MarkerOptions()
                    .position(pLatLng)
                    .anchor(0.5f, 0.5f)
                    .flat(true)
            )?.apply {
                // "x" marks a title that should not be shown
                title = if (providerMarkerTitle == "x") null else providerMarkerTitle
                if (order?.order_type == "PRIME"){
                    setIcon(BitmapDescriptorFactory.fromBitmap(generateSmallIcon(baseActivity, R.drawable.car_maker)))
                }else{
                    setIcon(BitmapDescriptorFactory.fromBitmap(generateSmallIcon(baseActivity, R.drawable.moto_marker)))
                }
            }
        }
    }

    private fun updateOrder(){
        // #f# and #l# in the template are replaced by the provider's names; a null provider or
        // name throws here.
        val providerMarkerTitle = appInfo.strings
            .getWord("deliveryProviderMarkerTitle")
            .replace("#f#", order!!.provider!!.first_name!!)
            .replace("#l#", order!!.provider!!.last_name!!)

        // "x" marks a title that should not be shown.
        val dropOffMarkerTitle = appInfo.strings.run {
            if (getWord("deliveryMarkerTitle") == "x")
                null
            else
                getWord("deliveryMarkerTitle")
        }

        order?.provider?.run {
            // A zero latitude or longitude is treated like a missing one, so no markers are
            // placed.
            if (latitude!=null && latitude!=0.0 && longitude!=null && longitude!=0.0) {
                order?.run{
                    deliveryaddress?.let {
                        deliveryLat = it.latitude
                        deliveryLng = it.longitude
                        if (deliveryLat != null && deliveryLng != null) {
                            // The drop-off marker is added once and then only repositioned on
                            // later polls.
                            if (deliveryMarker == null){
                                val markerOptions = MarkerOptions().position(LatLng(deliveryLat!!, deliveryLng!!)).title(dropOffMarkerTitle)

                                deliveryMarker = googleMap?.addMarker(markerOptions)
                            }else{
                                deliveryMarker?.position = LatLng(deliveryLat!!, deliveryLng!!)
                            }

                        }
                    }
                }
                if (providerMarker==null){
                    val providerLatLng = LatLng(latitude!!, longitude!!)
                    providerMarker = createProviderMarker(providerMarkerTitle, providerLatLng)

                    // Used below as the width and height of the fit area, with zero padding. For
                    // example, a 1080 px wide screen fits both points into a 540 by 540 box.
                    val padding = ((resources.displayMetrics.widthPixels / 2))
                    var bounds : LatLngBounds? = null
                    if (deliveryLat!=null && deliveryLng!=null){
                        val builder = LatLngBounds.builder()
                        builder.include(LatLng(deliveryLat!!, deliveryLng!!))
                        builder.include(providerLatLng)
                        bounds = builder.build()
                    }
                    // Without drop-off coordinates the camera is not moved.
                    bounds?.let {
                        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(it, padding, padding, 0)
                        cameraUpdate?.run {
                            googleMap?.animateCamera(this)
                        }
                    }
                }else{
                    // After the first fix, polls only refresh the title; movement comes from the
                    // socket updates.
                    providerMarker?.title = if (providerMarkerTitle == "x") null else providerMarkerTitle
                }
            }
        }
    }

    private fun startSocket(){
        val activity = baseActivity
        // The client callbacks run on the socket's own thread, so marker changes are posted to the
        // UI thread below.
        webSocketClient = object : WebSocketClient(URI.create((activity as MainActivity).sm.s)) {
            override fun onOpen(handshakedata: ServerHandshake) {
                Log.e("sConnect", handshakedata.httpStatusMessage)
                // The subscription request is sent only once the handshake has completed.
                webSocketClient?.send("{\"action\":\"providersub\"}")
            }

            override fun onMessage(message: String) {
                Log.e("message", message)
                try {
                    val json = JSONObject(message)
                    // provider_id arrives as a string; toIntOrNull gives null for non-numeric
                    // text, which never equals the non-null provider id checked first.
                    if (order?.provider?.id != null && json.getString("provider_id").toIntOrNull() == order?.provider?.id){
                        val newLat = json.getString("latitude")
                        val newLon = json.getString("longitude")
                        activity.runOnUiThread {
                            updateToNewLatLng(LatLng(newLat.toDouble(), newLon.toDouble()))
                        }
                    }
                } catch (e: JSONException) {

                }
            }

            override fun onClose(code: Int, reason: String, remote: Boolean) {
            }

            override fun onError(ex: Exception) {
                Log.e("sError", ex.localizedMessage ?: "")
            }

            override fun onMessage(bytes: ByteBuffer) {
            }

        }
        webSocketClient?.connect()
    }
    // Moves the provider marker only when it has shifted more than 2 metres
    private fun updateToNewLatLng(newPosition: LatLng){
        // Updates that arrive before the first poll has drawn the provider marker are ignored.
        providerMarker?.run {
            if (SphericalUtil.computeDistanceBetween(position, newPosition)>2){
                rotateMarker(this, newPosition)
                // The animation length comes from providerTrackingTimer, and the marker is rotated
                // toward the new point before it moves.
                animateMarkerToGB(
                    this, newPosition, LatLngInterpolator.Linear(),
                    appInfo.values.getDouble("providerTrackingTimer").toFloat()
                )
            }
        }
    }
    override fun onStart() {
        super.onStart()
        // A new client is built on every start, because stopSocket clears the field when it closes
        // the old one.
        startSocket()
    }

    override fun onStop() {
        super.onStop()
        stopSocket()
    }

    private fun stopSocket(){
        webSocketClient?.run {
            // Clearing the field afterward also makes a second stopSocket call do nothing.
            close()
            webSocketClient = null
        }
    }

}
