/*
 * Shows stores of one store type near a delivery location, filtered by cuisine through a row of
 * radio buttons. onCreate reads the type and optional address from the arguments, and onCreateView
 * builds the view once and picks coordinates from that address or the device's last location.
 * After a short delay it observes the activity's selected address; each emission updates the label
 * and coordinates and calls getList. getList loads the cuisines and checks the first button, which
 * fires the radio listener and so getData. The store list, loading flag and request counter are
 * fields shared between these steps, the adapter and the callbacks.
 */
package com.teldaza.app.foodie

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.teldaza.app.AddressModel
import com.teldaza.app.BaseFragment
import com.teldaza.app.MainActivity
import com.teldaza.app.NodeIV
import com.teldaza.app.R
import com.teldaza.app.SelectAddressDialog
import com.teldaza.app.StoreInList
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONException

/**
 * View setup runs only once per fragment instance because the root view is cached in v, so
 * listeners and the observer are registered a single time.
 */
class StoreFilterFragment : BaseFragment() {

    /**
     * One cuisine filter option built in getList; its id becomes the radio button's tag as a
     * string, and isSelected always starts false.
     */
    data class Cuisine(
        val id: Int,
        val name_arabic: String? = "",
        val name: String? = "",
        var isSelected: Boolean = false
    )

    /**
     * Store record with nested category, store type and cuisine types; item_price, category,
     * category_ar, store_zipcode and give_promo have no defaults, so every construction must
     * supply them.
     */
    data class Shop(
        val item_price: Double?,
        var isShop: Boolean? = true,
        val store_name_ar: String? = "",
        val categories: List<Category> = emptyList(),
        val category: String?,
        val category_ar: String?,
        val company_id: Int? = 0,
        val estimated_delivery_time: String? = "",
        val free_delivery: Int? = 0,
        val id: Int? = 0,
        val is_veg: String? = "",
        val latitude: Double? = 0.0,
        val longitude: Double? = 0.0,
        val offer_min_amount: String? = "",
        val cusine_list: String? = "",
        val offer_percent: Int? = 0,
        val picture: String? = "",
        val rating: Double = 0.0,
        val shopstatus: String? = "",
        val store_location: String? = "",
        val store_name: String? = "",
        val item_name:String? = "",
        val item_name_ar:String? = "",
        val store_type_id: Int? = 0,
        val storetype: Storetype = Storetype(),
        val store_id: Int = 0,
        val store_cusinie: List<StoreCusnie2> = emptyList(),
        val store_zipcode: String?,
        val give_promo: Int
    ) {
        data class Storetype(
            val category: String? = "",
            val company_id: Int? = 0,
            val id: Int? = 0,
            val name: String? = "",
            val status: Int? = 0
        )

        data class Category(
            val company_id: Int? = 0,
            val id: Int? = 0,
            val picture: String? = "",
            val store_category_description: String? = "",
            val store_category_name: String? = "",
            val store_category_name_ar: String? = "",
            val store_category_status: Int? = 0,
            val store_id: Int? = 0
        )

        /**
         * Wraps a single cuisine entry under the key cuisine.
         */
        data class StoreCusnie2(
            val cuisine: Cusinie2,
        ) {
            data class Cusinie2(
                var id: Int?,
                var name: String?,
                var name_arabic: String?,
                var picture: String?
            )
        }
    }

    /**
     * Defaults to 1 and is overwritten in onCreate; it forms the path of both the cuisine and
     * filter requests.
     */
    private var storeTypeId = 1
    private var storeTypeName = ""
    var addressModel: AddressModel? = null
    /**
     * Both coordinates stay 0.0 until onCreateView or the address observer sets them, and they are
     * sent as query parameters on every request.
     */
    private var latitude = 0.0
    private var longitude = 0.0

    companion object {
        @JvmStatic
        fun newInstance(storeTypeId: Int, storeTypeName: String, addressModel: AddressModel?) =
            StoreFilterFragment().apply {
                arguments = Bundle().apply {
                    putInt("storeTypeId", storeTypeId)
                    putString("storeTypeName", storeTypeName)
                    // The address is only stored when present, so onCreate ends up with a null
                    // addressModel and the screen falls back to the device location.
                    if (addressModel != null) {
                        putSerializable("addressModel", addressModel)
                    }
                }
            }
    }

