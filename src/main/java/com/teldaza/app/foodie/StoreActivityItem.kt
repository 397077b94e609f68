/*
 * Models a store category with its products as nested data classes, where each product carries its
 * cart entries and add-ons and each cart entry carries its store and add-ons. The whole tree can
 * go through Java serialization only because every nested type also implements Serializable.
 * Equality, hashing and copy cover every constructor property, including the mutable ones.
 */
package com.teldaza.app.foodie

import java.io.Serializable

/**
 * The products default is evaluated on each construction, so each instance gets its own list;
 * adding to it changes this item's equals and hashCode results.
 */
data class StoreActivityItem(
    val category: Category,
    val products: MutableList<Product> = mutableListOf()
) : Serializable {
    /**
     * isSelected and rPostion are var constructor properties, so changing them alters equals and
     * hashCode while the object sits in a hash-based collection.
     */
    data class Category(
        val company_id: Int? = 0,
        val id: Int? = 0,
        val picture: String? = "",
        val store_category_description: String? = "",
        val store_category_name: String? = "",
        val store_category_name_ar: String? = "",
        val store_category_status: Int? = 0,
        val store_id: Int? = 0,
        var isSelected: Boolean = false,
        var rPostion: Int = 0,
    ):Serializable

    /**
     * The var fields here (isFirst, categoryName, total_item_price, tot_quantity, cartId, note)
     * can be changed in place and still take part in equals, hashCode and toString.
     */
    data class Product(
        val item_name_ar: String? = "",
        val id: Int? = 0,

        var isFirst: Boolean = false,
        var categoryName: String = "",

        val company_id: Int? = 0,
        val is_addon: Int? = 0,
        val is_veg: String? = "",
        val item_description: String? = "",
        val item_description_ar: String? = "",
        val item_discount: Double = 0.00,
        val item_discount_type: String? = "",
        val item_name: String? = "",
        val item_price: Double = 0.00,
        val product_offer: Double = 0.00,
        val itemcart: List<ItemCart2>? = listOf(),
        val itemsaddon: List<Itemsaddon2>? = listOf(),
        val picture: String = "",
        var total_item_price: Double = 0.00,
        val status: Int = 0,
        val offer: Int = 0,
        val store_category_id: Int? = 0,
        val store_id: Int? = 0,
        var tot_quantity: Int? = 0,
        var cartId: Int? = 0,
        var note: String? = ""
    ):Serializable{
        /**
         * price is an Int here while product prices are Double, so sums that mix them need a
         * conversion.
         */
        data class Itemsaddon2(
            var addon_name: String? = "",
            var company_id: Int? = 0,
            var id: Int? = 0,
            var price: Int? = 0,
            var store_addon_id: Int? = 0,
            var store_id: Int? = 0,
            var store_item_id: Int? = 0,
            var name_ar: String? = ""
        ):Serializable

        /**
         * The generated hashCode, equals and toString follow product, so a Product must not be
         * reachable from its own itemcart list or those calls recurse without end.
         */
        data class ItemCart2(
            val product: Product? = null,
            val company_id: Int? = 0,
            val id: Int? = 0,
            val item_price: Double = 0.00,
            val note: String? = "",
            val product_data: String? = "",
            val quantity: Int? = 0,
            val store_id: Int? = 0,
            val store_item_id: Int? = 0,
            val store_order_id: Int? = 0,
            val tot_addon_price: Double = 0.00,
            val total_item_price: Double = 0.0,
            val user_id: Int? = 0,
            var cartaddon: List<Cartaddon2>? = listOf(),
            var store: Store2? = null,
        ):Serializable{

            /**
             * offer_min_amount and store_packing_charges are strings, so arithmetic on them needs
             * parsing and a null check.
             */
            data class Store2(
                val commission: Double = 0.0,
                val free_delivery: Int? = 0,
                val picture: String? = null,
                val id: Int? = 0,
                val offer_min_amount: String? = "",
                val offer_percent: Int? = 0,
                val store_gst: Double? = 0.0,
                val store_name: String? = "",
                val store_name_ar: String? = "",
                val store_packing_charges: String? = "",
                val store_type_id: Int? = 0
            ):Serializable

            /**
             * No parameter has a default here, so all nine values must be passed, even when they
             * are null.
             */
            data class Cartaddon2(
                var id: Int?,
                var store_cart_id: Int?,
                var store_cart_item_id: Int?,
                var store_item_addons_id: Int?,
                var store_addon_id: Int?,
                var company_id: Int?,
                var addon_price: Int?,
                var addon_name: String?,
                var addon_name_ar: String?
            ):Serializable
        }
    }
}
