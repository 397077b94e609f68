/*
 * Provides a search screen that looks up shops or their products near a delivery point and pages
 * through the results. A radio group picks the mode, each edit of the search field starts a fresh
 * query, scrolling to the end loads the next page, and picking a delivery address reruns the
 * search. Every request increments currentCall and captures its value, and callbacks holding a
 * stale value ignore their reply; isLoading keeps a page load from starting while another request
 * is pending. Tapping a row fetches the store's details and then navigates to the store screen.
 */
package com.teldaza.app.foodie

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.teldaza.app.AddressModel
import com.teldaza.app.BaseFragment
import com.teldaza.app.NodeIV
import com.teldaza.app.ProductInSearch
import com.teldaza.app.R
import com.teldaza.app.SelectAddressDialog
import com.teldaza.app.StoreDetails
import com.teldaza.app.StoreInList
import com.teldaza.app.MainActivity
import com.teldaza.app.customNavigate
import com.teldaza.app.setupBackIV
import com.teldaza.app.showImage
import okhttp3.OkHttpClient

/**
 * Asks the input method service to hide the soft keyboard for the window this view is attached to,
 * passing no extra flags.
 */
fun View.hideKeyboard() {
    val inputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
}

/**
 * Makes the field single-line with a search action key. Returning true from the listener marks the
 * action as consumed, so the default editor handling does not run after the callback.
 */
fun EditText.onDone(callback: () -> Unit) {
    imeOptions = EditorInfo.IME_ACTION_SEARCH
    maxLines = 1
    // Any editor action triggers the callback
    setOnEditorActionListener { _, _, _ ->
        callback.invoke()
        true
    }
}

class StoreSearchFragment : BaseFragment() {
    /**
     * Stays 1 only when the fragment has no arguments; if arguments exist but lack the key, getInt
     * yields 0. The value 1 picks the restaurant and dish labels, any other value the store and
     * product labels, and it is part of every search URL.
     */
    private var storeTypeID = 1
    /**
     * Sequence number of the latest request. Example: typing "pi" then "piz" issues calls 1 and 2;
     * if call 1's reply arrives late, 1 != 2 and its callback returns without changing anything.
     */
    var currentCall = 0
    /**
     * Addresses cached after the first successful fetch; while null, a tap on the location bar
     * requests them from the server.
     */
    var mAddressList: MutableList<AddressModel>? = null
    /**
     * True while a search or page request is pending; getData and both loadMore methods return
     * early while it is set.
     */
    var isLoading = false
    /**
     * Both lists are passed by reference to the adapter, so clearing or adding here changes what
     * it shows once notifyDataSetChanged is called.
     */
    var storeList: MutableList<StoreInList> = ArrayList()
    var itemList: MutableList<ProductInSearch> = ArrayList()
    /**
     * Root view kept across onCreateView calls, so the views are looked up and wired only once and
     * later calls return the same view.
     */
    var v: View? = null