    lateinit var recyclerView: RecyclerView
    private lateinit var horizontalScrollView: HorizontalScrollView
    lateinit var progressBar: ProgressBar
    lateinit var animationView: LottieAnimationView
    lateinit var rg: RadioGroup
    lateinit var locationLL: LinearLayout
    lateinit var deliveryToTV: TextView
    lateinit var deliveryToValueTV: TextView

    lateinit var adapter: StoreFilterFragment.Adapter
    /**
     * Null means the addresses have not been fetched, so tapping the location row sends a request
     * instead of opening the dialog.
     */
    var mAddressList: MutableList<AddressModel>? = null
    /**
     * The adapter holds this same list object, so clearing it and calling notifyDataSetChanged
     * empties the screen.
     */
    var list = mutableListOf<StoreInList>()
    /**
     * Incremented before each filter request, and the new value is handed to
     * StoreFilterGetDataCallback along with this fragment.
     */
    var currentCall = 0
    var isLoading = false
    private var nextUrl:String? = null
    /**
     * Filter requests go through this client, so dispatcher.cancelAll in the radio listener
     * cancels only calls made with it.
     */
    var client: OkHttpClient? = null
    lateinit var layoutManager: LinearLayoutManager

    var cuisineList = mutableListOf<Cuisine>()

    /**
     * Binds each StoreInList to a StoreCellVH from cell_store_3 and hands the cell's completion
     * through, so taps reach the lambda given by the fragment.
     */
    class Adapter (
        var list:List<StoreInList>,
        val isArabic: Boolean,
        val completion:(Any)->Unit
    ): RecyclerView.Adapter<StoreCellVH>() {

        class VH(itemView: View): RecyclerView.ViewHolder(itemView){
            val nameTV: TextView = itemView.findViewById(R.id.nameTV)
            val nodeIV: NodeIV = itemView.findViewById(R.id.nodeIV)
            val categoriesTV: TextView = itemView.findViewById(R.id.categoriesTV)
            val timeTV: TextView = itemView.findViewById(R.id.timeTV)
            val ratingTV: TextView = itemView.findViewById(R.id.ratingTV)
            val closeTV: TextView = itemView.findViewById(R.id.closeTV)
            val minOrderTV: TextView = itemView.findViewById(R.id.minOrderTV)
            val offerTV: TextView = itemView.findViewById(R.id.offerTV)
            val freeTV: TextView = itemView.findViewById(R.id.freeTV)
            val ratingIV: ImageView = itemView.findViewById(R.id.ratingIV)
            val giftIV: ImageView = itemView.findViewById(R.id.giftIV)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreCellVH {
            return StoreCellVH(
                LayoutInflater.from(parent.context).inflate(R.layout.cell_store_3, parent, false)
            )
        }

        override fun onBindViewHolder(holder: StoreCellVH, position: Int) {
            // The cast requires the RecyclerView to live in a MainActivity context; otherwise
            // binding throws ClassCastException.
            val appInfo = (holder.itemView.context as MainActivity).appInfo
            holder.setData(list[position], appInfo, isArabic, completion)
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }

    /**
     * The first address emission calls getList(false) without a loader; every later one passes
     * true.
     */
    var firstTime = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing type id falls back to 1 and a missing name to ""; a serialized value of
            // any other type leaves addressModel null.
            storeTypeId = it.getInt("storeTypeId", 1)
            storeTypeName = it.getString("storeTypeName", "")
            val address = it.getSerializable("addressModel")
            addressModel = if (address is AddressModel){
                address
            } else {
                null
            }
        }
    }

    var v: View? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When the fragment's view is recreated, the cached view is returned as is, keeping the
        // existing list, buttons and listeners.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_store_filter, container, false)
            v?.run {
                recyclerView = findViewById(R.id.recyclerView)
                progressBar = findViewById(R.id.progressBar)
                animationView = findViewById(R.id.animationView)
                horizontalScrollView = findViewById(R.id.horizontalScrollView)
                rg = findViewById(R.id.rg)

                setNavTitle(storeTypeName)
                setupBackIV {
                    baseActivity.onBackPressed()
                }
            }
            locationLL = v!!.findViewById(R.id.locationLL)
            deliveryToTV = v!!.findViewById(R.id.deliveryToTV)
            deliveryToValueTV = v!!.findViewById(R.id.deliveryToValueTV)

