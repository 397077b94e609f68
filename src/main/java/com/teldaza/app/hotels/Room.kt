/*
 * Room data with type names, prices, descriptions, the hotel id and optional photos; Serializable
 * so it can be written to a Bundle or stream.
 */
package com.teldaza.app.hotels

import java.io.Serializable

data class Room(
    val id: Int,
    val rtypo: String?,
    val rprecio: Int?,
    val rtypoAR: String?,
    val rprecioEx: Int?,
    val hotel: Int,
    val roomphotos: List<Roomphoto>?,
    val description: String?,
    val descriptionAR: String?,
) : Serializable
