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
     * Reads each field through the shared JSON helpers. offer_percent stays null when absent.
     * store_zipcode and store_gst fall back to the string "0.0" when getStringOrNull returns null.
     */
    constructor(j: JSONObject) : this(
        id = getIntValue(j, "id"),
        store_name_ar = getStringValue(j, "store_name_ar"),
        store_name = getStringValue(j, "store_name"),
        give_promo = getIntValue(j, "give_promo"),
        extradlv = getDoubleValue(j, "extradlv"),
        offer_min_amount = getStringValue(j, "offer_min_amount"),
        picture = getStringValue(j, "picture"),
        offer_percent = getDoubleOrNull(j, "offer_percent"),
        store_zipcode = getStringOrNull(j, "store_zipcode") ?: "0.0",
        freeDelivery = getIntValue(j, "freeDelivery"),
        store_packing_charges = getDoubleValue(j, "store_packing_charges"),
        store_gst = getStringOrNull(j, "store_gst") ?: "0.0",
        shopstatus = getStringValue(j, "shopstatus")
    )

}
