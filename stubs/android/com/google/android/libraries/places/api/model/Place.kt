// Stand-in for the Places SDK for Android (com.google.android.libraries.places), written for running this app without Google Play services; only what the app calls.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

/** A place; only the fields that were asked for are set. */
class Place internal constructor(
    val id: String?,
    val name: String?,
    val address: String?,
    val latLng: LatLng?,
) {
    /** The fields a request can ask for, with the name of each in the Places web service. */
    enum class Field(internal val webName: String) {
        ID("place_id"),
        NAME("name"),
        ADDRESS("formatted_address"),
        LAT_LNG("geometry"),
    }

    override fun toString(): String = "Place{id=$id, name=$name, address=$address, latLng=$latLng}"
}
