// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps.model

/** What a polygon is made from. */
class PolygonOptions {
    private val pointList = ArrayList<LatLng>()
    val points: List<LatLng> get() = pointList.toList()
    var isClickable: Boolean = false
        private set
    var strokeColor: Int = 0xFF000000.toInt()
        private set
    var strokeWidth: Float = 10f
        private set
    var fillColor: Int = 0
        private set

    fun addAll(points: Iterable<LatLng>): PolygonOptions = apply { pointList.addAll(points) }
    fun clickable(clickable: Boolean): PolygonOptions = apply { isClickable = clickable }
    fun strokeColor(color: Int): PolygonOptions = apply { strokeColor = color }
    fun strokeWidth(width: Float): PolygonOptions = apply { strokeWidth = width }
    fun fillColor(color: Int): PolygonOptions = apply { fillColor = color }
}

/** A polygon on a [com.google.android.gms.maps.GoogleMap]; it stays in the map's polygon list until [remove]. */
class Polygon internal constructor(options: PolygonOptions, private val onRemove: (Polygon) -> Unit) {
    var points: List<LatLng> = options.points
        set(value) {
            field = value.toList()
        }
    var tag: Any? = null
    val isClickable: Boolean = options.isClickable
    val strokeColor: Int = options.strokeColor
    val strokeWidth: Float = options.strokeWidth
    val fillColor: Int = options.fillColor

    fun remove() = onRemove(this)
}
