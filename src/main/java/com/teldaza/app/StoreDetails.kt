/*
 * Holds a store's names, picture, promotion, delivery, packing and tax fields, and can be built
 * straight from a JSON object.
 */
package com.teldaza.app

import java.io.Serializable
import org.json.JSONObject

data class StoreDetails(
    val id: Int,
    val store_name_ar: String,
    val store_name: String,
    val give_promo: Int,
    val extradlv: Double,
    val offer_min_amount: String,
    val picture: String,
    val offer_percent: Double?,
    val store_zipcode: String,
    val freeDelivery: Int,
    val store_packing_charges: Double,
    val store_gst: String,
    val shopstatus: String
) : Serializable {

    /**
     * Each field is read by key through JSONObject helpers. offer_percent may stay null, while a
     * null from getStringOrNull for store_zipcode or store_gst becomes the string "0.0", so both
     * of those fields are never null.
     */
    constructor(j: JSONObject) : this(
        id = j.getIntValue("id"),
        store_name_ar = j.getStringValue("store_name_ar"),
        store_name = j.getStringValue("store_name"),
        give_promo = j.getIntValue("give_promo"),
        extradlv = j.getDoubleValue("extradlv"),
        offer_min_amount = j.getStringValue("offer_min_amount"),
        picture = j.getStringValue("picture"),
        offer_percent = j.getDoubleOrNull("offer_percent"),
        store_zipcode = j.getStringOrNull("store_zipcode") ?: "0.0",
        freeDelivery = j.getIntValue("freeDelivery"),
        store_packing_charges = j.getDoubleValue("store_packing_charges"),
        store_gst = j.getStringOrNull("store_gst") ?: "0.0",
        shopstatus = j.getStringValue("shopstatus")
    )

}
