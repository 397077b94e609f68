/*
 * Shows one past order's invoice in a full-screen dialog. The dialog has a store-name header, a
 * list of the ordered products, the fee and total rows, and a reorder action. onCreateView
 * inflates and fills the layout once, taking colors, labels and feature flags from the
 * MainActivity's appInfo and amounts from order.invoice. Tapping reorder runs store-status and
 * city checks, and unless several orders are allowed, a server check for pending requests. Only
 * then does reOrder copy the items into cartToReOrder, dismiss the dialog and hand the store id to
 * completion.
 */
package com.teldaza.app

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.teldaza.app.foodie.CartItemToReOrder
import com.teldaza.app.foodie.cartToReOrder

class HistoryInvoiceDialog(): DialogFragment() {
    /**
     * Set only by the secondary constructor. The no-arg constructor leaves this and completion
     * uninitialized, so reading either one then throws.
     */
    lateinit var order: OrderDetails
    lateinit var completion: (storeID: Int)->Unit
    constructor(order: OrderDetails, completion: (storeID: Int)->Unit) : this() { this.order = order; this.completion = completion }

    lateinit var titleTV: TextView
    lateinit var closeButton: ImageView
    lateinit var recyclerView: RecyclerView
    lateinit var titleRL: RelativeLayout
    lateinit var totalTV: TextView
    lateinit var subtotalTV: TextView
    lateinit var subtotalValueTV: TextView
    lateinit var packageTV: TextView
    lateinit var packageValueTV: TextView
    private lateinit var deliveryTV: TextView
    lateinit var deliveryValueTV: TextView
    lateinit var discountTV: TextView
    lateinit var discountValueTV: TextView
    lateinit var taxRL: RelativeLayout
    lateinit var promoCodeTV: TextView
    lateinit var promoCodeValueTV: TextView
    lateinit var taxTV: TextView
    lateinit var taxValueTV: TextView
    lateinit var totalValueTV: TextView
    lateinit var promoCodeButton: MaterialButton
    lateinit var totalCard: MaterialCardView
    lateinit var reOrderTV: TextView


