// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import org.json.JSONArray

/**
 * A map without a renderer: it keeps the camera, markers, polygons, polylines, style and UI
 * settings. Camera moves apply at once; the idle listener is then called from the main looper.
 * Use it on the main thread.
 */
class GoogleMap(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val mainHandler = Handler(Looper.getMainLooper())
    private val markerList = ArrayList<Marker>()
    private val polygonList = ArrayList<Polygon>()
    private val polylineList = ArrayList<Polyline>()
    private var cameraIdleListener: OnCameraIdleListener? = null
    private var idlePosted = false

    /** The markers on the map, oldest first. */
    val markers: List<Marker> get() = markerList.toList()

    /** The polygons on the map, oldest first. */
    val polygons: List<Polygon> get() = polygonList.toList()

    /** The polylines on the map, oldest first. */
    val polylines: List<Polyline> get() = polylineList.toList()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), CameraUpdateFactory.MIN_ZOOM, 0f, 0f)
        private set

    val uiSettings: UiSettings = UiSettings()

    /** The style last accepted by [setMapStyle]; null is the default style. */
    var mapStyle: MapStyleOptions? = null
        private set

    /** Needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION to turn on, as on a device. */
    var isMyLocationEnabled: Boolean = false
        @JvmName("setMyLocationEnabledProperty")
        set(value) {
            if (value && !hasLocationPermission()) {
                throw SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            }
            field = value
        }

    fun setMyLocationEnabled(enabled: Boolean) {
        isMyLocationEnabled = enabled
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.apply(cameraPosition, appContext.resources.displayMetrics.density)
        scheduleCameraIdle()
    }

    /** No animation here: the camera is at its end position when this returns. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker =
        Marker(options) { markerList.remove(it) }.also { markerList.add(it) }

    fun addPolygon(options: PolygonOptions): Polygon =
        Polygon(options) { polygonList.remove(it) }.also { polygonList.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline =
        Polyline(options) { polylineList.remove(it) }.also { polylineList.add(it) }

    /** Returns false, keeping the current style, when the style JSON is not an array of rules. */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        if (style != null) {
            try {
                JSONArray(style.json)
            } catch (e: Exception) {
                return false
            }
        }
        mapStyle = style
        return true
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    /** Calls the idle listener once from the main looper, however many moves came before. */
    internal fun scheduleCameraIdle() {
        if (idlePosted) return
        idlePosted = true
        mainHandler.post {
            idlePosted = false
            cameraIdleListener?.onCameraIdle()
        }
    }

    private fun hasLocationPermission(): Boolean =
        appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }
}
