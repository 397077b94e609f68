// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps.model

/** What a polyline is made from. */
class PolylineOptions {
    private val pointList = ArrayList<LatLng>()
    val points: List<LatLng> get() = pointList.toList()
    var color: Int = 0xFF000000.toInt()
        private set
    var width: Float = 10f
        private set
    var isGeodesic: Boolean = false
        private set

    fun addAll(points: Iterable<LatLng>): PolylineOptions = apply { pointList.addAll(points) }
    fun color(color: Int): PolylineOptions = apply { this.color = color }
    fun width(width: Float): PolylineOptions = apply { this.width = width }
    fun geodesic(geodesic: Boolean): PolylineOptions = apply { isGeodesic = geodesic }
}

/** A polyline on a [com.google.android.gms.maps.GoogleMap]; it stays in the map's polyline list until [remove]. */
class Polyline internal constructor(options: PolylineOptions, private val onRemove: (Polyline) -> Unit) {
    val points: List<LatLng> = options.points
    val color: Int = options.color
    val width: Float = options.width
    val isGeodesic: Boolean = options.isGeodesic

    fun remove() = onRemove(this)
}
