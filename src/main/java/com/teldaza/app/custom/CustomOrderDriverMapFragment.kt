/*
 * Shows a map that follows the courier of one custom order live. The order comes from the fragment
 * arguments written by newInstance. When the map is ready, the callback places the
 * delivery-address marker and zooms to it. While the fragment is started, a web socket subscribes
 * to provider and order messages. Order messages replace the stored order and refresh the delivery
 * marker through checkOrder. Position messages for the order's provider create or move the courier
 * marker through updateToNewLatLng. Socket callbacks run off the main thread, so each map change
 * is posted with runOnUiThread.
 */
package com.teldaza.app.custom

import android.os.Bundle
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
import com.teldaza.app.foodie.LatLngInterpolator
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import java.net.URI
import java.nio.ByteBuffer
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject

class CustomOrderDriverMapFragment : BaseFragment() {
    var v: View? = null
    private var order: CustomOrder? = null
    var googleMap: GoogleMap? = null
    /**
     * Courier marker. It stays null until the first matching position message arrives, and that
     * null check decides whether updateToNewLatLng creates the marker or animates it.
     */
    var providerMarker: Marker? = null
    var webSocketClient: WebSocketClient? = null
    /**
     * Delivery marker and its coordinates are copied from the current order by both the map
     * callback and checkOrder. Both coordinates must be non-null before a marker is placed or the
     * camera is framed.
     */
    var deliveryMarker: Marker? = null
    var deliveryLat: Double? = null
    var deliveryLng: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // newInstance stores the order under this same key.
            order = it.getSerializable("order") as CustomOrder
        }
    }

    /**
     * Builds a new client from the activity's address on each onStart and connects it. The
     * callbacks capture the activity read here.
     */
    private fun startSocket() {
        val activity = baseActivity
        val uri = URI.create((baseActivity as MainActivity).sm.s)
        webSocketClient = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake) {
                Log.e("sConnect", handshakedata.httpStatusMessage)
                // Both subscriptions are sent again on every open, so each reconnect from onStart
                // re-subscribes.
                webSocketClient?.send("{\"action\":\"providersub\"}")
                webSocketClient?.send("{\"action\":\"ordersub\",\"client_id\":${order!!.client_id}}")
            }

            override fun onMessage(message: String) {
                Log.e("message", message)
                try {
                    // A message without an "order" object throws here, so the catch below retries
                    // it as a position message.
                    val orderJson = JSONObject(message).getJSONObject("order")
                    // an order update must carry an id, otherwise it is treated as a position update;
                    // an update for another order of the same client is ignored
                    if (orderJson.getString("_id") != order?._id) return
                    // The whole stored order is replaced by the parsed copy, including its
                    // provider and address.
                    order =
                        GsonBuilder().create().fromJson(orderJson.toString(), CustomOrder::class.java)
                    activity.runOnUiThread { checkOrder() }
                } catch (errOrder: JSONException) {
                    try {
                        val positionJson = JSONObject(message)
                        // A provider_id that is not an integer becomes null and never matches.
                        // While the order has no provider, every position is ignored.
                        val providerId = positionJson.getString("provider_id").toIntOrNull()
                        if (order?.provider?.id != null && providerId == order?.provider?.id) {
                            val latStr = positionJson.getString("latitude")
                            val lngStr = positionJson.getString("longitude")
                            activity.runOnUiThread {
                                updateToNewLatLng(
                                    LatLng(
                                        latStr.toDouble(),
                                        lngStr.toDouble()
                                    )
                                )
                            }
                        }
                    } catch (errProvider: JSONException) {

                    }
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
        // connect returns at once, and onOpen and the other callbacks fire later on the client's
        // own thread.
        webSocketClient?.connect()
    }

    /**
     * Re-reads the delivery address after an order update. It creates the marker if none exists,
     * otherwise moves it, then leaves the screen when the status is 6 or 7.
     */
    private fun checkOrder() {
        deliveryLat = order?.address?.latitude
        deliveryLng = order?.address?.longitude
        if (deliveryLat != null && deliveryLng != null) {
            val markerTitle = if (appInfo.strings.getWord("deliveryMarkerTitle") == "x") null
            else appInfo.strings.getWord("deliveryMarkerTitle")
            if (deliveryMarker == null) {
                val markerOptions = MarkerOptions()
                    .position(LatLng(deliveryLat!!, deliveryLng!!))
                    .title(markerTitle)
                deliveryMarker = googleMap?.addMarker(markerOptions)
            } else {
                deliveryMarker?.position = LatLng(deliveryLat!!, deliveryLng!!)
            }
        }
        when (order!!.status) {
            6 -> {
                baseActivity.onBackPressed()
            }
            7 -> {
                baseActivity.onBackPressed()
            }
        }
    }

    /**
     * On later fixes this moves the existing courier marker. On the first fix it places the marker
     * and frames delivery point and courier together.
     */
    private fun updateToNewLatLng(pLatLng: LatLng) {
        if (providerMarker != null) {
            val distance = SphericalUtil.computeDistanceBetween(providerMarker!!.position, pLatLng)
            // computeDistanceBetween returns metres, so moves of 2 m or less are dropped. For
            // example, a fix 1.5 m away leaves the marker where it is.
            if (distance > 2) {
                rotateMarker(providerMarker!!, pLatLng)
                // The animation length comes from the providerTrackingTimer setting.
                animateMarkerToGB(
                    providerMarker!!, pLatLng,
                    LatLngInterpolator.Linear(),
                    appInfo.values.getDouble("providerTrackingTimer").toFloat()
                )
            }
        } else {
            // "#f#" and "#l#" are replaced by the provider's first and last name; a name that is
            // not stored becomes empty.
            val markerTitle = appInfo.strings.getWord("deliveryProviderMarkerTitle")
                .replace("#f#", order!!.provider!!.first_name ?: "")
                .replace("#l#", order!!.provider!!.last_name ?: "")
            providerMarker = createProviderMarker(markerTitle, pLatLng)
            // The framed box is square with a side of half the screen width, for example 540×540
            // px on a 1080 px-wide screen, with zero padding.
            val boundsSize = resources.displayMetrics.widthPixels / 2
            // Without delivery coordinates startPoint is null, so no bounds are built and the
            // camera stays put.
            val startPoint = if (deliveryLat != null && deliveryLng != null)
                deliveryLat?.let { lat ->
                    deliveryLng?.let { lng ->
                        LatLng(
                            lat,
                            lng
                        )
                    }
                } else null
            var newBounds: LatLngBounds? = null
            if (startPoint != null) newBounds =
                LatLngBounds.builder().include(startPoint).include(pLatLng).build()
            if (newBounds != null) {
                val cameraUpdate = CameraUpdateFactory.newLatLngBounds(newBounds, boundsSize, boundsSize, 0)
                if (googleMap != null && cameraUpdate != null) {
                    googleMap!!.animateCamera(cameraUpdate)
                }
            }
        }
    }

    /**
     * Returns null when the map is not ready or addMarker yields nothing. providerMarker then
     * stays null, and the next position message tries to create it again.
     */
    private fun createProviderMarker(providerMarkerTitle: String, pLatLng: LatLng): Marker? {
        if (googleMap != null) {
            val pinpoint = googleMap!!.addMarker(
                MarkerOptions().position(pLatLng).anchor(0.5f, 0.5f)
                    .flat(true)
            )
            if (pinpoint != null) {
                // a title of "x" means the marker has no title
                pinpoint.title = if (providerMarkerTitle == "x") null else providerMarkerTitle
                pinpoint.setIcon(
                    BitmapDescriptorFactory.fromBitmap
                        (
                        generateSmallIcon(
                            baseActivity,
                            R.drawable.moto_marker
                        )
                    )
                )

                return pinpoint
            }
        }
        return null
    }

    /**
     * Only the first map handed over is kept, because the null check ignores later calls. The
     * marker logic matches checkOrder, except that the first placement also zooms to the address
     * at the zoomOnStart level.
     */
    private val callback = OnMapReadyCallback { googleMap ->
        if (this.googleMap == null) {
            this.googleMap = googleMap
            if ((baseActivity as MainActivity).appInfo.isDarkMode)
                googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        baseActivity,
                        R.raw.map_dark_style
                    )
                )

            deliveryLat = order?.address?.latitude
            deliveryLng = order?.address?.longitude

            if (deliveryLat != null && deliveryLng != null) {
                val markerTitle = if (appInfo.strings.getWord("deliveryMarkerTitle") == "x") null
                else appInfo.strings.getWord("deliveryMarkerTitle")
                if (deliveryMarker == null) {
                    val markerOptions = MarkerOptions()
                        .position(LatLng(deliveryLat!!, deliveryLng!!))
                        .title(markerTitle)
                    deliveryMarker = googleMap.addMarker(markerOptions)
                    googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(deliveryLat!!, deliveryLng!!),
                            appInfo.values.getDouble("zoomOnStart").toFloat()
                        )
                    )
                } else {
                    deliveryMarker?.position = LatLng(deliveryLat!!, deliveryLng!!)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map sits in a child SupportMapFragment of the layout. If none is found, the callback
        // never runs and no markers appear.
        val mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(callback)
    }

    override fun onStart() {
        super.onStart()
        // The socket lives only between start and stop.
        startSocket()
    }

    override fun onStop() {
        super.onStop()
        // The client is closed and cleared, so the next onStart builds a new one rather than
        // reusing it.
        stopSocket()
    }

    private fun stopSocket() {
        if (webSocketClient != null) {
            webSocketClient?.close()
            webSocketClient = null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is cached in v, so a later onCreateView returns the same view and the back
        // button and title are set up only once.
        if (v == null) {
            v = inflater.inflate(
                R.layout.fragment_custom_order_driver_map,
                container,
                false
            )
            v?.let { v ->
                v.setupBackIV {
                    baseActivity.onBackPressed()
                }
                v.setNavTitle(appInfo.strings.getWord("providerTrackingTitle"))
            }
        }
        return v
    }

    companion object {
        @JvmStatic
        fun newInstance(order: CustomOrder) =
            CustomOrderDriverMapFragment().apply {
                // The order travels in the arguments Bundle that onCreate reads back, which
                // requires CustomOrder to be Serializable.
                arguments = Bundle().apply {
                    putSerializable("order", order)
                }
            }
    }
}
