/*
 * Shows one store's cart, lets the user change quantities, pick a delivery type, payment mode,
 * address and promo code, and places the order. onCreateView builds and wires the screen only
 * once. Every change to a quantity, promo reply, delivery fee reply or address choice ends in
 * updateTotals, which recomputes all amounts from the shared cart list and the store's rates. The
 * selected address lives in MainActivity's view model: the address dialog writes it, and the
 * observer here reads it to set the address field, address_id and delivery fees. Checkout checks
 * the minimum amount and the address, asks for confirmation, then posts prepareJson's order and,
 * when the reply has an id, clears the cart and opens the order screen.
 */
package com.teldaza.app.foodie

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.GsonBuilder
import com.teldaza.app.AddressModel
import com.teldaza.app.AppInfo
import com.teldaza.app.BaseFragment
import com.teldaza.app.DefaultUtils
import com.teldaza.app.MainActivity
import com.teldaza.app.NodeIV
import com.teldaza.app.R
import com.teldaza.app.SelectAddressDialog
import com.teldaza.app.StoreDetails
import com.teldaza.app.customNavigate
import com.teldaza.app.getDoubleValue
import com.teldaza.app.getStringValue
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showImage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the views and the order state that the totals and checkout read: deliveryType, address_id,
 * deliveryFees and promoCode. The cart it edits is shared with the Adapter, which reads it
 * directly.
 */
class CartFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(store: Store) = CartFragment().apply {
            arguments = Bundle().apply {
                putSerializable("store", store)
            }
        }
    }

    lateinit var subtotalValueTV: TextView
    lateinit var recyclerView: RecyclerView
    lateinit var store: StoreDetails
    private lateinit var subtotalRL: RelativeLayout
    private lateinit var subtotalTV: TextView
    private lateinit var taxTV: TextView
    /**
     * Latest fee from user/getDelivery. It stays 0.0 until the first reply and is set back to 0.0
     * when a reply has no body.
     */
    var deliveryFees = 0.0
    lateinit var deliveryTextInputLayout: TextInputLayout
    /**
     * null means no address is chosen, and choosing takeaway sets it to 0. For other delivery
     * types, checkout needs a value that is neither.
     */
    var address_id: Int? = null
    lateinit var paymentTextInputLayout: TextInputLayout
    lateinit var taxValueTV: TextView
    lateinit var packageValueTV: TextView
    lateinit var deliveryAppCompatTextView: AutoCompleteTextView
    lateinit var paymentAppCompatTextView: AutoCompleteTextView
    lateinit var checkoutButton: MaterialButton
    lateinit var adapter: Adapter
    lateinit var deliveryValueTV: TextView
    lateinit var discountValueTV: TextView
    lateinit var totalValueTV: TextView
    lateinit var packageTV: TextView
    lateinit var totalTV: TextView
    lateinit var promoCodeTV: TextView
    private lateinit var discountTV: TextView
    lateinit var addressTextInputEditText: TextInputEditText
    lateinit var addressTextInputLayout: TextInputLayout
    private lateinit var promoCodeRL: RelativeLayout
    /**
     * Set only by a successful user/checkPromo reply. While it is null the promo amount is 0 and
     * the add button is shown.
     */
    var promoCode: PromoCode? = null
    lateinit var promoCodeButton: MaterialButton
    lateinit var promoCodeValueTV: TextView
    lateinit var packageRL: RelativeLayout
    lateinit var taxRL: RelativeLayout
    lateinit var deliveryRL: RelativeLayout
    lateinit var discountRL: RelativeLayout
    /**
     * Filled on the first tap of the address field. It stays null until a reply with an array
     * arrives, so a failed load is tried again on the next tap.
     */
    var mAddressList: MutableList<AddressModel>? = null
    lateinit var totalCard: MaterialCardView
    private lateinit var deliveryTV: TextView
    lateinit var cardView: MaterialCardView
    lateinit var promoTV: TextView
    /**
     * Same list, in the same order, as the delivery dropdown, so a clicked position maps straight
     * to a type.
     */
    var deliveryTypeList: List<AppInfo.OrderDeliveryType> = ArrayList()


    /**
     * Sent as order_type at checkout and as the deliveryType query of user/getDelivery. The
     * dropdown listener overwrites it.
     */
    var deliveryType = "DELIVERY"
    /**
     * Kept across view recreation so that onCreateView inflates and wires the screen only once.
     * Later calls return the same view and skip all setup, so listeners and the address observer
     * are not registered twice.
     */
    var v: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The store must be read here, before onCreateView uses it for the title and all
            // rates.
            store = it.getSerializable("store") as StoreDetails
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_cart, container, false)
            v?.apply {
                setNavTitle(
                    if (isArabic) store.store_name_ar else store.store_name
                )
                setupBackIV {
                    baseActivity.onBackPressed()
                }
                // These lookups run inside v.apply, so findViewById searches the newly inflated
                // layout.
                subtotalRL = findViewById(R.id.subtotalRL)
                subtotalTV = findViewById(R.id.subtotalTV)
                subtotalValueTV = findViewById(R.id.subtotalValueTV)
                recyclerView = findViewById(R.id.recyclerView)
                checkoutButton = findViewById(R.id.checkoutButton)
                totalCard = findViewById(R.id.totalCard)
                taxRL = findViewById(R.id.taxRL)
                taxTV = findViewById(R.id.taxTV)
                taxValueTV = findViewById(R.id.taxValueTV)
                packageRL = findViewById(R.id.packageRL)
                packageTV = findViewById(R.id.packageTV)
                packageValueTV = findViewById(R.id.packageValueTV)
                deliveryRL = findViewById(R.id.deliveryRL)
                deliveryTV = findViewById(R.id.deliveryTV)
                deliveryValueTV = findViewById(R.id.deliveryValueTV)
                discountRL = findViewById(R.id.discountRL)
                discountTV = findViewById(R.id.discountTV)
                discountValueTV = findViewById(R.id.discountValueTV)
                totalTV = findViewById(R.id.totalTV)
                totalValueTV = findViewById(R.id.totalValueTV)
                deliveryAppCompatTextView = findViewById(R.id.deliveryAppCompatTextView)
                paymentAppCompatTextView = findViewById(R.id.paymentAppCompatTextView)
                deliveryTextInputLayout = findViewById(R.id.deliveryTextInputLayout)
                paymentTextInputLayout = findViewById(R.id.paymentTextInputLayout)
                promoCodeRL = findViewById(R.id.promoCodeRL)
                promoCodeTV = findViewById(R.id.promoCodeTV)
                promoCodeButton = findViewById(R.id.promoCodeButton)
                promoCodeValueTV = findViewById(R.id.promoCodeValueTV)
                cardView = findViewById(R.id.cardView)
                promoTV = findViewById(R.id.promoTV)
                addressTextInputLayout = findViewById(R.id.addressTextInputLayout)
                addressTextInputEditText = findViewById(R.id.addressTextInputEditText)

            }
            promoTV.text = appInfo.strings.getWord("storeGivePromoMessage")
            // The promo banner shows only when give_promo is 1 and the app flag isPromoEnable is
            // on. Any other give_promo value hides it.
            if (store.give_promo == 1) {
                if (appInfo.bools.getBool("isPromoEnable")) {
                    cardView.visibility = View.VISIBLE
                } else {
                    cardView.visibility = View.GONE
                }
            } else {
                cardView.visibility = View.GONE
            }
            cardView.setCardBackgroundColor(appInfo.colors.primary)
            subtotalTV.text = appInfo.strings.getWord("cartSubtotal")
            taxTV.text = appInfo.strings.getWord("cartTax")
            packageTV.text = appInfo.strings.getWord("cartPackaging")
            deliveryTV.text = appInfo.strings.getWord("cartDelivery")
            discountTV.text = appInfo.strings.getWord("cartDiscount")
            promoCodeTV.text = appInfo.strings.getWord("promoCode")
            totalTV.text = appInfo.strings.getWord("cartTotal")
            checkoutButton.text = appInfo.strings.getWord("cartCheckout")
            promoCodeButton.text = appInfo.strings.getWord("add")
            checkoutButton.setBackgroundColor(appInfo.colors.primary)
            promoCodeButton.setBackgroundColor(appInfo.colors.primary)
            totalCard.setCardBackgroundColor(appInfo.colors.primary)
            checkoutButton.setTextColor(appInfo.colors.textOnPrimary)
            totalTV.setTextColor(appInfo.colors.textOnPrimary)
            totalValueTV.setTextColor(appInfo.colors.textOnPrimary)
            promoCodeButton.setTextColor(appInfo.colors.textOnPrimary)
            recyclerView.layoutManager = LinearLayoutManager(baseActivity)
            // The dialog returns the typed code, which is checked against this store on the server
            // before it is applied.
            promoCodeButton.setOnClickListener {
                showPromoCodeCheckDialog { promo ->
                    Log.e(
                        "url",
                        "user/checkPromo?lang=${DefaultUtils.getLang(baseActivity)}" +
                                "&promo=${promo}&store_name=${store.store_name}"
                    )
                    pGetReq(
                        "user/checkPromo?lang=${DefaultUtils.getLang(baseActivity)}" +
                                "&promo=${promo}&store_name=${store.store_name}", false, true
                    ) {
                        // A transport error shows the connection alert. A reply with a non-empty
                        // error field shows that text and leaves promoCode unchanged.
                        if (it.err != null) showNoInternetAlert()
                        else if (it.res != null) {
                            if (it.res.getStringValue("error") != "") showAlert(
                                it.res.getStringValue(
                                    "error"
                                )
                            ) else {
                                val json = it.res.toString()
                                val gson = GsonBuilder().create()
                                // The whole reply is parsed as a PromoCode. updateTotals then
                                // applies it and, through getPromoCodeValue, hides the add button.
                                this.promoCode = gson.fromJson(json, PromoCode::class.java)
                                updateTotals()
                            }
                        }
                    }
                }
            }
            deliveryTextInputLayout.hint = appInfo.strings.getWord("cartDeliveryType")
            // Only delivery types whose cities include the user's city id are offered. The same
            // filter is applied to payment modes below.
            val deliveryTypes = appInfo.orderDeliveryTypes.filter {
                it.cities.contains(DefaultUtils.getCityId(baseActivity))
            }.toMutableList()
            // A store whose extradlv is exactly 0.0 loses the PRIME option. Only the first PRIME
            // entry is removed.
            if (store.extradlv == 0.0) {
                val index = deliveryTypes.indexOfFirst {
                    it.name == "PRIME"
                }
                if (index != -1) {
                    deliveryTypes.removeAt(
                        index
                    )
                }
            }
            checkoutButton.setOnClickListener {
                // Check minimum offer before order
                val offerAmount = store.offer_min_amount.toDoubleOrNull()
                if (offerAmount != null) {
                    if (getSubtotal() < offerAmount) {
                        showAlert(
                            appInfo.strings
                                .getWord("minOrderMessage")
                                .replace("###", offerAmount.toInt().toString())
                        )
                        return@setOnClickListener
                    }
                }
                // Takeaway needs no address. The ## placeholder is replaced before #, because
                // replacing # first would also eat the characters of ##. The total uses the same
                // formula as updateTotals.
                if (deliveryType == "TAKEAWAY") {
                    showConfirmAlert(
                        appInfo.strings.getWord("cartConfirmTAKEAWAY")
                            .replace(
                                "##",
                                (getSubtotal() + getTax() + getPackage() + getDelivery() -
                                        getDiscount() -
                                        getPromoCodeValue())
                                    .toInt().toString()
                            )
                            .replace(
                                "#",
                                deliveryAppCompatTextView.text.toString()
                            ),
                        true
                    ) {
                        // prepareJson receives 0 when address_id is null.
                        pPostJson(
                            "user/checkoutDirect", prepareJson(address_id ?: 0)
                        ) {
                            if (it.err != null) {
                                showNoInternetAlert()
                            } else {
                                // On success the cart is emptied and the stack is popped back to
                                // mainFragment before the order screen opens. A reply without an
                                // id keeps the cart and the screen and shows the alert.
                                try {
                                    val orderId = it.res?.getInt("id")
                                    cart.clear()
                                    findNavController().popBackStack(R.id.mainFragment, false)
                                    findNavController().customNavigate(
                                        this,
                                        R.id.action_mainFragment_to_orderFragment,
                                        bundleOf("order_id" to orderId)
                                    )

                                } catch (_: JSONException) {
                                    showNoInternetAlert()
                                }
                            }
                        }
                    }
                } else {
                    // Any type other than TAKEAWAY needs a chosen address. null comes from the
                    // observer's empty address, and 0 from an earlier takeaway choice.
                    if (address_id == null || address_id == 0) {
                        showAlert(appInfo.strings.getWord("pleaseSelectAddress"))
                    } else {
                        // Placeholders are replaced longest first (###, ##, #) so the shorter ones
                        // never match pieces of the longer ones: first the total, then the
                        // delivery type text, then the address text.
                        showConfirmAlert(
                            appInfo.strings.getWord("cartConfirm")
                                .replace(
                                    "###",
                                    (getSubtotal() + getTax() + getPackage() + getDelivery() -
                                            getDiscount() -
                                            getPromoCodeValue())
                                        .toInt().toString()
                                )
                                .replace(
                                    "##",
                                    deliveryAppCompatTextView.text.toString()
                                )
                                .replace(
                                    "#",
                                    "${addressTextInputEditText.text}"
                                ),
                            true
                        ) {
                            pPostJson("user/checkoutDirect", prepareJson(address_id ?: 0)) {
                                if (it.err != null) {
                                    showNoInternetAlert()
                                } else {
                                    try {
                                        val orderId = it.res?.getInt("id")
                                        cart.clear()
                                        findNavController().popBackStack(R.id.mainFragment, false)
                                        findNavController().customNavigate(
                                            this,
                                            R.id.action_mainFragment_to_orderFragment,
                                            bundleOf("order_id" to orderId)
                                        )
                                    } catch (_: JSONException) {
                                        showNoInternetAlert()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Labels are built from deliveryTypes with getText, so the dropdown rows keep the
            // order of deliveryTypeList.
            fun updateAdapter() {
                deliveryAppCompatTextView.setAdapter(
                    ArrayAdapter(
                        baseActivity, android.R.layout.simple_dropdown_item_1line,
                        deliveryTypes.map { it.getText(baseActivity) }
                    )
                )
            }
            deliveryTypeList = deliveryTypes
            updateAdapter()
            // Preselects the first type without filtering the dropdown (the false argument). This
            // needs at least one delivery type for the city. deliveryType itself is not changed
            // here.
            deliveryAppCompatTextView.setText(
                deliveryTypes.map { it.getText(baseActivity) }.first(),
                false
            )
            paymentTextInputLayout.hint = appInfo.strings.getWord("cartPaymentMode")
            val paymentModes = appInfo.orderPaymentModes.filter {
                it.cities.contains(DefaultUtils.getCityId(baseActivity))
            }.map { it.getText(baseActivity) }
            paymentAppCompatTextView.setAdapter(
                ArrayAdapter(
                    baseActivity, android.R.layout.simple_dropdown_item_1line,
                    paymentModes
                )
            )
            // Same rule as the delivery dropdown: at least one payment mode must exist for the
            // city.
            paymentAppCompatTextView.setText(
                paymentModes.first(),
                false
            )
            // deliveryType must be set before getDeliveryFees runs, because that method reads the
            // field to price the chosen type.
            deliveryAppCompatTextView.setOnItemClickListener { _, _, i, _ ->
                deliveryType = deliveryTypeList[i].name
                if (deliveryType == "TAKEAWAY") {
                    // Hiding the address and setting address_id to 0 lets takeaway pass the
                    // address check at checkout.
                    addressTextInputLayout.visibility = View.GONE
                    address_id = 0
                } else {
                    addressTextInputLayout.visibility = View.VISIBLE
                }
                // If an address is already selected, the fee is requested again for the new type,
                // and address_id is taken from that address.
                val selected = (baseActivity as MainActivity).viewModel.selectedAddress.value
                if (selected != null) {
                    getDeliveryFees(selected)
                    address_id = selected.id
                }
            }
            // Cart change callback: "+" adds one unit. "-" removes one unit, or removes the whole
            // row when only one unit is left.
            adapter = Adapter(isArabic) { action, position ->
                if (action == "+") {
                    cart[position].qty++
                } else {
                    if (cart[position].qty == 1) {
                        cart.removeAt(position)
                        // Once the last row is removed there is nothing to show, so the screen
                        // closes and the refresh below is skipped.
                        if (cart.isEmpty()) {
                            baseActivity.onBackPressed()
                            return@Adapter
                        }
                    } else {
                        cart[position].qty--
                    }
                }
                // A full refresh rebinds every row, which also updates the positions captured by
                // the row click listeners after a removal.
                adapter.notifyDataSetChanged()
                updateTotals()
            }
            recyclerView.adapter = adapter
            // The first totals use a delivery fee of 0.0 until the delivery reply arrives.
            updateTotals()
            (baseActivity as MainActivity).viewModel.selectedAddress.observe(this) { address ->
                getDeliveryFees(address)
                // An address without an id means nothing is selected: the prompt text is shown and
                // address_id is cleared. Fees are still requested for it, using its coordinates or
                // the last known location.
                if (address.id == null) {
                    addressTextInputEditText.setText(appInfo.strings.getWord("cartSelectAddress"))
                    address_id = null
                } else {
                    addressTextInputEditText.setText(address.title)
                    // Here this is the title just set. A street turns the text into title, comma
                    // and street: "Home" and "Main St" give "Home , Main St".
                    addressTextInputEditText.text?.apply {
                        address.street?.let {
                            addressTextInputEditText.setText("$this , $it")
                        }
                    }
                    address_id = address.id
                }
            }
            addressTextInputLayout.hint = appInfo.strings.getWord("cartAddress")
            addressTextInputEditText.setOnClickListener {
                // The list is fetched once, and later taps reuse mAddressList.
                if (mAddressList == null) {
                    pGetReq("user/address", true, true) { it ->
                        if (it.err != null) showNoInternetAlert()
                        else {
                            val list = ArrayList<AddressModel>()
                            // When resArr is null, nothing is stored and no dialog opens. An empty
                            // array still opens the dialog, with no entries.
                            it.resArr?.apply {
                                if (length() != 0) {
                                    for (i in 0 until length()) {
                                        val json = getJSONObject(i).toString()
                                        val gson = GsonBuilder().create()
                                        val model = gson.fromJson(json, AddressModel::class.java)
                                        list.add(model)
                                    }
                                }
                                mAddressList = ArrayList()
                                mAddressList?.addAll(list)
                                showAddress(mAddressList!!)
                            }
                        }
                    }
                } else {
                    showAddress(mAddressList!!)
                }
            }
        }
        return v

    }

    /**
     * A flat packing charge for the store, not scaled by item count.
     */
    private fun getPackage(): Double {
        return store.store_packing_charges
    }

    private fun getDelivery(): Double {
        return deliveryFees
    }

    /**
     * Prices delivery for the address, using its own coordinates when both are set and otherwise
     * the activity's last known location. The reply's delivery value replaces deliveryFees and
     * updateTotals shows it. A transport error keeps the old fee.
     */
    private fun getDeliveryFees(address: AddressModel) {
        val lat: Double
        val lng: Double
        if (address.latitude != null && address.longitude != null) {
            lat = address.latitude!!
            lng = address.longitude!!
        } else {
            lat = (baseActivity as MainActivity).getLastLocation().latitude
            lng = (baseActivity as MainActivity).getLastLocation().longitude
        }
        pGetReq(
            "user/getDelivery?" +
                    "store_id=${store.id}" +
                    "&latitude=$lat&longitude=$lng&deliveryType=$deliveryType", false, true
        ) {
            if (it.err != null) showNoInternetAlert()
            else {
                deliveryFees = if (it.res == null) 0.0 else it.res.getDoubleValue("delivery")
                updateTotals()
            }
        }
    }

    /**
     * The chosen address is written to the shared view model, which triggers the observer in
     * onCreateView to update the field, address_id and fees.
     */
    private fun showAddress(address: List<AddressModel>) {
        SelectAddressDialog(appInfo, isArabic, address) {
            (baseActivity as MainActivity).viewModel.selectedAddress.value = it
        }.show(
            requireActivity().supportFragmentManager,
            "selectAddressFragment"
        )
    }

    /**
     * Each amount is truncated with toInt for display, but the total is computed from the
     * unrounded values first. Example: a subtotal of 99.6 and tax of 4.98 show 99 and 4, yet the
     * total shows 104 (from 104.58), not 103.
     */
    private fun updateTotals() {
        subtotalValueTV.text = getSubtotal().toInt().toString()
        taxValueTV.text = getTax().toInt().toString()
        packageValueTV.text = getPackage().toInt().toString()
        deliveryValueTV.text = getDelivery().toInt().toString()
        // Reductions are shown with a minus sign, and a zero shows as plain 0.
        discountValueTV.text = if (getDiscount() == 0.0) "0" else "-${getDiscount().toInt()}"
        promoCodeValueTV.text =
            if (getPromoCodeValue() == 0.0) "0" else "-${getPromoCodeValue().toInt()}"
        totalValueTV.text = (getSubtotal() + getTax() + getPackage() + getDelivery() -
                getDiscount() -
                getPromoCodeValue())
            .toInt().toString()
    }

    /**
     * The promo amount is a percentage of the subtotal, capped at max_amount: 10 percent of 200 is
     * 20, and with max_amount 15 the result is 15. The method also hides the add button once a
     * promo is applied, so every totals refresh keeps the button in step.
     */
    private fun getPromoCodeValue(): Double {
        return if (promoCode != null) {
            promoCodeButton.visibility = View.GONE
            val promoValue = getSubtotal() * promoCode!!.percentage / 100.0
            if (promoValue < promoCode!!.max_amount)
                promoValue
            else promoCode!!.max_amount
        } else {
            promoCodeButton.visibility = View.VISIBLE
            0.0
        }
    }

    /**
     * Builds the checkout body: the order fields, then one entry per cart item with its product,
     * addons and store, then the money fields. These are computed the same way as updateTotals and
     * each is truncated to an integer.
     */
    private fun prepareJson(address_id: Int): JSONObject {
        val orderObj = JSONObject()
        orderObj.put("address_id", address_id)
        orderObj.put("store_id", store.id)
        orderObj.put("order_type", deliveryType)
        val products = JSONArray()
        var addonsPrice = 0
        cart.forEach {
            // addonsPrice collects the addon prices of the current item only and starts at 0 for
            // every item.
            addonsPrice = 0
            val addons = JSONArray()
            // Starts from the discounted unit price; each addon price is added below.
            var totalItemPrice = it.priceWithDiscount
            it.addons.forEach {
                val addon = JSONObject()
                addon.put("id", it.id)
                addon.put("store_item_addons_id", it.id)
                addon.put("addon_price", it.price)
                addon.put("addon_name_ar", it.name_ar)
                addon.put("addon_name", it.addon_name)
                addons.put(addon)
                totalItemPrice += it.price!!
                addonsPrice += it.price!!
            }
            val itemJson = JSONObject()
            itemJson.put("quantity", it.qty)
            // Each item gets a random id from 1 to 99999998. It is not tied to the cart entry and
            // can repeat.
            itemJson.put("id", (1 until 99999999).random())
            itemJson.put("note", it.note)
            itemJson.put("item_price", it.price)
            // The unit price is truncated before multiplying: a 12.5 base with addons of 3 and 2
            // gives 17.5, sent as 17 times qty, so 34 for two units.
            itemJson.put("total_item_price", totalItemPrice.toInt() * it.qty)
            itemJson.put("tot_addon_price", addonsPrice * it.qty)
            val productJson = JSONObject()
            productJson.put("id", it.item_id)
            productJson.put("item_name", it.name)
            productJson.put("item_price", it.price)
            productJson.put("item_discount", it.item_discount)
            productJson.put("item_discount_type", it.item_discount_type ?: "")
            productJson.put("priceWithDiscount", it.priceWithDiscount)
            productJson.put("item_name_ar", it.name_ar)
            val categories = JSONArray()
            // Only the Arabic category name is sent, inside a one-element array.
            categories.put(JSONObject().put("store_category_name_ar", it.store_category_name_ar))
            productJson.put("categories", categories)
            productJson.put("picture", it.image)
            itemJson.put("product", productJson)
            itemJson.put("cartaddon", addons)
            val storeJson = JSONObject()
            storeJson.put("store_name", store.store_name)
            storeJson.put("picture", store.picture)
            storeJson.put("store_name_ar", store.store_name_ar)
            storeJson.put("id", store.id)
            itemJson.put("store", storeJson)
            products.put(itemJson)
        }
        orderObj.put("products", products)

        // These fields mirror updateTotals, so the server gets the same amounts shown in the
        // confirmation.
        orderObj.put("subtotal", getSubtotal().toInt())
        orderObj.put("tax", getTax().toInt())
        orderObj.put("package", getPackage().toInt())
        orderObj.put("delivery", getDelivery().toInt())
        orderObj.put("discount", getDiscount().toInt())
        // 0 means no promo code was applied.
        orderObj.put("promocode_id", promoCode?.id ?: 0)
        orderObj.put("promocode_amount", getPromoCodeValue().toInt())
        orderObj.put(
            "total",
            (getSubtotal() + getTax() + getPackage() + getDelivery() -
                    getDiscount() -
                    getPromoCodeValue()).toInt()
        )
        return orderObj
    }

    /**
     * The store offer as a percentage of the subtotal; null or 0 means no discount. Example: 10
     * percent of 150 is 15.
     */
    private fun getDiscount(): Double {
        return if (store.offer_percent == null || store.offer_percent == 0.0) 0.0
        else (getSubtotal() * store.offer_percent!!) / 100
    }

    /**
     * store_gst is a percentage of the subtotal, and null counts as 0: 5 on 200 gives 10. Tax,
     * discount and promo are each taken from the subtotal, so none of them changes another.
     */
    private fun getTax(): Double {
        val tax = store.store_gst?.toDouble()
        return ((tax ?: 0.0) * getSubtotal()) / 100
    }

    /**
     * Adds up, over the cart, qty times the discounted unit price plus qty times each priced
     * addon. Addons with a null or zero price add nothing. Example: 2 units at 10 with an addon of
     * 3 give 26.
     */
    private fun getSubtotal(): Double {
        var subtotal = 0.0
        cart.forEach { item ->
            subtotal += item.qty * item.priceWithDiscount
            item.addons.forEach {
                if (it.price != null && it.price != 0) {
                    subtotal += (it.price!!.toDouble() * item.qty)
                }
            }
        }
        return subtotal
    }

    /**
     * Lists the cart rows, reading the shared cart directly. Quantity taps are passed to
     * completion as "+" or "-" with the row position, and the fragment changes the cart and
     * refreshes.
     */
    class Adapter(
        val isArabic: Boolean,
        val completion: (String, Int) -> Unit
    ) : RecyclerView.Adapter<Adapter.VH>() {

        /**
         * Looks up the row's views once, when the holder is created.
         */
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nodeIV: NodeIV = itemView.findViewById(R.id.nodeIV)
            val nameTV = itemView.findViewById<TextView>(R.id.nameTV)
            val countTV = itemView.findViewById<TextView>(R.id.countTV)
            val totalTV = itemView.findViewById<TextView>(R.id.totalTV)
            val countTV2 = itemView.findViewById<TextView>(R.id.countTV2)
            val moreTV = itemView.findViewById<TextView>(R.id.moreTV)
            val minTV = itemView.findViewById<TextView>(R.id.minTV)
            val noteTV = itemView.findViewById<TextView>(R.id.noteTV)
            val addonsRecyclerView =
                itemView.findViewById<RecyclerView>(R.id.addonsRecyclerView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.cell_cart,
                    parent,
                    false
                )
            return VH(v)
        }

        override fun getItemCount(): Int {
            return cart.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.nameTV.text =
                if (isArabic) cart[position].name_ar else cart[position].name
            holder.countTV2.text = cart[position].qty.toString()
            // Every "items" in the image path is replaced with "img" before the image is loaded.
            holder.itemView.context.showImage(
                cart[position].image.replace("items", "img"), holder.nodeIV, true
            )
            holder.moreTV.setOnClickListener {
                completion("+", position)
            }
            holder.minTV.setOnClickListener {
                completion("-", position)
            }
            // An empty note hides the note line; any other note is shown as is.
            if (cart[position].note == "") {
                holder.noteTV.visibility = View.GONE
            } else {
                holder.noteTV.visibility = View.VISIBLE
                holder.noteTV.text = cart[position].note
            }
            val addonsNames = arrayListOf<String>()
            if (cart[position].addons.isEmpty()) {
                holder.addonsRecyclerView.visibility = View.GONE
                // Shows quantity, X and the truncated unit price on three lines.
                holder.countTV.text =
                    "${cart[position].qty}\nX\n${cart[position].priceWithDiscount.toInt()}"
                val total = cart[position].qty * cart[position].priceWithDiscount.toInt()
                holder.totalTV.text = total.toString()
            } else {
                // The unit price with addons is the discounted price plus each non-zero addon
                // price.
                var price = cart[position].priceWithDiscount
                holder.addonsRecyclerView.visibility = View.VISIBLE
                cart[position].addons.forEach {
                    // The elvis applies only to addon_name, so an empty string replaces only a
                    // null English name.
                    val name = if (isArabic) it.name_ar else it.addon_name ?: ""
                    var label = name
                    if (it.price != null && it.price != 0) {
                        // Priced addons are labelled with their price, for example "Cheese (3)".
                        label = "$label (${it.price})"
                        price += it.price!!.toDouble()
                    }
                    addonsNames.add(label!!)
                }
                holder.countTV.text = "${cart[position].qty}\nX\n${price.toInt()}"
                // The unit price is truncated before multiplying, so the row total can differ from
                // the subtotal: 3 units at 10.5 show 30 while the subtotal counts 31.5.
                val total = cart[position].qty * price.toInt()
                holder.totalTV.text = total.toString()
            }

            holder.addonsRecyclerView.layoutManager =
                LinearLayoutManager(holder.itemView.context)
            // A new addons adapter is created on each bind. Rows without addons get an empty list
            // and a hidden list view.
            holder.addonsRecyclerView.adapter = AddonsAdapter(addonsNames)
        }

        /**
         * Plain list of the addon labels built in onBindViewHolder, one text row each.
         */
        class AddonsAdapter(val list: List<String>) :
            RecyclerView.Adapter<AddonsAdapter.VH>() {

            class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
                val textView = itemView.findViewById<TextView>(R.id.textView)
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                return VH(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.cell_cart_addons,
                            parent, false
                        )
                )
            }

            override fun getItemCount(): Int {
                return list.size
            }

            override fun onBindViewHolder(holder: VH, position: Int) {
                holder.textView.text = list[position]
            }
        }
    }

}
