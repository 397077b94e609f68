// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps.model

/** A latitude/longitude rectangle; it may cross the 180th meridian (southwest.longitude > northeast.longitude). */
class LatLngBounds(
    @JvmField val southwest: LatLng,
    @JvmField val northeast: LatLng,
) {
    init {
        require(northeast.latitude >= southwest.latitude) {
            "southern latitude exceeds northern latitude (${southwest.latitude} > ${northeast.latitude})"
        }
    }

    val center: LatLng
        get() {
            val lat = (southwest.latitude + northeast.latitude) / 2.0
            val west = southwest.longitude
            val east = northeast.longitude
            val lng = if (west <= east) (west + east) / 2.0 else (west + east + 360.0) / 2.0
            return LatLng(lat, lng)
        }

    fun contains(point: LatLng): Boolean =
        point.latitude in southwest.latitude..northeast.latitude &&
            containsLongitude(southwest.longitude, northeast.longitude, point.longitude)

    fun including(point: LatLng): LatLngBounds =
        Builder().include(southwest).include(northeast).include(point).build()

    override fun equals(other: Any?): Boolean =
        other is LatLngBounds && southwest == other.southwest && northeast == other.northeast

    override fun hashCode(): Int = 31 * southwest.hashCode() + northeast.hashCode()

    override fun toString(): String = "LatLngBounds{southwest=$southwest, northeast=$northeast}"

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.NaN
        private var east = Double.NaN

        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            val lng = point.longitude
            if (west.isNaN()) {
                west = lng
                east = lng
            } else if (!containsLongitude(west, east, lng)) {
                // Grow on the side that needs the smaller extension.
                val growWest = (west - lng + 360.0) % 360.0
                val growEast = (lng - east + 360.0) % 360.0
                if (growWest < growEast) west = lng else east = lng
            }
            return this
        }

        fun build(): LatLngBounds {
            check(!west.isNaN()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()

        private fun containsLongitude(west: Double, east: Double, lng: Double): Boolean =
            if (west <= east) lng in west..east else lng >= west || lng <= east
    }
}
