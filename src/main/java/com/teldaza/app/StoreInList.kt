/*
 * Holds one store's listing data as an immutable, Serializable value and builds it from a JSON
 * object one field at a time.
 */
package com.teldaza.app

import java.io.Serializable

import org.json.JSONObject

data class StoreInList(
    val id: Int,
    val store_name: String,
    val store_name_ar: String,
    val picture: String,
    val estimated_delivery_time: String,
    val offer_min_amount: String,
    val store_zipcode: String,
    val rating: Double,
    val shopstatus: String,
    val offer_percent: Double?,
    val give_promo: Int,
    val cusine_list: String,
    val cusine_list_ar: String,
) : Serializable {
    /**
     * Reads each field by its JSON key in declaration order; store_zipcode falls back to "0.0"
     * when getStringOrNull gives null, while offer_percent keeps a null from getDoubleOrNull.
     */
    constructor(j: JSONObject) : this(
        j.getIntValue("id"),
        j.getStringValue("store_name"),
        j.getStringValue("store_name_ar"),
        j.getStringValue("picture"),
        j.getStringValue("estimated_delivery_time"),
        j.getStringValue("offer_min_amount"),
        j.getStringOrNull("store_zipcode") ?: "0.0",
        j.getDoubleValue("rating"),
        j.getStringValue("shopstatus"),
        j.getDoubleOrNull("offer_percent"),
        j.getIntValue("give_promo"),
        j.getStringValue("cusine_list"),
        j.getStringValue("cusine_list_ar"),
    )
}
