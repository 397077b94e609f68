/*
 * Holds one order as nested data classes whose fields are all read-only except the order's status:
 * the order holds its store, an optional provider and an invoice, and the invoice holds line items
 * with products and add-ons.
 */
package com.teldaza.app

/**
 * Status can change in place, and because data classes build equals and hashCode from all
 * constructor properties, an order's equality and hash change with it.
 */
data class OrderDetails(
    val id: Int,
    val store: Store,
    var status: String,
    val created_at: String,
    val store_order_invoice_id: String,
    val provider: Provider?,
    val invoice: Invoice
) {
    /**
     * Provider may be null, so callers must handle an order without one.
     */
    data class Provider(
        val id: Int,
        val first_name: String,
        val last_name: String,
        val mobile: String,
        val picture: String
    )

    /**
     * This status is an Int, unlike the order's String status.
     */
    data class Store(
        val id: Int,
        val store_name: String,
        val store_name_ar: String,
        val picture: String,
        val city_id: Int,
        val status: Int
    )

    /**
     * Items is an empty list when the constructor gets no value for it.
     */
    data class Invoice(
        val delivery_amount: Double,
        val tax_amount: Double,
        val discount: Double,
        val store_package_amount: Double,
        val promocode_amount: Double,
        val total_amount: Double,
        val payable: Double,
        val items: List<Item> = emptyList()
    ) {
        /**
         * Note and quantity may be null, while total_item_price is always set.
         */
        data class Item(
            val note: String?,
            val quantity: Int?,
            val total_item_price: Double,
            val product: Product,
            val cartaddon: List<Cartaddon>
        ) {
            data class Product(
                val id: Int,
                val item_name_ar: String,
                val item_name: String
            )

            data class Cartaddon(
                val id: Int
            )
        }
    }
}