            v!!.findViewById<TextView>(R.id.titleTV).visibility = View.GONE
            locationLL.visibility = View.VISIBLE
            deliveryToTV.setTextColor(appInfo.colors.textOnPrimary)
            deliveryToValueTV.setTextColor(appInfo.colors.textOnPrimary)

            // Local copy so the nullable property can be smart-cast in the checks below.
            val addressModel = addressModel
            deliveryToTV.text =  appInfo.strings.getWord("deliveryTo")
            deliveryToValueTV.text = appInfo.strings.getWord("currentLocation")
            if (addressModel != null){
                // Only an address with a latitude supplies coordinates; its label becomes "title ,
                // street", e.g. title Home and street Main St give "Home , Main St".
                if (addressModel.latitude != null){
                    this@StoreFilterFragment.latitude = addressModel.latitude!!
                    this@StoreFilterFragment.longitude = addressModel.longitude!!
                    deliveryToValueTV.text = addressModel.title
                    val title = deliveryToValueTV.text
                    if (title != null) {
                        val street = addressModel.street
                        if (street != null){
                            deliveryToValueTV.text = "$title , $street"
                        }
                    }
                } else {
                    //get current location
                    latitude = (baseActivity as MainActivity).getLastLocation().latitude
                    longitude = (baseActivity as MainActivity).getLastLocation().longitude
                }
            } else {
                //get current location
                latitude = (baseActivity as MainActivity).getLastLocation().latitude
                longitude = (baseActivity as MainActivity).getLastLocation().longitude
            }

            // Tapping the delivery row fetches the user's addresses the first time and reuses
            // mAddressList afterwards.
            locationLL.setOnClickListener {
                if (mAddressList == null){
                    pGetReq("user/address", true, true, StoreFilterAddressCallback(this@StoreFilterFragment))
                } else {
                    showAddress(mAddressList!!)
                }
            }

            layoutManager = LinearLayoutManager(baseActivity)
            recyclerView.layoutManager = layoutManager
            progressBar.visibility = View.GONE

            client = OkHttpClient()