    /**
     * Coordinates sent with every search. They start at the last known location and are replaced
     * by a chosen address when it has both latitude and longitude.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            storeTypeID = it.getInt("storeTypeId")
        }
        // Disables itself before delegating to the activity's onBackPressed; otherwise the
        // dispatcher would route the press back to this same enabled callback again.
        val callback: OnBackPressedCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    this.isEnabled = false
                    et.hideKeyboard()
                    requireActivity().onBackPressed()
                }
            }
        // Registered with this fragment as lifecycle owner, so it is active only while the
        // fragment is at least started and is removed when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_store_search, container, false)
            latitude = (baseActivity as MainActivity).getLastLocation().latitude
            longitude = (baseActivity as MainActivity).getLastLocation().longitude
            locationLL = v!!.findViewById(R.id.locationLL)
            deliveryToTV = v!!.findViewById(R.id.deliveryToTV)
            deliveryToValueTV = v!!.findViewById(R.id.deliveryToValueTV)
            // The back icon, header bar and status bar take their colours from appInfo.
            v!!.findViewById<ImageView>(R.id.backIV).imageTintList = ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            (v!!.findViewById<View>(R.id.navBar2) as RelativeLayout).setBackgroundColor(appInfo.colors.primary) // barcolor
            baseActivity.window.statusBarColor = appInfo.colors.primary
            recyclerView = v!!.findViewById(R.id.recyclerView)
            progressBar = v!!.findViewById(R.id.progressBar)
            animationView = v!!.findViewById(R.id.animationView)
            animationView.visibility = View.GONE
            et = v!!.findViewById(R.id.et)
            centerTV = v!!.findViewById(R.id.centerTV)!!
            centerTV.text = appInfo.strings.getWord("searchCenterView")
            layoutManager = LinearLayoutManager(baseActivity)
            recyclerView.layoutManager = layoutManager
            // A row tap first fetches the shop's full details, and navigation happens only when
            // that request succeeds and yields a JSON object. Store rows pass a null itemId, which
            // is sent on as 0; product rows pass their own id.
            adapter = Adapter(storeList, itemList, isArabic,0) { shopId, itemId ->
                et.hideKeyboard()
                pGetReq("user/storeInfo2?id=$shopId", false, true) { reqRes ->
                    if (reqRes.err != null) {
                        showNoInternetAlert()
                        return@pGetReq
                    }
                    val store = reqRes.res?.let { StoreDetails(it) }
                    if (store != null) {
                        findNavController().customNavigate(
                            this,
                            R.id.action_storeSearchFragment_to_storeFragment2,
                            bundleOf(
                                "store" to store,
                                "itemId" to (itemId ?: 0)
                            )
                        )
                    }
                }
            }
            recyclerView.adapter = adapter
            rg = v!!.findViewById(R.id.rg)
            v!!.setupBackIV {
                baseActivity.onBackPressed()
            }
            client = OkHttpClient()
            // Option order matters: index 0 is the shop search and index 1 the item search. Each
            // index is stored as the button's tag, and the listener below switches on that tag.
            val options: List<String> = if (storeTypeID == 1) {
                listOf(
                    appInfo.strings.getWord("searchRestaurants"),
                    appInfo.strings.getWord("searchDishes")
                )
            } else {
                listOf(
                    appInfo.strings.getWord("searchStores"),
                    appInfo.strings.getWord("searchProducts")
                )
            }
            for ((i, option) in options.withIndex()) {
                rg.addView(createRadioButton(option, "$i"))
            }
            // Sets the adapter's searchType before querying, because the adapter chooses layout,
            // list and count from it. Checking the first button right after this is registered
            // fires the listener with tag "0", so the screen starts in shop mode.
            rg.setOnCheckedChangeListener { group, checkedId ->
                val rb = group.findViewById<RadioButton>(checkedId)
                when (rb.tag) {
                    "0" -> {
                        adapter.searchType = 0
                        getStores(et.text.toString())
                    }
                    "1" -> {
                        adapter.searchType = 1
                        getItems(et.text.toString())
                    }
                }
            }
            (rg.getChildAt(0) as RadioButton).isChecked = true
            progressBar.indeterminateTintList = ColorStateList.valueOf(appInfo.colors.primary)
            progressBar.visibility = View.GONE

            // Paging trigger for both modes. Example: with 20 rows listed, lastVisibleItem 19 >=
            // 19 requests the next page. The loadMore methods themselves skip when a request is
            // pending or no next page link exists.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val totalItemCount: Int = layoutManager.getItemCount()
                    val lastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()
                    if (totalItemCount > 1) {
                        if (lastVisibleItem >= totalItemCount -1) {
                            if (adapter.searchType == 0) {
                                loadMoreStores()
                            } else if (adapter.searchType == 1) {
                                loadMoreItems()
                            }
                        }
                    }
                }
            })
            // The field gets focus and the keyboard is requested so the user can type at once. The
            // search action only hides the keyboard, because searching already runs on every text
            // change.
            et.requestFocus()
            et.onDone {
                et.hideKeyboard()
            }
            et.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    // Every change to the text starts a new query for the current mode; any
                    // searchType other than 0 runs the item search. Cancelling on the shared
                    // client and the currentCall check keep only the latest reply in effect.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        if (adapter.searchType == 0) {
                            getStores(s.toString())
                        } else {
                            getItems(s.toString())
                        }
                    }
                    override fun afterTextChanged(s: Editable?) {}
                }
            )
            val view =  baseActivity.currentFocus
            val imm: InputMethodManager = baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            v!!.findViewById<TextView>(R.id.titleTV).visibility = View.GONE
            // The location bar replaces the title and shows the current-location word until an
            // address is chosen.
            locationLL.visibility = View.VISIBLE
            deliveryToTV.setTextColor(appInfo.colors.textOnPrimary)
            deliveryToValueTV.setTextColor(appInfo.colors.textOnPrimary)
            deliveryToTV.text = appInfo.strings.getWord("deliveryTo")
            deliveryToValueTV.text = appInfo.strings.getWord("currentLocation")
            // The first tap downloads the saved addresses and caches them in mAddressList, and
            // later taps reuse the cache. If the reply has no array, nothing is cached or shown,
            // so the next tap asks again.
            locationLL.setOnClickListener {
                if (mAddressList == null) {
                    pGetReq("user/address", true, true) { reqRes ->
                        if (reqRes.err != null) {
                            showNoInternetAlert()
                            return@pGetReq
                        }
                        val addrList: MutableList<AddressModel> = ArrayList()
                        reqRes.resArr?.let { resArr ->
                            if (resArr.length() != 0) {
                                for (i in 0 until resArr.length()) {
                                    val addr = GsonBuilder().create()
                                        .fromJson(resArr.getJSONObject(i).toString(), AddressModel::class.java)
                                    addrList.add(addr)
                                }
                            }
                            mAddressList = mutableListOf()
                            mAddressList!!.addAll(addrList)
                            showAddress(mAddressList!!)
                        }
                    }
                } else {
                    showAddress(mAddressList!!)
                }
            }
            (baseActivity as MainActivity).viewModel.selectedAddress.observe(this) { address: AddressModel ->
                deliveryToValueTV.text = address.title
                // Appends the street to the title. Example: title "Home" and street "Main St" give
                // "Home , Main St".
                if (deliveryToValueTV.text != null && address.street != null) {
                    deliveryToValueTV.text =  "${deliveryToValueTV.text}" + " , " + address.street
                }
                // Only an address with both coordinates moves the search point; otherwise the
                // search falls back to the activity's last known location.
                if (address.latitude != null && address.longitude != null) {
                    latitude = address.latitude!!
                    longitude = address.longitude!!
                } else {
                    latitude = (baseActivity as MainActivity).getLastLocation().latitude
                    longitude = (baseActivity as MainActivity).getLastLocation().longitude
                }
                // Reruns the current search with the new coordinates, unless a request is already
                // pending.
                getData()
            }
        }
        // Later calls return the cached view and skip all the setup above.
        return v
    }

    /**
     * All of these are assigned during the first onCreateView; reading one before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: Adapter
    lateinit var layoutManager: LinearLayoutManager
    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var animationView: LottieAnimationView
    lateinit var et: TextInputEditText
    lateinit var centerTV: TextView
    lateinit var rg: RadioGroup
    lateinit var locationLL: LinearLayout
    lateinit var deliveryToTV: TextView
    lateinit var deliveryToValueTV: TextView
    /**
     * The next_page_url from the latest reply for each mode. When no next page exists, getString
     * on a JSON null gives the text "null", which the loadMore methods check for alongside a real
     * null.
     */
    var nextUrl_store: String? = null
    var nextUrl_item: String? = null

