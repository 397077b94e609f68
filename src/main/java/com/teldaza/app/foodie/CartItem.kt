package com.teldaza.app.foodie

/** The lines of the current cart, shared by the store, meal and cart screens. */
val cart: MutableList<CartItem> = mutableListOf()

/** Lines of an earlier order to put back into the cart once the store's menu has loaded. */
val cartToReOrder: MutableList<CartItemToReOrder> = mutableListOf()

data class CartItemToReOrder(
    val id: Int,
    val qty: Int,
    val note: String,
    val addons: List<Int>
)

/** One cart line: a product with its chosen addons, note and quantity. */
class CartItem(
    id: Int,
    var qty: Int,
    val addons: List<StoreActivityItem.Product.Itemsaddon2>,
    notes: String,
    item_name: String,
    item_name_ar: String,
    picture: String,
    item_price: Double,
    categoryName: String,
    val item_discount_type: String?,
    val item_discount: Double
) {
    val item_id = id
    val note = notes
    val name = item_name
    val name_ar = item_name_ar
    val image = picture
    val price = item_price
    val store_category_name_ar = categoryName

    /** PERCENTAGE takes that share off the price; any other type subtracts the amount. */
    val priceWithDiscount: Double
        get() = if (item_discount_type == "PERCENTAGE") price * (100 - item_discount) / 100 else price - item_discount

    /** Same product, same addons and same note. */
    fun isTheSameOf(other: CartItem): Boolean =
        item_id == other.item_id && note == other.note && addons.map { it.id } == other.addons.map { it.id }
}