            // Add a scroll listener to the RecyclerView
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // On each scroll state change, loadMore is called when there is more than one item
                // and the last one is visible, e.g. 10 items with position 9 visible.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val itemCount = layoutManager.itemCount
                    val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                    if (itemCount > 1 && lastVisiblePosition >= itemCount - 1){
                        loadMore()
                    }
                }
            })

            // Only stores whose shopstatus equals "open", ignoring case, trigger a storeInfo2
            // request for that store's id; taps on other items do nothing.
            adapter = Adapter(list, isArabic) {item ->
                if (item is StoreInList){
                    if (item.shopstatus.equals("open", true)){
                        pGetReq("user/storeInfo2?id=${item.id}", false, true, StoreFilterDetailsCallback(this@StoreFilterFragment))
                    }
                }
            }

            recyclerView.adapter = adapter

            // A new cuisine resets paging, clears the list and cancels this client's in-flight
            // calls before fetching, so rows from the previous cuisine are dropped. Setting
            // isLoading makes later getList calls return at once.
            rg.setOnCheckedChangeListener { radioGroup: RadioGroup, id: Int ->
                nextUrl = null
                isLoading = true
                list.clear()
                client?.dispatcher?.cancelAll()
                adapter.notifyDataSetChanged()
                animationView.visibility = View.VISIBLE
                val radioButton = radioGroup.findViewById<RadioButton>(id)
                // The cast requires each button's tag to be a String holding the cuisine id.
                val cuisineId = radioButton.tag as String

                getData(cuisineId)
            }

            // Waits 300 ms before observing; the observer is tied to the fragment's own lifecycle,
            // not the view's.
            lifecycleScope.launch {
                delay(300)
                val selectedAddress = (baseActivity as MainActivity).viewModel.selectedAddress
                selectedAddress.observe(this@StoreFilterFragment, Observer {
                    deliveryToValueTV.text = it.title
                    val title = deliveryToValueTV.text
                    if (title != null) {
                        val street = it.street
                        if (street != null){
                            deliveryToValueTV.text = "$title , $street"
                        }
                    }
                    //get lat lng from address, if not from current-location
                    if (it.latitude != null && it.longitude != null){
                        latitude = it.latitude!!
                        longitude = it.longitude!!
                    } else {
                        //get current location
                        latitude = (baseActivity as MainActivity).getLastLocation().latitude
                        longitude = (baseActivity as MainActivity).getLastLocation().longitude
                    }
                    // Each address change reloads the cuisines, which in turn reloads the stores
                    // for the first cuisine.
                    getList(!firstTime)
                    firstTime = false
                })
            }
        }

        return v
    }

    /**
     * Writing the choice to the view model's selectedAddress triggers the observer registered in
     * onCreateView, which updates the label and reloads.
     */
    fun showAddress(list: List<AddressModel>){
        val dialog = SelectAddressDialog(appInfo, isArabic, list, true) { selectedAddressModel ->
            (baseActivity as MainActivity).viewModel.selectedAddress.value = selectedAddressModel
        }
        dialog.show(requireActivity().supportFragmentManager, "selectAddressFragment")
    }

    private fun loadMore(){
    }

    private fun getData(cuisineId:String) {
        // Example: storeTypeId 3, cuisine "7", latitude 24.7, longitude 46.6 request
        // user/store/filterList/3?filter=7&latitude=24.7&longitude=46.6. client!! requires
        // onCreateView to have run.
        val callValue = ++currentCall
        pGetReqWithClient(client!!, "user/store/filterList/${storeTypeId}?filter=$cuisineId&latitude=$latitude&longitude=$longitude", true, false, StoreFilterGetDataCallback(callValue, this))
    }

    private fun getList(shouldShowLoader: Boolean = false){
        // Does nothing while a filter load is marked as in progress.
        if (isLoading){ return }
        animationView.visibility = View.VISIBLE
        pGetReq("user/store/cusines/$storeTypeId?latitude=$latitude&longitude=$longitude",  true, shouldShowLoader, ){
            animationView.visibility = View.GONE
            // An error or a missing array shows the no-internet alert and leaves the current
            // buttons unchanged.
            if (it?.err != null || it?.resArr == null) {
                showNoInternetAlert()
            } else {
                cuisineList.clear()
                // An empty array clears cuisineList but returns before removeAllViews, so the old
                // buttons stay on screen.
                if (it.resArr.length() == 0){
                    return@pGetReq
                }
                for (i in 0..<it.resArr.length()) {
                    // Entries missing id, name or name_arabic are skipped and the rest are still
                    // added.
                    try {
                        val json = it.resArr.getJSONObject(i)
                        val cuisine = Cuisine(
                            json.getInt("id"),
                            json.getString("name_arabic"),
                            json.getString("name"),
                            false
                        )
                        cuisineList.add(cuisine)
                    } catch (e: JSONException) {
                        //ignore
                    }
                }
                rg.removeAllViews()
                cuisineList.forEach { cuisine ->
                    if (isArabic){
                        // Arabic labels use name_arabic, falling back to name and then to "".
                        rg.addView(this.createRadioButton(cuisine.name_arabic ?: cuisine.name ?: "", cuisine.id.toString()))
                    } else {
                        rg.addView(this.createRadioButton(cuisine.name ?: "", cuisine.id.toString()))
                    }
                }

                if (isArabic){
                    // Posted with a 100 ms delay so the new buttons are laid out before scrolling
                    // to the right end.
                    horizontalScrollView.postDelayed({
                        horizontalScrollView.fullScroll(View.FOCUS_RIGHT)
                    }, 100L)
                }

                // Checking the first button fires the radio listener, which starts the store
                // request for that cuisine.
                if (cuisineList.size > 0){
                    val rb = rg.getChildAt(0)
                    (rb as RadioButton).isChecked = true
                }
            }
        }
    }
}