    /**
     * Opens the address picker. The chosen address is written to the activity's shared
     * selectedAddress LiveData, whose observer in onCreateView updates the label and coordinates
     * and reruns the search.
     */
    private fun showAddress(addresses: List<AddressModel>) {
        val dialog: SelectAddressDialog =
            SelectAddressDialog(
                appInfo,
                isArabic,
                addresses,
                true
            ) { address: AddressModel ->
                (baseActivity as MainActivity).viewModel.selectedAddress.value = address
            }
        dialog.show(requireActivity().supportFragmentManager, "selectAddressFragment")
    }

    /**
     * Repeats the search for the current text and mode with loading set to true. It does nothing
     * while a request is pending.
     */
    private fun getData() {
        if (this.isLoading) return
        if (adapter.searchType == 0) {
            getStores(et.text.toString(), true)
        } else {
            getItems(et.text.toString(), true)
        }
    }

    /**
     * Appends the next page of items to itemList. It takes a new call number and cancels anything
     * in flight on the shared client before starting. It shows the small progress bar instead of
     * the full-screen animation.
     */
    private fun loadMoreItems() {
        if (this.isLoading) return
        if (this.nextUrl_item == null || this.nextUrl_item == "null") return
        this.currentCall = this.currentCall + 1
        val thisCall = this.currentCall
        // This also aborts a first-page search still in flight; that search's callback would
        // ignore its reply anyway because currentCall has moved on.
        client?.dispatcher?.cancelAll()
        progressBar.visibility = View.VISIBLE
        isLoading = true
        this.pGetReqFullUrlWithClient(client!!, nextUrl_item!!, false)
        { reqRes ->
            if (thisCall != this.currentCall) {
                return@pGetReqFullUrlWithClient
            }
            isLoading = false
            progressBar.visibility = View.GONE
            if (reqRes.err != null) {
                showNoInternetAlert()
                return@pGetReqFullUrlWithClient
            }
            try {
                // The next page link is read before the data array, so it is updated even if
                // reading the array fails.
                this.nextUrl_item = reqRes.res?.getString("next_page_url")
                val data = reqRes.res?.getJSONArray("data")
                if (data != null && data.length() > 0) {
                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        // Items are appended, so earlier pages stay in the list above the new
                        // rows.
                        itemList.add(ProductInSearch(item))
                    }
                }
                this.adapter.notifyDataSetChanged()
            }catch (e: JsonParseException) {}
        }
    }

    /**
     * Same flow as loadMoreItems, but it follows nextUrl_store and appends the page's shops to
     * storeList.
     */
    private fun loadMoreStores() {
        if (this.isLoading) return
        if (this.nextUrl_store == null || this.nextUrl_store == "null") return
        this.currentCall = this.currentCall + 1
        val thisCall = this.currentCall
        client?.dispatcher?.cancelAll()
        progressBar.visibility = View.VISIBLE
        isLoading = true
        this.pGetReqFullUrlWithClient(client!!, nextUrl_store!!, false) { reqRes ->
            if (thisCall != this.currentCall) {
                return@pGetReqFullUrlWithClient
            }
            isLoading = false
            progressBar.visibility = View.GONE
            if (reqRes.err != null) {
                showNoInternetAlert()
                return@pGetReqFullUrlWithClient
            }
            try {
                this.nextUrl_store = reqRes.res?.getString("next_page_url")
                val data = reqRes.res?.getJSONArray("data")
                if (data != null && data.length() > 0) {
                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        storeList.add(StoreInList(item))
                    }
                }
                this.adapter.notifyDataSetChanged()

            }catch (e: JsonParseException) {
            }
        }
    }

    /**
     * A single client is shared by every search, so cancelAll on its dispatcher can abort the
     * previous request before a new one starts. It is created in onCreateView, and the !! uses
     * below rely on the view having been built.
     */
    var client: OkHttpClient? = null
    /**
     * Starts a fresh item search. Empty text cancels requests, empties both lists and shows the
     * hint instead of querying. Otherwise it takes a new call number, clears both page links and
     * both lists, shows the animation and requests the first page. The reply fills itemList and
     * shows the empty-result word when nothing matched.
     */
    private fun getItems(text: String, loading: Boolean = false) {
        if (text.isEmpty()) {
            client?.dispatcher?.cancelAll()
            itemList.clear()
            storeList.clear()
            this.adapter.notifyDataSetChanged()
            centerTV.text = appInfo.strings.getWord("searchCenterView")
            centerTV.visibility = View.VISIBLE
            animationView.visibility = View.GONE
            return
        }
        this.currentCall = this.currentCall + 1
        val thisCall = this.currentCall
        client?.dispatcher?.cancelAll()
        centerTV.visibility = View.GONE
        // Both page links are reset so that scrolling cannot fetch a page of an older query before
        // the new reply arrives.
        nextUrl_store = null
        nextUrl_item = null
        progressBar.visibility = View.GONE

        // Both lists are cleared, so switching mode while this query runs shows no rows left over
        // from an earlier search.
        storeList.clear()
        itemList.clear()
        this.adapter.notifyDataSetChanged()
        isLoading = true
        animationView.visibility = View.VISIBLE
        this.pGetReqWithClient(
            client!!,
            "user/order/searchItems2/${this.storeTypeID}?text=$text&latitude=$latitude&longitude=$longitude",
            false,
            loading
        ) { reqRes ->
            if (thisCall != currentCall) {
                return@pGetReqWithClient
            }
            isLoading = false
            animationView.visibility = View.GONE
            if (reqRes.err != null) {
                showNoInternetAlert()
                return@pGetReqWithClient
            }
            try {
                this.nextUrl_item = reqRes.res?.getString("next_page_url")
                val data = reqRes.res?.getJSONArray("data")
                if (data != null && data.length() > 0) {
                    centerTV.visibility = View.GONE
                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        itemList.add(ProductInSearch(item))
                    }
                }
                // The empty check runs after adding the rows, so a first page with no data shows
                // the searchCenterViewEmpty word.
                if (itemList.size == 0) {
                    centerTV.text = appInfo.strings.getWord("searchCenterViewEmpty")
                    centerTV.visibility = View.VISIBLE
                } else {
                    centerTV.visibility = View.GONE
                }
                this.adapter.notifyDataSetChanged()
            }catch (e: JsonParseException) {
            }
        }
    }

    /**
     * Mirror of getItems for shops, with the same reset and stale-reply rules. It queries the
     * searchShops2 path, fills storeList and stores nextUrl_store.
     */
    private fun getStores(text: String, loading: Boolean = false) {
        if (text.isEmpty()) {
            client?.dispatcher?.cancelAll()
            itemList.clear()
            storeList.clear()
            this.adapter.notifyDataSetChanged()
            centerTV.text = appInfo.strings.getWord("searchCenterView")
            centerTV.visibility = View.VISIBLE
            animationView.visibility = View.GONE
            return
        }
        this.currentCall = this.currentCall + 1
        val thisCall = this.currentCall
        client?.dispatcher?.cancelAll()
        centerTV.visibility = View.GONE
        nextUrl_store = null
        nextUrl_item = null
        progressBar.visibility = View.GONE

        storeList.clear()
        itemList.clear()
        this.adapter.notifyDataSetChanged()
        isLoading = true
        animationView.visibility = View.VISIBLE
        this.pGetReqWithClient(
            client!!,
            "user/order/searchShops2/${this.storeTypeID}?text=$text&latitude=$latitude&longitude=$longitude",
            false,
            loading
        ) { reqRes ->
            if (thisCall != currentCall) {
                return@pGetReqWithClient
            }
            isLoading = false
            animationView.visibility = View.GONE
            if (reqRes.err != null) {
                showNoInternetAlert()
                return@pGetReqWithClient
            }
            try {
                // Only the shop page link is set here; nextUrl_item stays null until an item
                // search replies.
                this.nextUrl_store = reqRes.res?.getString("next_page_url")
                val data = reqRes.res?.getJSONArray("data")
                if (data != null && data.length() > 0) {
                    centerTV.visibility = View.GONE
                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        storeList.add(StoreInList(item))
                    }
                }
                if (storeList.size == 0) {
                    centerTV.text = appInfo.strings.getWord("searchCenterViewEmpty")
                    centerTV.visibility = View.VISIBLE
                } else {
                    centerTV.visibility = View.GONE
                }
                this.adapter.notifyDataSetChanged()
            }catch (e: JsonParseException) {
            }
        }
    }

    /**
     * Builds the fragment with storeTypeId in its arguments, which onCreate reads into
     * storeTypeID.
     */
    companion object {
        @JvmStatic
        fun newInstance(storeTypeId: Int): StoreSearchFragment {
            val fragment = StoreSearchFragment()
            val args = Bundle()
            args.putInt("storeTypeId", storeTypeId)
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * Shows one mode at a time: searchType decides the view type, layout, bound list and item
     * count for every row. The fragment must call notifyDataSetChanged after changing searchType
     * or either list. completion receives the shop id, plus the product id for product rows.
     */
    class Adapter(
        var storeList: MutableList<StoreInList>,
        var itemList : MutableList<ProductInSearch> ,
        val isArabic: Boolean,
        var searchType: Int, // 0 -> store. 1 -> item
        val completion: (shopId: Int, itemId: Int?) -> Unit

    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Every row reports searchType as its view type, so after a mode switch RecyclerView does
         * not reuse holders built with the other layout.
         */
        override fun getItemViewType(position: Int): Int {
            return searchType
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // Uses the current searchType instead of viewType; both hold the same value because
            // getItemViewType always returns searchType.
            if (getItemViewType(0) == 0) {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_store_3, parent, false)
                return StoreCellVH(view)
            } else {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_search_item, parent, false)
                return ItemVH(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(0) == 0) {
                val context: Context = holder.itemView.context
                // The cell's context is cast to MainActivity to reach appInfo, so binding a store
                // row outside that activity throws ClassCastException.
                val appInfo = (context as MainActivity).appInfo
                val h = holder as StoreCellVH
                h.setData(storeList[position], appInfo, isArabic) { item ->
                    val shop = item as StoreInList
                    // Store rows respond only when shopstatus equals "open", ignoring case; any
                    // other status makes the tap do nothing.
                    if (shop.shopstatus.equals("open", true))
                        completion(shop.id, null)
                }
            } else {
                val h = (holder as ItemVH)
                if (isArabic) {
                    h.nameTV.text = itemList[position].item_name_ar
                    h.storeTV.text = itemList[position].store_name_ar
                    // The closed label is set in the row's language; whether it shows is decided
                    // below.
                    h.closeTV.text = "مغلق"
                } else {
                    h.nameTV.text = itemList[position].item_name
                    h.storeTV.text = itemList[position].store_name
                    h.closeTV.text = "CLOSE"
                }
                // picture holds several paths joined by "|", and only the first is shown, with
                // every "items" in it replaced by "img". Example: "a/items/1.jpg|a/items/2.jpg"
                // loads "a/img/1.jpg". An empty picture splits into one empty string, so no image
                // is requested.
                val pictures = itemList[position].picture.split("|")
                if (pictures.isNotEmpty() && pictures[0].isNotEmpty())
                    holder.itemView.context.showImage(pictures[0].replace("items", "img"), h.nodeIV, true)
                // Product rows treat only "closed" (any case) as closed, whereas store rows
                // require "open". Any other status hides the badge and allows taps.
                if (itemList[position].shopstatus.equals("closed", true)) {
                    h.closeTV.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the label's space, so the row layout does
                    // not shift between open and closed rows.
                    h.closeTV.visibility = View.INVISIBLE
                }
                h.itemView.setOnClickListener {
                    val item = itemList[position]
                    if (! item.shopstatus.equals("closed", true))
                        completion(item.store_id, item.id)
                }
            }
        }

        /**
         * Counts the list that matches the current mode.
         */
        override fun getItemCount(): Int {
            return if (getItemViewType(0) == 0) this.storeList.size else this.itemList.size
        }

        /**
         * Holds the product cell's views, looked up once when the holder is created.
         */
        class ItemVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nodeIV: NodeIV = itemView.findViewById(R.id.nodeIV)
            val nameTV: TextView = itemView.findViewById(R.id.nameTV)
            val storeTV: TextView = itemView.findViewById(R.id.storeTV)
            val closeTV: TextView = itemView.findViewById(R.id.closeTV)
        }
    }

    /**
     * Data class for a product result. Every field has a default value except store2, which nests
     * the store's names in two languages.
     */
    data class Item(
        val id: Int = 0,
        val item_name: String = "",
        val item_name_ar: String = "",
        val picture: String = "",
        val item_discount: Double = 0.0,
        val item_price: Double = 0.0,
        val store_id: Int = 0,
        val shopstatus: String = "",
        val store2: Store
    ) {
        data class Store(
            val store_name: String = "",
            val store_name_ar: String = ""
        )
    }

    /**
     * Data class for a shop result: names, picture, offer and delivery figures, rating, status,
     * and a list of cuisine entries. Each cuisine entry wraps a name in two languages.
     */
    data class Shop(
        val id: Int = 0,
        val store_name_ar: String = "",
        val store_name: String = "",
        val picture: String = "",
        val offer_min_amount: String = "",
        val estimated_delivery_time: String = "",
        val free_delivery: Int = 0,
        val rating: Double = 0.0,
        val offer_percent: Double = 0.0,
        val store_zipcode: String?,
        val shopstatus: String = "",
        val give_promo: Int,
        val store_cusinie: List<Store_cusinie> = emptyList()
    ) {
        data class Store_cusinie(
            val cuisine: Cuisine
        ) {
            data class Cuisine(
                val name: String = "",
                val name_arabic: String = ""
            )
        }
    }
}
