/*
 * Shows a scrollable list of stores of one store type, with a delivery-address header, search and
 * filter buttons, and page-by-page loading as the user scrolls. onCreate reads the type and title
 * from the arguments. onCreateView builds the view once and gives StoreListAdapter the fragment's
 * own lists, which later requests fill in place. After a short delay, type 1 first loads top
 * meals, top stores and last-order stores through getTops and then the first page through getData.
 * Every address picked through the activity's view model reloads the list for that location, and
 * the isLoading flag keeps the first-page and next-page requests from overlapping.
 */
package com.teldaza.app.foodie

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.UiThread
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.GsonBuilder
import com.teldaza.app.AddressModel
import com.teldaza.app.BaseFragment
import com.teldaza.app.MainActivity
import com.teldaza.app.R
import com.teldaza.app.SelectAddressDialog
import com.teldaza.app.StoreDetails
import com.teldaza.app.StoreInList
import com.teldaza.app.customNavigate
import com.teldaza.app.getStringOrNull
import com.teldaza.app.getStringValue
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The list fields below are shared with the adapter, so requests change their contents rather than
 * replace them. The view is built once per fragment instance and reused, so listeners and the
 * observer are not registered twice.
 */
class FoodieMainFragment : BaseFragment() {
    lateinit var recyclerView: RecyclerView
    lateinit var animationView: LottieAnimationView
    private lateinit var loadMoreProgressBar: ProgressBar
    lateinit var adapter: StoreListAdapter
    /**
     * Stays 1 only when no arguments bundle exists. If a bundle exists without "storeType",
     * Bundle.getLong returns 0.
     */
    private var storeType: Long = 1
    private var title: String = ""
    /**
     * Holds the paged store rows: getData replaces its contents, and getNextPage appends to it.
     */
    var list: MutableList<StoreInList> = arrayListOf()
    /**
     * Filled once by getTops, and only when storeType is 1; otherwise these three lists stay
     * empty.
     */
    private val topItems: MutableList<StoreListAdapter.Item> = ArrayList()
    private val topStores: MutableList<StoreListAdapter.TopStore> = ArrayList()
    private val lastStores: MutableList<StoreListAdapter.TopStore> = ArrayList()

