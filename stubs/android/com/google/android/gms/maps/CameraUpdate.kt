// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.sin
import kotlin.math.sinh

/** A camera move; [GoogleMap] applies it to its current position. */
class CameraUpdate internal constructor(
    internal val apply: (current: CameraPosition, density: Float) -> CameraPosition,
)

object CameraUpdateFactory {
    internal const val MIN_ZOOM = 2f
    internal const val MAX_ZOOM = 21f

    /** Centres on [latLng] at [zoom], keeping tilt and bearing. */
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate { current, _ ->
        CameraPosition(latLng, zoom.coerceIn(MIN_ZOOM, MAX_ZOOM), current.tilt, current.bearing)
    }

    /**
     * Fits [bounds] into a [width] x [height] pixel box with [padding] pixels kept clear inside it:
     * Web-Mercator zoom for 256 dp tiles, centred on the projected centre of the bounds, north up.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int): CameraUpdate =
        CameraUpdate { _, density ->
            val sw = bounds.southwest
            val ne = bounds.northeast
            var lngSpan = ne.longitude - sw.longitude
            if (lngSpan < 0) lngSpan += 360.0
            val ySouth = mercatorY(sw.latitude)
            val yNorth = mercatorY(ne.latitude)
            val lngFraction = lngSpan / 360.0
            val latFraction = (yNorth - ySouth) / (2 * PI)
            // The stand-in has no view-size check: a box smaller than its padding counts as 1 dp.
            val boxW = ((width - 2 * padding) / density).toDouble().coerceAtLeast(1.0)
            val boxH = ((height - 2 * padding) / density).toDouble().coerceAtLeast(1.0)
            val zoomW = if (lngFraction > 0) log2(boxW / 256.0 / lngFraction) else Double.POSITIVE_INFINITY
            val zoomH = if (latFraction > 0) log2(boxH / 256.0 / latFraction) else Double.POSITIVE_INFINITY
            val zoom = minOf(zoomW, zoomH).coerceIn(MIN_ZOOM.toDouble(), MAX_ZOOM.toDouble()).toFloat()
            val center = LatLng(latitudeOf((ySouth + yNorth) / 2), sw.longitude + lngSpan / 2)
            CameraPosition(center, zoom, 0f, 0f)
        }

    private fun mercatorY(latitude: Double): Double {
        val s = sin(Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878)))
        return 0.5 * ln((1 + s) / (1 - s))
    }

    private fun latitudeOf(mercatorY: Double): Double = Math.toDegrees(atan(sinh(mercatorY)))
}
