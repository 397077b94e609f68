/*
 * Links a store to a cuisine by IDs and embeds the Cuisine record; both types are Serializable, so
 * they can nest inside Store.
 */
package com.teldaza.app.foodie

import java.io.Serializable

data class StoreCusinie(
    val id: Long,
    val storeTypeID: Long,
    val storeID: Long,
    val cuisinesID: Long,
    val cuisine: Cuisine
): Serializable

/** A cuisine as a store lists it. */
data class Cuisine(
    val id: Long? = 0,
    val name: String? = "",
    val name_arabic: String? = "",
    val picture: String? = ""
): Serializable