    // user address
    lateinit var locationLL: LinearLayout
    lateinit var deliveryToTV: TextView
    lateinit var deliveryToValueTV: TextView
    lateinit var searchIV: ImageView
    lateinit var filterIV: ImageView
    /**
     * URL of the next page from the last response. loadMore treats both null and the text "null"
     * as "no more pages".
     */
    private var nextUrl: String? = null
    /**
     * True until the address observer fires for the first time, so only the first reload runs with
     * the loading flag off.
     */
    var firstTime = true
    // map
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    //address
    internal var mAddressList: MutableList<AddressModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            storeType = it.getLong("storeType")
            // A missing or null title becomes an empty string, so the nav title and the filter
            // bundle never get null.
            title = it.getString("title") ?: ""
        }
    }

    /**
     * Cached root view. onCreateView returns it unchanged on later calls.
     */
    private var v: View? = null

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The whole setup runs only when no view is cached, for example on the first call and not
        // when coming back from a screen this fragment opened.
        return if (v == null) {
            latitude = (baseActivity as MainActivity).getLastLocation().latitude
            longitude = (baseActivity as MainActivity).getLastLocation().longitude
            v = inflater.inflate(R.layout.fragment_foodie_main, container, false)
            // Local non-null copy of the cached view, shadowing the field for the rest of the
            // setup.
            val v = v!!
            locationLL = v.findViewById(R.id.locationLL)
            deliveryToTV = v.findViewById(R.id.deliveryToTV)
            deliveryToValueTV = v.findViewById(R.id.deliveryToValueTV)
            searchIV = v.findViewById(R.id.searchIV)
            filterIV = v.findViewById(R.id.filterIV)
            // setup search/filter btns
            filterIV.imageTintList =
                ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            filterIV.visibility = View.VISIBLE
            searchIV.imageTintList =
                ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            searchIV.visibility = View.VISIBLE
            // Search and filter both pass the store type as an Int; the filter screen also gets
            // the title as the type name.
            searchIV.setOnClickListener {
                findNavController().customNavigate(
                    this@FoodieMainFragment,
                    R.id.action_foodieMainFragment2_to_storeSearchFragment,
                    bundleOf("storeTypeId" to storeType.toInt())
                )
            }
            filterIV.setOnClickListener {
                findNavController().customNavigate(
                    this@FoodieMainFragment,
                    R.id.action_foodieMainFragment2_to_storeFilterFragment,
                    bundleOf(
                        "storeTypeId" to storeType.toInt(),
                        "storeTypeName" to title
                    )
                )
            }
            // setup navBar
            v.setNavTitle(title)
            v.setupBackIV { baseActivity.onBackPressed() }

            animationView = v.findViewById(R.id.animationView)
            loadMoreProgressBar = v.findViewById(R.id.loadMoreProgressBar)
            recyclerView = v.findViewById(R.id.recyclerView)
            // The completion handles a tap on any of three row types. Each one requests the
            // store's details and then opens the store screen.
            adapter = StoreListAdapter(
                list,
                topItems,
                topStores,
                lastStores,
                storeType.toInt(),
                isArabic,
                completion = {
                    if (it is StoreInList) {
                        // Case-insensitive, so "Closed" or "CLOSED" also makes the tap do nothing.
                        // There is no request and no navigation.
                        if(!it.shopstatus.equals("closed", true)) {
                            // A network error shows the no-internet alert. A response with no
                            // error and no object does nothing.
                            pGetReq("user/storeInfo2?id=${it.id}", false, true) { result ->
                                if (result.err != null) showNoInternetAlert()
                                else if (result.res != null) {
                                    findNavController().customNavigate(
                                        this@FoodieMainFragment,
                                        R.id.action_foodieMainFragment2_to_storeFragment2,
                                        bundleOf("store" to StoreDetails(result.res!!), "itemId" to 0)
                                    )
                                }
                            }
                        }
                    } else if (it is StoreListAdapter.Item) {

                        // A tapped meal opens its store and passes the meal id as itemId. Tapped
                        // stores pass itemId 0.
                        if(!it.store.shopstatus.equals("closed", true)) {
                            pGetReq("user/storeInfo2?id=${it.store.id}", false, true) { result ->
                                if (result.err != null) showNoInternetAlert()
                                else if (result.res != null) {
                                    findNavController().customNavigate(
                                        this@FoodieMainFragment,
                                        R.id.action_foodieMainFragment2_to_storeFragment2,
                                        bundleOf("store" to StoreDetails(result.res!!), "itemId" to it.id)
                                    )
                                }
                            }
                        }
                    } else if (it is StoreListAdapter.TopStore) {
                        if(!it.shopstatus.equals("closed", true)) {
                            pGetReq("user/storeInfo2?id=${it.id}", false, true) { result ->
                                if (result.err != null) showNoInternetAlert()
                                else if (result.res != null) {
                                    findNavController().customNavigate(
                                        this@FoodieMainFragment,
                                        R.id.action_foodieMainFragment2_to_storeFragment2,
                                        bundleOf("store" to StoreDetails(result.res!!), "itemId" to 0)
                                    )
                                }
                            }
                        }
                    }
                })
            val layoutManager = LinearLayoutManager(baseActivity)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            // Loads the next page when scrolling settles with the last row visible. Example: with
            // 10 rows and the last visible position at 9, 10 - 1 <= 9 holds, so loadMore runs. A
            // list of 0 or 1 rows never triggers it.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    if (totalItemCount > 1) {
                        if (totalItemCount - 1 <= lastVisibleItem) {
                            loadMore()
                        }
                    }
                }
            })
            loadMoreProgressBar.indeterminateTintList =
                ColorStateList.valueOf(appInfo.colors.primary)
            // The plain title view is hidden because the delivery-address block takes its place in
            // the header.
            v.findViewById<TextView>(R.id.titleTV).visibility = View.GONE
            locationLL.visibility = View.VISIBLE
            deliveryToTV.setTextColor(appInfo.colors.textOnPrimary)
            deliveryToValueTV.setTextColor(appInfo.colors.textOnPrimary)
            deliveryToTV.text = appInfo.strings.getWord("deliveryTo")
            deliveryToValueTV.text = appInfo.strings.getWord("currentLocation")
            locationLL.setOnClickListener {
                // The first tap fetches the user's addresses and caches them. Later taps show the
                // dialog straight from the cache.
                if (mAddressList == null) {
                    val path = "user/address"
                    pGetReq(path, true, true) { result ->
                        if (result.err != null) showNoInternetAlert()
                        else if (result.resArr != null) {
                                val list: MutableList<AddressModel> = mutableListOf()
                                // An empty array leaves the list empty. An empty list is still
                                // cached and shown, so later taps never fetch again.
                                if (result.resArr?.length() != 0) {
                                    result.resArr?.let {
                                        for (i in 0 until it.length()) {
                                            val gson = GsonBuilder().create()
                                            val item = gson.fromJson(
                                                it.getJSONObject(i).toString(),
                                                AddressModel::class.java
                                            )
                                            list.add(item)
                                        }
                                    }
                                }
                            mAddressList = arrayListOf()
                            mAddressList!!.addAll(list)
                            showAddress(mAddressList!!)
                        }
                    }
                } else showAddress(mAddressList!!)
            }
            // Runs in the fragment's lifecycle scope after a 300 ms pause, so it is cancelled if
            // the fragment is destroyed first.
            lifecycleScope.launch {
                delay(300)
                // For type 1, isLoading stays true while getTops runs. Any getData triggered by
                // the observer in the meantime returns at once, and the list is then loaded by
                // getTops' completion.
                if (storeType == 1L) {
                    isLoading = true
                    // getTops always calls its completion, even when parsing fails, so the flag is
                    // cleared and the first page is always requested.
                    getTops {
                        isLoading = false
                        getData()
                    }
                }
                // observer
                (baseActivity as MainActivity).viewModel.selectedAddress.observe(
                    this@FoodieMainFragment
                ) {
                    deliveryToValueTV.text = it.title
                    // Example: title "Home" and street "Main St" give "Home , Main St". When
                    // street is null the text is just the title.
                    if (deliveryToValueTV.text != null && it.street != null) {
                        deliveryToValueTV.text = "${deliveryToValueTV.text} , ${it.street}"
                    }
                    // Both coordinates must be present. Otherwise the activity's last location is
                    // used again.
                    if (it.latitude != null &&
                        it.longitude != null
                    ) {
                        latitude = it.latitude!!
                        longitude = it.longitude!!
                    } else {
                        latitude = (baseActivity as MainActivity).getLastLocation().latitude
                        longitude = (baseActivity as MainActivity).getLastLocation().longitude
                    }
                    // The first run passes false as the loading flag; every later address change
                    // passes true.
                    getData(!firstTime)
                    firstTime = false
                }
            }
            v
        } else v
    }

    /**
     * Picking an address only sets the activity view model's selectedAddress. The observer above
     * then updates the header and coordinates and reloads the list.
     */
    internal fun showAddress(list: MutableList<AddressModel>) {
        val dialog = SelectAddressDialog(appInfo, isArabic, list, true) {
            (baseActivity as MainActivity).viewModel.selectedAddress.value = it
        }
        dialog.show(
            requireActivity().supportFragmentManager,
            "selectAddressFragment"
        )
    }


    /**
     * Set while a first-page or next-page request is in flight. getData and loadMore do nothing
     * while it is true.
     */
    internal var isLoading: Boolean = false
    /**
     * Called by the scroll listener. It does nothing while a request runs or when there is no next
     * page.
     */
    fun loadMore(){
        if (!isLoading) {
            if (nextUrl != null) {
                if (nextUrl != null && nextUrl != "null") {
                    getNextPage(nextUrl!!)
                }
            }
        }
    }

    /**
     * Requests the full next-page URL and appends its stores to the list. isLoading and the
     * progress bar are reset before the response is read, whether it failed or not.
     */
    private fun getNextPage(url: String) {
        isLoading = true
        loadMoreProgressBar.visibility = View.VISIBLE
        pGetReqFullUrl(url) { result ->
            loadMoreProgressBar.visibility = View.GONE
            isLoading = false
            if (result.err != null) showNoInternetAlert()
            else if (result.res != null) {
                val itemsArr = result.res!!.getJSONArray("data")
                // Replaced on every page. When the last page has no next_page_url, further
                // scrolling stops loading.
                nextUrl = result.res!!.getStringOrNull("next_page_url")
                if (itemsArr.length() > 0) {
                    for (i in 0 until itemsArr.length()) {
                        this.list.add(StoreInList(itemsArr.getJSONObject(i)))
                    }
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Reloads the first page for storeType at the current coordinates and replaces the list. The
     * loading argument is passed as pGetReq's third parameter.
     */
    private fun getData(loading: Boolean = false){
        if (!isLoading) {
            isLoading = true
            // Example path for type 1 at 0.0, 0.0: user/store/list3/1?latitude=0.0&longitude=0.0.
            var path = "user/store/list3/$storeType?latitude=${latitude}&longitude=${longitude}"
            pGetReq(path, false, loading) { result ->
                isLoading = false
                // The animation is hidden after the first response, whatever the outcome.
                animationView.visibility = View.GONE
                if (result.err != null) showNoInternetAlert()
                else if (result.res != null) {
                    try {
                        // Rows are parsed into temp first, so an exception while parsing leaves
                        // the shown list as it was.
                        val temp: MutableList<StoreInList> = mutableListOf()
                        val itemsArr = result.res!!.getJSONArray("data")
                        nextUrl = result.res!!.getStringOrNull("next_page_url")
                        if (itemsArr.length() > 0) {
                            for (i in 0 until itemsArr.length()) {
                                temp.add(StoreInList(itemsArr.getJSONObject(i)))
                            }
                        }
                        // Cleared and refilled rather than reassigned, so the list object given to
                        // the adapter keeps the new rows.
                        this.list.clear()
                        this.list.addAll(temp)
                        // The three nested adapters are refreshed only when getTops has produced
                        // top meals.
                        if (topItems.isNotEmpty()) {
                            adapter.itemsAdapter.notifyDataSetChanged()
                            adapter.topStoreAdapter.notifyDataSetChanged()
                            adapter.lastStoreAdapter.notifyDataSetChanged()
                        }
                        adapter.notifyDataSetChanged()
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Fetches the top meals, top stores and last-order stores, and appends them to the shared
     * lists. It always calls completion afterwards, so the caller can continue even on failure.
     */
    @UiThread
    private fun getTops(completion: () -> Unit) {
        val path = "user/gettoporders"
        pGetReq(path, false, false) { result ->
            val itemList: MutableList<StoreListAdapter.Item> = ArrayList()
            val topStoreList: MutableList<StoreListAdapter.TopStore> = ArrayList()
            val lastStoreList: MutableList<StoreListAdapter.TopStore> = ArrayList()
            try {
                // A missing response becomes an empty object. The next getJSONArray then throws
                // JSONException, which is logged, and no list is changed.
                val res = result.res ?: JSONObject()
                // topItems
                var topItems: JSONArray = res.getJSONArray("top_meals")
                for (i in 0 until topItems.length()) {
                    val json = topItems.getJSONObject(i).getJSONObject("product")
                    val itemStore =
                        topItems.getJSONObject(i).getJSONObject("store")

                    itemList.add(
                        StoreListAdapter.Item(
                            id = json.getInt("id"),
                            item_name = json.getString("item_name"),
                            picture = json.getStringValue("picture"),
                            item_price = json.getDouble("item_price"),
                            item_discount = json.getDouble("item_discount"),
                            item_discount_type = json.getString("item_discount_type"),
                            item_name_ar = json.getString("item_name_ar"),
                            adminNote = topItems.getJSONObject(i).getString("adminNote"),
                            adminNote_ar = topItems.getJSONObject(i).getString("adminNote_ar"),
                            store = StoreListAdapter.TopStore(
                                id = itemStore.getInt("id"),
                                picture = itemStore.getStringValue("picture"),
                                store_name = itemStore.getString("store_name"),
                                store_name_ar = itemStore.getString("store_name_ar"),
                                shopstatus = itemStore.getString("shopstatus")
                            )
                        )
                    )
                }
                // Each section is added only after all its entries have parsed. A failure in a
                // later section leaves the earlier sections added and the failing one empty.
                this.topItems.addAll(itemList)

                // top stores
                val topStores: JSONArray = res.getJSONArray("top_stores")
                for (i in 0 until topStores.length()) {
                    val json = topStores.getJSONObject(i)
                    topStoreList.add(
                        StoreListAdapter.TopStore(
                            id = json.getInt("id"),
                            picture = json.getStringValue("picture"),
                            store_name = json.getString("store_name"),
                            store_name_ar = json.getString("store_name_ar"),
                            shopstatus = json.getString("shopstatus")
                        )
                    )
                }
                // Appends rather than replaces. This is safe because getTops runs only from the
                // one-time setup in onCreateView.
                this.topStores.addAll(topStoreList)

                // last store
                val lastStore: JSONArray = res.getJSONArray("last_order")
                for (i in 0 until lastStore.length()) {
                    val json = lastStore.getJSONObject(i)
                    lastStoreList.add(
                        StoreListAdapter.TopStore(
                            id = json.getInt("id"),
                            picture = json.getStringValue("picture"),
                            store_name = json.getString("store_name"),
                            store_name_ar = json.getString("store_name_ar"),
                            shopstatus = json.getString("shopstatus")
                        )
                    )
                }
                this.lastStores.addAll(lastStoreList)
            } catch (e: JSONException) {
                // Only JSONException is caught here. Execution then reaches completion with
                // whatever sections were added before the failure.
                Log.e("jsonErr", e.localizedMessage ?: "")
            }
            // Called whether or not parsing succeeded, so the caller always clears isLoading and
            // goes on to getData.
            completion.invoke()
        }
    }

    /**
     * Builds a MealFragment, not this class, and gives it the same "title" and "storeType"
     * argument keys that onCreate reads.
     */
    companion object {
        @JvmStatic
        fun newInstance(title: String, storeType: Long): MealFragment =
            MealFragment().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putLong("storeType", storeType)
                }
            }
    }
}
