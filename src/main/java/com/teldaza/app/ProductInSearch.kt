/*
 * Holds one product entry from a search result: the store and item names with their _ar variants,
 * picture, shopstatus, discount type and amount, and price. Being Serializable lets an entry be
 * put into a Bundle or Intent extras.
 */
package com.teldaza.app

import java.io.Serializable
import org.json.JSONObject

data class ProductInSearch(val id: Int,
                           val store_id: Int,
                           val store_name: String,
                           val store_name_ar: String,
                           val item_name: String,
                           val item_name_ar: String,
                           val picture: String,
                           val shopstatus: String,
                           val item_discount_type: String,
                           val item_discount: Double,
                           val item_price: Double): Serializable {


    /**
     * Builds an entry from a JSON object, reading each property under the key spelled the same as
     * the property name through the getIntValue, getStringValue and getDoubleValue extensions,
     * which decide what happens when a key is missing.
     */
    constructor(j: JSONObject) : this(
        id = j.getIntValue("id"),
        store_id = j.getIntValue("store_id"),
        store_name = j.getStringValue("store_name"),
        store_name_ar = j.getStringValue("store_name_ar"),
        item_name = j.getStringValue("item_name"),
        item_name_ar = j.getStringValue("item_name_ar"),
        picture = j.getStringValue("picture"),
        shopstatus = j.getStringValue("shopstatus"),
        item_discount_type = j.getStringValue("item_discount_type"),
        item_discount = j.getDoubleValue("item_discount"),
        item_price = j.getDoubleValue("item_price")
    )

}
