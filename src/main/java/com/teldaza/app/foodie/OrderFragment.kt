/*
 * Shows one store order's live status screen and keeps it current by polling. onCreateView
 * inflates the layout only once, caches the views, applies theme colors and localized labels,
 * builds the five status steps and wires the cancel, details and map buttons. onResume creates a
 * main-thread Handler and calls getData. getData requests the order, parses it into OrderDetails,
 * calls updateOrder, and schedules itself again; onPause clears the Handler's queue so the loop
 * stops. updateOrder fills the invoice figures and the provider card, sets whether cancelling is
 * offered, and maps the status string onto a highlighted step, the cancel alert or the rating
 * dialog.
 */
package com.teldaza.app.foodie

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.gson.GsonBuilder
import com.teldaza.app.BaseFragment
import com.teldaza.app.DefaultUtils
import com.teldaza.app.MainActivity
import com.teldaza.app.OrderDetails
import com.teldaza.app.OrderProductDialog
import com.teldaza.app.R
import com.teldaza.app.RatingDialog
import com.teldaza.app.customNavigate
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showImage
import com.teldaza.app.taxi.TaxiOrderFragment

/**
 * Depends on BaseFragment for appInfo, baseActivity, isArabic, the request helpers and the alert
 * helpers.
 */
class OrderFragment : BaseFragment() {

