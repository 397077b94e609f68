// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps.model

/** Where the camera looks: target, zoom level, tilt and bearing (degrees). */
class CameraPosition(
    @JvmField val target: LatLng,
    @JvmField val zoom: Float,
    @JvmField val tilt: Float,
    @JvmField val bearing: Float,
) {
    override fun equals(other: Any?): Boolean =
        other is CameraPosition && target == other.target && zoom == other.zoom &&
            tilt == other.tilt && bearing == other.bearing

    override fun hashCode(): Int =
        ((target.hashCode() * 31 + zoom.hashCode()) * 31 + tilt.hashCode()) * 31 + bearing.hashCode()

    override fun toString(): String =
        "CameraPosition{target=$target, zoom=$zoom, tilt=$tilt, bearing=$bearing}"
}
