// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps.model

/** What a marker is made from. */
class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var anchorU: Float = 0.5f
        private set
    var anchorV: Float = 1.0f
        private set
    var isFlat: Boolean = false
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }
    fun title(title: String?): MarkerOptions = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
    fun anchor(u: Float, v: Float): MarkerOptions = apply { anchorU = u; anchorV = v }
    fun flat(flat: Boolean): MarkerOptions = apply { isFlat = flat }
}

/** A marker on a [com.google.android.gms.maps.GoogleMap]; it stays in the map's marker list until [remove]. */
class Marker internal constructor(options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    var position: LatLng = requireNotNull(options.position) { "latlng cannot be null - a position is required." }
    var title: String? = options.title
    var rotation: Float = 0f
    var tag: Any? = null
    val anchorU: Float = options.anchorU
    val anchorV: Float = options.anchorV
    val isFlat: Boolean = options.isFlat

    private var currentIcon: BitmapDescriptor? = options.icon

    /** The marker's image; null is the default pin. */
    val icon: BitmapDescriptor? get() = currentIcon

    fun setIcon(icon: BitmapDescriptor?) {
        currentIcon = icon
    }

    fun remove() = onRemove(this)

    override fun toString(): String = "Marker{position=$position, title=$title}"
}