    /**
     * Root view cached across view recreation; once it is set, onCreateView skips all setup and
     * returns it, so views, colors and listeners are assigned only the first time.
     */
    var v: View? = null
    /**
     * Stays 0 when no argument was passed, and is then used as-is in the request paths and
     * bundles.
     */
    var order_id = 0
    /**
     * Latest parsed order, null until the first successful parse; the details, rating and polling
     * code all read it.
     */
    var order: OrderDetails? = null
    /**
     * Replaced on every onResume and emptied in onPause, so only the current resume cycle's poll
     * is pending.
     */
    var handler: Handler? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Reads the key that newInstance writes; Bundle.getInt yields 0 if the key is absent.
            order_id = it.getInt("order_id")
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Guard that makes the whole setup block run only on the first call.
        if (v == null) {
            val root = inflater.inflate(R.layout.fragment_order, container, false)
            v = root
            root?.apply {
                orderNumTV = findViewById(R.id.orderNumTV)
                orderNumValueTV = findViewById(R.id.orderNumValueTV)
                navCancelButton = findViewById(R.id.navCancelButton)
                stepsRecyclerView = findViewById(R.id.stepsRecyclerView)
                providerCard = findViewById(R.id.providerCard)
                providerCardTitleTV = findViewById(R.id.providerCardTitleTV)
                providerIV = findViewById(R.id.providerIV)
                providerTV = findViewById(R.id.providerTV)
                callButton = findViewById(R.id.callButton)
                mapButton = findViewById(R.id.mapButton)
                subtotalTV = findViewById(R.id.subtotalTV)
                subtotalValueTV = findViewById(R.id.subtotalValueTV)
                taxTV = findViewById(R.id.taxTV)
                taxValueTV = findViewById(R.id.taxValueTV)
                packageTV = findViewById(R.id.packageTV)
                packageValueTV = findViewById(R.id.packageValueTV)
                deliveryTV = findViewById(R.id.deliveryTV)
                deliveryValueTV = findViewById(R.id.deliveryValueTV)
                discountTV = findViewById(R.id.discountTV)
                discountValueTV = findViewById(R.id.discountValueTV)
                promoCodeTV = findViewById(R.id.promoCodeTV)
                promoCodeValueTV = findViewById(R.id.promoCodeValueTV)
                totalTV = findViewById(R.id.totalTV)
                totalValueTV = findViewById(R.id.totalValueTV)
                promoCodeButton = findViewById(R.id.promoCodeButton)
                totalCard = findViewById(R.id.totalCard)
                detailsButton = findViewById(R.id.detailsButton)
                // The back icon goes through the activity's back handling rather than popping the
                // nav controller directly.
                root.setupBackIV {
                    baseActivity.onBackPressed()
                }
            }


            // The promo code button stays hidden on this screen whatever the order data says.
            promoCodeButton.visibility = View.GONE
            totalCard.setCardBackgroundColor(appInfo.colors.primary)
            totalValueTV.setTextColor(appInfo.colors.textOnPrimary)
            totalTV.setTextColor(appInfo.colors.textOnPrimary)
            detailsButton.setBackgroundColor(appInfo.colors.primary)
            detailsButton.setTextColor(appInfo.colors.textOnPrimary)
            navCancelButton.setTextColor(appInfo.colors.textOnPrimary)

            callButton.setBackgroundColor(appInfo.colors.primary)
            callButton.setTextColor(appInfo.colors.textOnPrimary)
            callButton.iconTint = ColorStateList.valueOf(appInfo.colors.textOnPrimary)

            mapButton.setBackgroundColor(appInfo.colors.primary)
            mapButton.setTextColor(appInfo.colors.textOnPrimary)
            mapButton.iconTint = ColorStateList.valueOf(appInfo.colors.textOnPrimary)

            orderNumTV.text = appInfo.strings.getWord("orderNum")
            navCancelButton.text = appInfo.strings.getWord("cancelOrder")
            detailsButton.text = appInfo.strings.getWord("details")
            providerCardTitleTV.text = appInfo.strings.getWord("deliveryPerson")
            callButton.text = appInfo.strings.getWord("call")
            mapButton.text = appInfo.strings.getWord("map")

            subtotalTV.text = appInfo.strings.getWord("cartSubtotal")
            taxTV.text = appInfo.strings.getWord("cartTax")
            packageTV.text = appInfo.strings.getWord("cartPackaging")
            deliveryTV.text = appInfo.strings.getWord("cartDelivery")
            discountTV.text = appInfo.strings.getWord("cartDiscount")
            promoCodeTV.text = appInfo.strings.getWord("promoCode")
            totalTV.text = appInfo.strings.getWord("cartTotal")

            // Index order matters: setStatus selects by position, so 0 to 4 must stay aligned with
            // the status mapping in updateOrder. Every step starts unselected, and index 4 comes
            // from the else branch.
            list = MutableList(5, { i ->
                when (i) {
                    0 -> {
                        Step(appInfo.strings.getWord("orderStatus1"), R.drawable.action_icon, false)

                    }

                    1 -> {
                        Step(appInfo.strings.getWord("orderStatus2"), R.drawable.action_icon, false)
                    }

                    2 -> {
                        Step(appInfo.strings.getWord("orderStatus3"), R.drawable.action_icon, false)
                    }

                    3 -> {
                        Step(appInfo.strings.getWord("orderStatus4"), R.drawable.action_icon, false)
                    }

                    else -> {
                        Step(appInfo.strings.getWord("orderStatus5"), R.drawable.action_icon, false)
                    }
                }
            })

            stepsRecyclerView.layoutManager = LinearLayoutManager(baseActivity)
            // The adapter keeps this same list instance, so setStatus can flip isSelected in place
            // and only needs to notify.
            adapter = Adapter(list)
            stepsRecyclerView.adapter = adapter
            navCancelButton.setOnClickListener {
                // Reasons are fetched on the first tap only; later taps go straight to the dialog
                // once reasonList is set.
                if (reasonList == null) {
                    // Get Reasons
                    pGetReq(
                        "user/reasons?type=ORDER&lang=${DefaultUtils.getLang(baseActivity)}",
                        true, true
                    ) {
                        // On a failed request only the no-internet alert shows and nothing is
                        // stored, so the next tap requests the reasons again.
                        if (it.err != null) {
                            showNoInternetAlert()
                            return@pGetReq
                        }
                        // The handler object is invoked with the whole response.
                        ReasonsLoadedHandler(this@OrderFragment)(it)
                    }
                } else {
                    showCancelDialog()
                }

            }

            detailsButton.setOnClickListener {
                // Does nothing while the order is still unloaded or has no invoice items.
                order?.invoice?.items?.let {
                    val dialog = OrderProductDialog(it)
                    dialog.show(childFragmentManager, "productsF")
                }
            }
            mapButton.setOnClickListener {
                // Passes order_id under the key "orderId", unlike the "order_id" key this fragment
                // reads itself.
                findNavController().customNavigate(
                    this,
                    R.id.action_orderFragment_to_providerTrackingFragment,
                    bundleOf("orderId" to order_id)
                )
            }

        }

