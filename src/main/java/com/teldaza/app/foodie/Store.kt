/*
 * Holds one store's data, from charges, location and status to localized names and cuisine links;
 * being Serializable, a Store can pass through Java serialization together with its StoreCusinie
 * list.
 */
package com.teldaza.app.foodie

import java.io.Serializable

/**
 * The nullable fields may be absent, and store_zipcode defaults to null when it is not passed.
 */
data class Store(
    val extradlv: Double?,
    val id: Long,
    val store_gst: String?,
    val store_packing_charges: Double?,
    val store_name: String,
    val latitude : Double,
    val longitude : Double,
    val store_zipcode : String? = null,
    val city_id : Long,
    val picture : String,
    val offer_min_amount: String,
    val offer_percent: Int?,
    val estimated_delivery_time: String,
    val rating: Double,
    val status: Long,
    val freeDelivery : Int,
    val store_name_ar: String,
    val shopstatus: String,
    val store_cusinie: List<StoreCusinie>,
    val give_promo: Int
): Serializable