    /**
     * Caches the inflated root. A repeated onCreateView call returns the same view with its
     * listeners instead of inflating and binding again.
     */
    var v: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_history_invoice, container,
                false)
            v?.let {
                titleTV = it.findViewById(R.id.titleTV)
                closeButton = it.findViewById(R.id.closeButton)
                titleRL = it.findViewById(R.id.titleRL)
                // The host activity is cast to MainActivity here, so any other host throws a
                // ClassCastException.
                val colors = (requireActivity() as MainActivity).appInfo.colors
                closeButton.imageTintList = ColorStateList.valueOf(colors.textOnPrimary)
                titleTV.setTextColor(colors.textOnPrimary)
                titleRL.setBackgroundColor(colors.primary)
                val lang = DefaultUtils.getLang(requireActivity())
                // A language code of "ar" picks the Arabic store name, and any other value picks
                // the default name.
                titleTV.text = if (lang == "ar") order.store.store_name_ar else order.store.store_name
                recyclerView = it.findViewById(R.id.recyclerView)
                recyclerView.adapter = Adapter(order.invoice.items)
                recyclerView.layoutManager = LinearLayoutManager(requireActivity())
                closeButton.setOnClickListener { dismiss() }
                subtotalTV = it.findViewById(R.id.subtotalTV)
                subtotalValueTV = it.findViewById(R.id.subtotalValueTV)
                taxRL = it.findViewById(R.id.taxRL)
                taxTV = it.findViewById(R.id.taxTV)
                taxValueTV = it.findViewById(R.id.taxValueTV)
                packageTV = it.findViewById(R.id.packageTV)
                packageValueTV = it.findViewById(R.id.packageValueTV)
                deliveryTV = it.findViewById(R.id.deliveryTV)
                deliveryValueTV = it.findViewById(R.id.deliveryValueTV)
                discountTV = it.findViewById(R.id.discountTV)
                discountValueTV = it.findViewById(R.id.discountValueTV)
                promoCodeTV = it.findViewById(R.id.promoCodeTV)
                promoCodeValueTV = it.findViewById(R.id.promoCodeValueTV)
                totalTV = it.findViewById(R.id.totalTV)
                totalValueTV = it.findViewById(R.id.totalValueTV)
                promoCodeButton = it.findViewById(R.id.promoCodeButton)
                totalCard = it.findViewById(R.id.totalCard)
                reOrderTV = it.findViewById(R.id.reOrderTV)

                // The promo code button is always hidden in this history view.
                promoCodeButton.visibility = View.GONE
                val appInfo = (requireActivity() as MainActivity).appInfo
                reOrderTV.setTextColor(appInfo.colors.textOnPrimary)
                // When the "reOrder" flag is false, the reorder text is hidden and its listener
                // can't be reached.
                if (!appInfo.bools.getBool("reOrder"))
                    reOrderTV.visibility = View.GONE
                totalCard.setCardBackgroundColor(appInfo.colors.primary)
                totalValueTV.setTextColor(appInfo.colors.textOnPrimary)
                totalTV.setTextColor(appInfo.colors.textOnPrimary)
                subtotalTV.text = appInfo.strings.getWord("cartSubtotal")
                taxTV.text = appInfo.strings.getWord("cartTax")
                packageTV.text = appInfo.strings.getWord("cartPackaging")
                deliveryTV.text = appInfo.strings.getWord("cartDelivery")
                discountTV.text = appInfo.strings.getWord("cartDiscount")
                promoCodeTV.text = appInfo.strings.getWord("promoCode")
                totalTV.text = appInfo.strings.getWord("cartTotal")

                // If these amounts are floating-point, toInt drops the fraction toward zero, so
                // 12.75 shows as 12.
                deliveryValueTV.text = order.invoice.delivery_amount.toInt().toString()
                taxValueTV.text = order.invoice.tax_amount.toInt().toString()
                discountValueTV.text = order.invoice.discount.toInt().toString()
                packageValueTV.text = order.invoice.store_package_amount.toInt().toString()
                promoCodeValueTV.text = order.invoice.promocode_amount.toInt().toString()
                // The subtotal row shows total_amount, while the total row shows payable.
                subtotalValueTV.text = order.invoice.total_amount.toInt().toString()
                totalValueTV.text = order.invoice.payable.toInt().toString()

                reOrderTV.text = appInfo.strings.getWord("reOrder")
                reOrderTV.setOnClickListener {
                    // The checks run in order and each one returns early, so only the first
                    // failing condition raises an alert. For example, a store with status 0 in
                    // another city reports only that it is out of service.
                    if (order.store.status == 0) {
                        (requireActivity() as BaseActivity).showAlert(appInfo.strings.getWord("storeOutOfService"))

                        return@setOnClickListener
                    }
                    if (order.store.city_id != DefaultUtils.getCityId(requireActivity())) {
                        (requireActivity() as BaseActivity).showAlert(appInfo.strings.getWord("storeOutOfCity"))

                        return@setOnClickListener
                    }
                    // With "severalOrders" off, the reorder goes ahead only if the server's "data"
                    // array is empty. A non-empty array shows the previous-order alert instead.
                    if (!appInfo.bools.getBool("severalOrders")) {
                        // Reorder only if the user has no pending request at a store
                        (requireActivity() as BaseActivity).pGetReq(
                            "user/store/check/request",
                            false,
                            true) {
                            // When the response has no res, neither an alert nor a reorder
                            // happens.
                            if (it.res != null) {
                                val arr = it.res.getJSONArray("data")
                                if (arr.length()>0) {
                                    (requireActivity() as BaseActivity).showAlert(appInfo.strings.getWord("youHavePreviousOrder"))
                                } else {
                                    reOrder()
                                }
                            }
                        }
                    } else {
                        reOrder()
                    }
                }

                // Visibility is set in both branches, so the tax row matches the flag whatever the
                // layout's default is.
                if (appInfo.bools.getBool("showTaxInHistory"))
                    taxRL.visibility = View.VISIBLE else
                    taxRL.visibility = View.GONE
            }
            // Lets a back press or an outside touch dismiss the dialog.
            isCancelable = true
        }
        return v
    }

    /**
     * Binds each invoice item to one product cell, and the list length sets the row count.
     */
    class Adapter(val list: List<OrderDetails.Invoice.Item>): RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_order_product,
                parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The language is read on every bind, so names follow the current setting whenever
            // rows are recycled.
            val lang = DefaultUtils.getLang(holder.itemView.context)
            holder.nameTV.text = if (lang == "ar") list[position].product.item_name_ar else
                                list[position].product.item_name
            holder.countTV.text = list[position].quantity.toString()
            // The item price is shown the same whole-number way as the invoice totals above.
            holder.priceTV.text = list[position].total_item_price.toInt().toString()
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * The three text views are looked up once per holder, so binds reuse them instead of
         * searching the cell each time.
         */
        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            val nameTV: TextView = itemView.findViewById(R.id.nameTV)
            val priceTV: TextView = itemView.findViewById(R.id.priceTV)
            val countTV: TextView = itemView.findViewById(R.id.countTV)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a full-screen, no-title theme so the invoice covers the whole screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // An instance restored from saved state is dismissed right away, because its order and
        // completion were never set.
        if (savedInstanceState != null) dismiss()
    }

    /**
     * Builds a bare Dialog with a full-size empty RelativeLayout. DialogFragment then places the
     * view from onCreateView into this dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val viewGroup = RelativeLayout(activity)
        viewGroup.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT)
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(viewGroup)
        // The transparent background and match-parent size make the window fill the screen with no
        // default frame. The !! throws if the dialog has no window.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT)
        return dialog
    }

    /**
     * Each invoice item becomes one CartItemToReOrder holding the product id, the quantity
     * defaulting to 1, the note defaulting to "", and the addon ids. For example, quantity null,
     * note null and addons 4 and 9 give (productId, 1, "", [4, 9]).
     */
    fun reOrder() {
        for (item in order.invoice.items) {
            val addons = arrayListOf<Int>()
            for (addon in item.cartaddon) {
                addons.add(addon.id)
            }
            val cartItem = CartItemToReOrder(item.product.id,
                item.quantity ?: 1,
                item.note ?: "",
                addons)
            // Items are appended to the shared cartToReOrder without clearing it, so any entries
            // already there stay.
            cartToReOrder.add(cartItem)
        }
        // The dialog is dismissed first, and then completion receives the store id of this order.
        dismiss()
        completion(order.store.id)
    }

}