        return v
    }

    /**
     * Cancellation reasons, null until loaded; showCancelDialog needs it to be non-null.
     */
    var reasonList: MutableList<TaxiOrderFragment.Reason>? = null
    /**
     * Lists the reasons in Arabic or default text depending on isArabic; the chosen index i picks
     * the entry whose reason_ar is posted with order_id. Calling this while reasonList is null
     * throws at the non-null assertion.
     */
    fun showCancelDialog() {
        showSelectDialog(appInfo.strings.getWord("cancelOrderTitle"),
            reasonList!!.map {
                if (isArabic) {
                    it.reason_ar
                } else {
                    it.reason
                }
            }) { i ->

            reasonList?.let {
                pPostReq(
                    "user/order/cancel/request", mapOf(
                        "id" to order_id,
                        "cancel_reason" to it[i].reason_ar
                    ), true, true, CancelResultHandler(this@OrderFragment)
                )
            }


        }
    }

    /**
     * Each resume starts a fresh Handler and polls at once, so returning to the screen refreshes
     * the order immediately.
     */
    override fun onResume() {
        super.onResume()
        handler = Handler(Looper.getMainLooper())
        getData()
    }

    override fun onPause() {
        super.onPause()
        // Passing null removes every pending callback, which cancels the scheduled getData and
        // ends the polling loop until the next resume.
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * The third request flag is true only while order is still null, that is, before the first
     * successful load.
     */
    fun getData() {
        pGetReq("user/store/order/$order_id", false, order == null) {
            if (it.err != null) {
                showNoInternetAlert()
                return@pGetReq
            }
            try {
                // A parse failure is caught and ignored, so the previous order and screen stay as
                // they were until a later poll succeeds.
                order = GsonBuilder().create().fromJson(it.res.toString(), OrderDetails::class.java)
                Log.e("status", order?.status ?: "")
                updateOrder()
            } catch (e: Exception) {
            }

        }
        // Poll the order again after the configured interval
        handler?.postDelayed({
            // Scheduled right after the request is started, not in its callback, so the interval
            // counts from the request start and the next poll does not wait for this response.
            getData()
        }, appInfo.values.getDouble("orderUpdateTimer").toLong())
    }

    /**
     * Does nothing while order is null. Titles the nav bar with the store name in the current
     * language, then renders every field from the same snapshot.
     */
    private fun updateOrder() {
        order?.let {
            val title = if (isArabic) {
                it.store.store_name_ar
            } else {
                it.store.store_name
            }
            v?.let { root ->
                root.setNavTitle(title)
            }

            orderNumValueTV.text = it.store_order_invoice_id
            // Amounts are truncated to whole numbers before display, e.g. 12.9 becomes "12"; no
            // currency or rounding is applied.
            deliveryValueTV.text = it.invoice.delivery_amount.toInt().toString()
            taxValueTV.text = it.invoice.tax_amount.toInt().toString()
            discountValueTV.text = it.invoice.discount.toInt().toString()
            packageValueTV.text = it.invoice.store_package_amount.toInt().toString()
            promoCodeValueTV.text = it.invoice.promocode_amount.toInt().toString()
            subtotalValueTV.text = it.invoice.total_amount.toInt().toString()
            totalValueTV.text = it.invoice.payable.toInt().toString()

            // The provider card shows only once a provider is present in the response, and hides
            // again if a later poll has none.
            if (it.provider == null) {
                providerCard.visibility = View.GONE
            } else {
                providerCard.visibility = View.VISIBLE
                baseActivity.showImage(it.provider.picture, providerIV)
                providerTV.text = "${it.provider.first_name} ${it.provider.last_name}"
            }

            // Cancelling is offered only while the status is exactly ORDERED; any later status
            // hides the button on the next poll.
            if (it.status == "ORDERED") {
                navCancelButton.visibility = View.VISIBLE
            } else {
                navCancelButton.visibility = View.GONE
            }

            // ORDERED maps to 0, RECEIVED and SEARCHING to 1, STARTED, PROCESSING and REACHED to
            // 2, PICKEDUP to 3, ARRIVED to 4, and COMPLETED to 5, which clears every highlight.
            // CANCELLED and any unlisted status keep the previous highlight.
            when (it.status) {
                "STARTED" -> {
                    setStatus(2)
                }

                "CANCELLED" -> {
                    // Shown once; later polls that still report CANCELLED skip it while an alert
                    // is on screen.
                    if (baseActivity.supportFragmentManager.findFragmentByTag("customAlertDialog") == null) {
                        // Closing the alert runs the activity's back handling, which leaves this
                        // screen.
                        showErrorAlert(appInfo.strings.getWord("orderCanceled")) {
                            baseActivity.onBackPressed()
                        }
                    }
                }

                "ORDERED" -> {
                    setStatus(0)
                }

                "RECEIVED" -> {
                    setStatus(1)
                }

                "ARRIVED" -> {
                    setStatus(4)
                }

                "PICKEDUP" -> {
                    setStatus(3)
                }

                "SEARCHING" -> {
                    setStatus(1)
                }

                "PROCESSING" -> {
                    setStatus(2)
                }

                "COMPLETED" -> {
                    setStatus(5)
                    // Shown once; later polls that report COMPLETED skip it while the dialog is open.
                    if (childFragmentManager.findFragmentByTag("rating") == null) showRating()
                }

                "REACHED" -> {
                    setStatus(2)
                }


            }

        }
    }

    /**
     * The dialog callback ignores its first argument and posts the provider rating, shop rating
     * and comment for the current order. shopid falls back to 0 when the order has no store.
     */
    private fun showRating() {
        val dialog = RatingDialog { _, providerRating, shopRating, comment ->
            order?.let {
                pPostReq(
                    "user/store/order/rating",
                    mapOf(
                        "request_id" to it.id,
                        "rating" to providerRating,
                        "comment" to comment,
                        "shopid" to (it.store?.id ?: 0),
                        "shoprating" to shopRating
                    ),
                    true, true, RatingResultHandler(this@OrderFragment)
                )
            }
        }
        // The "rating" tag is the one updateOrder looks up to avoid opening a second dialog while
        // polling.
        dialog.show(childFragmentManager, "rating")

    }


    /**
     * Marks only `step` as selected and clears the rest. A value outside 0..4 clears every step.
     */
    private fun setStatus(step: Int) {

        list.size.let {
            for (i in 0 until it) {
                list[i].isSelected = i == step
            }
        }
        // Every cell is rebound because any of them may have changed, e.g. setStatus(3) turns
        // index 3 on and whichever index was on before off.
        adapter.notifyDataSetChanged()
    }

    /**
     * Draws the status steps. Selected cells use the app's primary colors, and unselected cells go
     * back to the colors the layout had when it was inflated.
     */
    class Adapter(var list: MutableList<Step>) : RecyclerView.Adapter<Adapter.VH>() {

        /**
         * Default card color of cell_order_status, captured in onCreateViewHolder and reused when
         * unselected cells are bound.
         */
        var cellBackgroundColor = 0
        var textColor = 0


        /**
         * Looks up its three views once at creation, so binding does no findViewById calls.
         */
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val card: MaterialCardView = itemView.findViewById(R.id.card)
            val iv: ImageView = itemView.findViewById(R.id.iv)
            val textView: TextView = itemView.findViewById(R.id.textView)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {

            val itemVH = VH(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_order_status,
                    parent,
                    false
                )
            )

            // Read before any binding has recolored the new view, so these are the layout's own
            // defaults. Each new holder overwrites them with the same values.
            cellBackgroundColor = itemVH.card.cardBackgroundColor.defaultColor
            textColor = itemVH.textView.textColors.defaultColor

            return itemVH
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.textView.text = list[position].text
            holder.iv.setImageResource(list[position].image)
            if (list[position].isSelected) {
                // Reads theme colors through the context cast to MainActivity; hosting the list in
                // any other activity would throw ClassCastException here.
                holder.card.setCardBackgroundColor((holder.itemView.context as MainActivity).appInfo.colors.primary)
                holder.iv.imageTintList =
                    ColorStateList.valueOf((holder.itemView.context as MainActivity).appInfo.colors.textOnPrimary)
                holder.textView.setTextColor((holder.itemView.context as MainActivity).appInfo.colors.textOnPrimary)
            } else {
                // The reset is needed because holders are recycled; without it, a cell that was
                // once selected would keep the primary colors.
                holder.card.setCardBackgroundColor(cellBackgroundColor)
                holder.iv.imageTintList = ColorStateList.valueOf(textColor)
                holder.textView.setTextColor(textColor)
            }
        }
    }

    /**
     * isSelected is mutable so setStatus can change the shared list in place.
     */
    data class Step(
        val text: String,
        val image: Int,
        var isSelected: Boolean
    )

    /**
     * Nested shape of a store order with every field nullable. Because every parameter has a
     * default, Kotlin also generates a no-argument constructor, and fields left unset keep these
     * defaults. Fields typed Any? accept any value.
     */
    data class Order(
        val admin_service_id: Int? = 0,
        val cancel_reason: Any? = Any(),
        val cancelled_by: Any? = Any(),
        val city_id: Int? = 0,
        val company_id: Int? = 0,
        val country_id: Int? = 0,
        val created_at: String? = "",
        val currency: String? = "",
        val delivery: Delivery? = Delivery(),
        val delivery_address: String? = "",
        val delivery_date: String? = "",
        val deliveryaddress: Deliveryaddress? = Deliveryaddress(),
        val id: Int? = 0,
        val invoice: Invoice? = Invoice(),
        val note: Any? = Any(),
        val order_otp: String? = "",
        val order_ready_status: Int? = 0,
        val order_ready_time: Int? = 0,
        val order_type: String? = "",
        val paid: Any? = Any(),
        val pickup: Pickup? = Pickup(),
        val pickup_address: String? = "",
        val promocode_id: Int? = 0,
        val provider: Provider? = Provider(),
        val provider_id: Int? = 0,
        val provider_rated: Int? = 0,
        val provider_vehicle_id: Any? = Any(),
        val request_type: String? = "",
        val route_key: String? = "",
        val schedule_datetime: Any? = Any(),
        val schedule_status: Int? = 0,
        val status: String? = "",
        val store: Store? = Store(),
        val store_id: Int? = 0,
        val store_order_invoice_id: String? = "",
        val user: User? = User(),
        val user_address_id: Int? = 0,
        val user_id: Int? = 0,
        val user_rated: Int? = 0
    ) {
        // Store pickup details, including the location coordinates and a nested store type.
        data class Pickup(
            val contact_number: String? = "",
            val id: Int? = 0,
            val latitude: Double? = 0.0,
            val longitude: Double? = 0.0,
            val picture: String? = "",
            val store_location: String? = "",
            val store_name: String? = "",
            val store_type_id: Int? = 0,
            val storetype: Storetype? = Storetype()
        ) {
            data class Storetype(
                val category: String? = "",
                val company_id: Int? = 0,
                val id: Int? = 0,
                val name: String? = "",
                val status: Int? = 0
            )
        }

        // Delivery address reference holding an id and coordinates.
        data class Deliveryaddress(
            val id: Int? = 0,
            val latitude: Double? = 0.0,
            val longitude: Double? = 0.0,
            val map_address: Any? = Any()
        )

        // The ordering customer's profile, including contact details and wallet_balance.
        data class User(
            val city_id: Int? = 0,
            val country_code: String? = "",
            val country_id: Int? = 0,
            val created_at: String? = "",
            val currency_symbol: String? = "",
            val email: String? = "",
            val first_name: String? = "",
            val gender: String? = "",
            val id: Int? = 0,
            val language: String? = "",
            val last_name: String? = "",
            val latitude: Any? = Any(),
            val login_by: String? = "",
            val longitude: Any? = Any(),
            val mobile: String? = "",
            val payment_mode: String? = "",
            val picture: String? = "",
            val rating: String? = "",
            val state_id: Int? = 0,
            val status: Int? = 0,
            val user_type: String? = "",
            val wallet_balance: Double? = 0.0
        )

        // Delivery location, including the flat number and street.
        data class Delivery(
            val flat_no: String? = "",
            val id: Int? = 0,
            val latitude: Double? = 0.0,
            val longitude: Double? = 0.0,
            val map_address: Any? = Any(),
            val street: String? = ""
        )

        // Store summary; store_name_ar holds the Arabic name alongside store_name.
        data class Store(
            val id: Int? = 0,
            val latitude: Double? = 0.0,
            val longitude: Double? = 0.0,
            val store_name: String? = "",
            val store_type_id: Int? = 0,
            val estimated_delivery_time: String? = "",
            val storetype: Storetype? = Storetype(),
            val store_name_ar: String? = ""
        ) {
            data class Storetype(
                val category: String? = "",
                val company_id: Int? = 0,
                val id: Int? = 0,
                val name: String? = "",
                val status: Int? = 0
            )
        }

        // Invoice amounts as Doubles; all default to 0.0.
        data class Invoice(
            val delivery_amount: Double? = 0.0,
            val tax_amount: Double? = 0.0,
            val discount: Double? = 0.0,
            val store_package_amount: Double? = 0.0,
            val promocode_amount: Double? = 0.0,
            val total_amount: Double? = 0.0,
            val payable: Double? = 0.0
        )

        // Assigned provider, including name, contact details, coordinates and picture.
        data class Provider(
            val country_code: String? = "",
            val first_name: String? = "",
            val id: Int? = 0,
            val last_name: String? = "",
            val latitude: Double? = 0.0,
            val longitude: Double? = 0.0,
            val mobile: String? = "",
            val picture: String? = "",
            val rating: String? = ""
        )
    }

    /**
     * All views below are assigned in the first onCreateView pass. Touching them earlier throws
     * UninitializedPropertyAccessException, which is why polling starts only in onResume.
     */
    lateinit var callButton: MaterialButton
    lateinit var promoCodeButton: MaterialButton
    lateinit var totalValueTV: TextView
    lateinit var totalTV: TextView
    lateinit var totalCard: MaterialCardView
    lateinit var promoCodeValueTV: TextView
    lateinit var deliveryValueTV: TextView
    lateinit var taxValueTV: TextView
    lateinit var packageValueTV: TextView
    lateinit var subtotalValueTV: TextView
    lateinit var promoCodeTV: TextView
    lateinit var discountValueTV: TextView
    lateinit var discountTV: TextView
    lateinit var packageTV: TextView
    lateinit var deliveryTV: TextView
    lateinit var taxTV: TextView
    lateinit var subtotalTV: TextView
    lateinit var providerCardTitleTV: TextView

    lateinit var mapButton: MaterialButton
    lateinit var providerTV: TextView
    lateinit var providerIV: ImageView
    lateinit var providerCard: MaterialCardView
    /**
     * Created once in onCreateView and notified by setStatus.
     */
    lateinit var adapter: Adapter
    lateinit var stepsRecyclerView: RecyclerView
    lateinit var orderNumValueTV: TextView
    lateinit var orderNumTV: TextView
    lateinit var detailsButton: MaterialButton
    /**
     * Same instance as the adapter's list, so changes made here show up after a notify.
     */
    lateinit var list: MutableList<Step>
    /**
     * Typed as TextView even though it works as a button; it only needs click handling, text and
     * visibility.
     */
    lateinit var navCancelButton: TextView

    companion object {
        @JvmStatic
        fun newInstance(order_id: Int) =
            OrderFragment().apply {
                // Writes order_id under the "order_id" key that onCreate reads back.
                arguments = Bundle().apply {
                    putInt("order_id", order_id)
                }
            }
    }
}
