/*
 * Shows one store's menu as a swipeable pager with one product list per category, kept in step
 * with a scrollable tab strip, and routes to the meal and cart screens. onCreate reads the store
 * and an optional itemId from the arguments and installs a back handler that asks before clearing
 * the cart. onCreateView builds the view once, wires tabs and pages to each other and calls
 * getData. getData fetches the store details and turns the categories and products JSON into list,
 * which the pager adapter reads directly. It then may open the product matching itemId and rebuild
 * the cart from cartToReOrder.
 */
package com.teldaza.app.foodie

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.teldaza.app.BaseFragment
import com.teldaza.app.NodeIV
import com.teldaza.app.R
import com.teldaza.app.StoreDetails
import com.teldaza.app.customNavigate
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showImage
import org.json.JSONException

class StoreFragment : BaseFragment() {
    /**
     * Set only from the "store" argument through a safe cast to StoreDetails, so it is null when
     * that entry is absent or of another type; its id builds the request path and it is passed on
     * to the cart screen.
     */
    private var store: StoreDetails? = null
    var isEnt = false
    /**
     * Id of a product to open as soon as the menu loads; 0 means none, and getData resets it to 0
     * after one use so the product opens only once.
     */
    var itemId: Int = 0
    lateinit var cartCard: MaterialCardView
    lateinit var cartCardBG: View
    lateinit var cartCardIV: ImageView
    /**
     * Cached root view; onCreateView inflates and wires it only while it is null, so returning to
     * this fragment reuses the same view, tabs and data instead of fetching again.
     */
    var v: View? = null
    /**
     * One entry per category, in the order of the response's categories array. The pager adapter
     * holds this same list object, so filling it in getData and notifying the adapter shows the
     * pages without creating a new adapter.
     */
    var list = mutableListOf<StoreActivityItem>()
    lateinit var viewPagerAdapter: ViewPagerAdapter
    lateinit var viewPager: ViewPager2
    lateinit var tabLayout: TabLayout
    lateinit var lottieAnimationView: LottieAnimationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Keys match those written by newInstance.
            store = it.getSerializable("store") as? StoreDetails
            itemId = it.getInt("itemId")
        }
        // Registered with this fragment as lifecycle owner, so the handler is removed when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (cart.isNotEmpty()) {
                        showConfirmAlert(
                            appInfo.strings.getWord("clearCartMessage")
                        ) {
                            // Disabling the callback before calling onBackPressed hands the press
                            // to the next handler; while it stays enabled the same call would come
                            // straight back here.
                            isEnabled = false
                            cart.clear()
                            requireActivity().onBackPressed()
                        }
                    } else {
                        isEnabled = false
                        cart.clear()
                        requireActivity().onBackPressed()
                    }
                }

            }
        )
    }

    /**
     * cartCard is assigned in onCreateView, which runs before onResume, so it is initialised here;
     * re-checking on each resume updates the bar after returning from the meal or cart screen.
     */
    override fun onResume() {
        super.onResume()
        if (cart.isNotEmpty()) {
            cartCard.visibility = View.VISIBLE
        } else {
            cartCard.visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs only for the first call on this fragment instance; later calls return the cached
        // view unchanged.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_store, container, false)
            store?.let {
                v!!.setNavTitle(if (isArabic) it.store_name_ar else it.store_name)
            }
            v!!.setupBackIV {
                baseActivity.onBackPressed()
            }
            v!!.apply {
                cartCard = findViewById(R.id.cartCard)
                viewPager = findViewById(R.id.viewPager)
                tabLayout = findViewById(R.id.tabLayout)
                cartCardBG = findViewById(R.id.cartCardBG)
                cartCardIV = findViewById(R.id.cartCardIV)
                // Tints the cart bar and the tab indicator and selected text with the app's
                // primary colour; unselected tab text stays gray.
                cartCardBG.setBackgroundColor(appInfo.colors.primary)
                cartCardIV.imageTintList = ColorStateList.valueOf(Color.WHITE)
                tabLayout.setSelectedTabIndicatorColor(appInfo.colors.primary)
                tabLayout.setTabTextColors(Color.GRAY, appInfo.colors.primary)
                lottieAnimationView = findViewById(R.id.lottieAnimationView)
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE

                // Starts with the still-empty shared list and an offer of 0.0; tapping a product
                // cell opens the meal screen with that product.
                viewPagerAdapter = ViewPagerAdapter(list, isArabic, 0.0) {
                    findNavController().customNavigate(
                        this@StoreFragment,
                        R.id.action_storeFragment2_to_mealFragment2,
                        bundleOf("product" to it)
                    )
                }
                viewPager.adapter = viewPagerAdapter

                // Tabs and pages sync both ways: selecting a tab moves the pager, and a page
                // change selects the tab. Selecting the tab that is already selected only reaches
                // onTabReselected, so the two listeners do not loop.
                tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        viewPager.currentItem = tab.position
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {
                    }

                    override fun onTabReselected(tab: TabLayout.Tab) {
                    }
                })

                viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        tabLayout.getTabAt(position)?.select()
                    }
                })
                // Does nothing when store is null.
                cartCard.setOnClickListener {
                    store?.let {
                        findNavController().customNavigate(
                            this@StoreFragment,
                            R.id.action_storeFragment2_to_cartFragment,
                            bundleOf("store" to it)
                        )
                    }
                }
            }
            // Called only here, so data is requested once per fragment instance.
            getData()
        }
        return v
    }

    private fun getData() {
        // The animation stays visible until the response arrives, whatever its result.
        lottieAnimationView.visibility = View.VISIBLE
        pGetReq("user/store/details/" + store?.id, false) {
            lottieAnimationView.visibility = View.GONE
            // A request error shows the no-internet alert and leaves the menu empty; a response
            // without a body is ignored silently.
            if (it.err != null) {
                showNoInternetAlert()
                return@pGetReq
            }

            if (it.res == null) {
                return@pGetReq
            }

            it.res.apply {
                // Fills list and tabs only while no tabs exist, so a later response never appends
                // a second set of categories.
                if (tabLayout.tabCount == 0) {
                    list.clear()
                    try {
                        val jsonArray = getJSONArray("categories")
                        if (jsonArray.length() > 0) {
                            // Each category becomes a tab and a page with an empty product list,
                            // so tab index and page index refer to the same category.
                            for (i in 0 until jsonArray.length()) {
                                val c: StoreActivityItem.Category = GsonBuilder().create()
                                    .fromJson(
                                        jsonArray.getJSONObject(i).toString(),
                                        StoreActivityItem.Category::class.java
                                    )
                                list.add(
                                    StoreActivityItem(
                                        category = c,
                                        products = mutableListOf()
                                    )
                                )
                                if (isArabic) {
                                    tabLayout.addTab(tabLayout.newTab().setText(c.store_category_name_ar))
                                } else {
                                    tabLayout.addTab(tabLayout.newTab().setText(c.store_category_name))
                                }
                            }
                            // Products are read only when at least one category exists; with no
                            // categories neither products nor the reorder step are processed.
                            val productArray = getJSONArray("products")
                            if (productArray.length() > 0) {
                                for (i in 0 until productArray.length()) {
                                    val p: StoreActivityItem.Product = GsonBuilder().create()
                                        .fromJson(
                                            productArray.getJSONObject(i).toString(),
                                            StoreActivityItem.Product::class.java
                                        )
                                    // Each product joins the first category whose id equals its
                                    // store_category_id; products matching no category are not
                                    // shown.
                                    val index = list.indexOfFirst { category ->
                                        category.category.id == p.store_category_id
                                    }
                                    if (index != -1) {
                                        list[index].products.add(p)
                                        p.categoryName =
                                            list[index].category.store_category_name_ar ?: ""
                                    }

                                }
                                viewPagerAdapter.notifyDataSetChanged()

                                // Open the product requested through itemId on its category page
                                if (itemId != 0) {
                                    // If no product has itemId, mealIndex stays -1 and the store
                                    // opens on its first page without a product.
                                    var menuPage = 0
                                    var mealIndex = -1
                                    // break leaves only the inner loop, so the scan goes on across
                                    // later pages and the last page holding a product with that id
                                    // wins. For example, a match at page 1, index 3 gives menuPage
                                    // 1 and mealIndex 3.
                                    for (pageIndex in 0 until list.size) {
                                        for (mIndex in 0 until list[pageIndex].products.size) {
                                            if (list[pageIndex].products[mIndex].id == itemId) {
                                                menuPage = pageIndex
                                                mealIndex = mIndex
                                                break
                                            }
                                        }
                                    }
                                    // Switches to the matched page even when the meal screen is
                                    // opened right after, so going back lands on that product's
                                    // category.
                                    selectPage(menuPage)

                                    itemId = 0

                                    if (mealIndex != -1) findNavController().customNavigate(
                                        this@StoreFragment,
                                        R.id.action_storeFragment2_to_mealFragment2,
                                        bundleOf("product" to list[menuPage].products[mealIndex])
                                    )
                                }
                            }
                            // Rebuild the cart from the items of an order to repeat
                            if (cartToReOrder.size > 0) {

                                // Reorder items whose product is no longer in this store are
                                // skipped. Addon ids that are not found are dropped, and the rest
                                // keep the order of reorderItem.addons.
                                cartToReOrder.forEach { reorderItem ->
                                    val product = getProductFromList(reorderItem.id)
                                    // An addon id is kept only when product.itemsaddon exists and
                                    // holds an entry with that id; for example addon ids [7, 9]
                                    // against addons with ids [9, 4] yield just the addon with id
                                    // 9.
                                    if (product != null) {
                                        val addons =
                                            arrayListOf<StoreActivityItem.Product.Itemsaddon2>()
                                        val addonsIDs = reorderItem.addons
                                        if (addonsIDs.isNotEmpty()) {
                                            addonsIDs.forEach { id ->
                                                val addonIndex =
                                                    product.itemsaddon?.indexOfFirst { a ->
                                                        a?.id == id
                                                    }
                                                if (addonIndex != null && addonIndex != -1) {
                                                    product.itemsaddon?.get(addonIndex)?.let { addon ->
                                                        addons.add(addon)
                                                    }
                                                }
                                            }
                                        }
                                        // Name and picture fall back to an empty string and the id
                                        // to 0 when the product lacks them; price, category name
                                        // and discount are copied from the product as they stand.
                                        cart.add(
                                            CartItem(
                                                id = product.id ?: 0,
                                                qty = reorderItem.qty,
                                                addons = addons.toList(),
                                                notes = reorderItem.note,
                                                item_name = product.item_name ?: "",
                                                item_name_ar = product.item_name_ar ?: "",
                                                picture = product.picture.split("|").first(),
                                                item_price = product.item_price,
                                                categoryName = product.categoryName,
                                                item_discount_type = product.item_discount_type,
                                                item_discount = product.item_discount
                                            )
                                        )
                                    }
                                }

                                // When at least one reorder item matched, the cart screen opens at
                                // once; otherwise the cart bar is hidden.
                                if (cart.isNotEmpty()) {
                                    cartCard.visibility = View.VISIBLE
                                    store?.let {
                                        findNavController().customNavigate(
                                            this@StoreFragment,
                                            R.id.action_storeFragment2_to_cartFragment,
                                            bundleOf("store" to it)
                                        )
                                    }
                                } else {
                                    cartCard.visibility = View.GONE
                                }
                                // Cleared after use so the same order is not added to the cart
                                // again on a later load.
                                cartToReOrder.clear()
                            }
                        }
                    } catch (err: JSONException) {
                        // getJSONArray throws when "categories" or "products" is missing; the
                        // error is only logged, and any tabs and pages added before it stay in
                        // place.
                        Log.e("json", err.localizedMessage ?: "json error")
                    }
                }
            }
        }
    }

    /**
     * Scans pages in order and returns the first product with this id; products with a null id are
     * skipped. The return inside the inline forEach exits the whole method.
     */
    private fun getProductFromList(id: Int): StoreActivityItem.Product? {
        list.forEach { item ->
            item.products.forEach { product ->
                product.id?.let {
                    if (it == id) {
                        return product
                    }
                }
            }
        }
        return null
    }

    /**
     * Moves the tab indicator and selected tab immediately, then jumps the pager without
     * animation; the pager's page-change callback also selects the matching tab.
     */
    private fun selectPage(pageIndex: Int) {
        tabLayout.setScrollPosition(pageIndex, 0f, true)
        viewPager.setCurrentItem(pageIndex, false)
    }

    /**
     * One page per StoreActivityItem; each page hosts a vertical RecyclerView of that category's
     * products.
     */
    class ViewPagerAdapter(
        var list: List<StoreActivityItem>,
        var isArabic: Boolean,
        var offer: Double,
        var completion: (StoreActivityItem.Product) -> Unit
    ) :
        RecyclerView.Adapter<ViewPagerAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val itemView: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_recycler_view, parent, false)
            return VH(itemView)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // A fresh layout manager and ProductsAdapter are set on every bind, so a recycled page
            // shows the products of its new position.
            holder.recyclerView.layoutManager = LinearLayoutManager(holder.itemView.context)
            holder.recyclerView.adapter =
                ProductsAdapter(list[position].products, isArabic, offer, completion)
        }

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val recyclerView: RecyclerView = itemView.findViewById(R.id.recyclerView)
        }

        /**
         * Renders product cells. Prices are cut to whole numbers with toInt, which truncates, so
         * 12.75 is shown as "12".
         */
        class ProductsAdapter(
            var list: List<StoreActivityItem.Product>,
            val isArabic: Boolean,
            var offer: Double,
            var completion: (StoreActivityItem.Product) -> Unit
        ) :
            RecyclerView.Adapter<ProductsAdapter.VH>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val itemView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_cell, parent, false)
                return VH(itemView)
            }

            override fun getItemCount(): Int {
                return list.size
            }

            override fun onBindViewHolder(holder: VH, position: Int) {
                if (isArabic) {
                    holder.nameTV.text = list[position].item_name_ar
                } else {
                    holder.nameTV.text = list[position].item_name
                }

                holder.priceTV.text = list[position].item_price.toInt().toString()
                // Only the first "|"-separated picture is loaded, and only when it is not empty;
                // "items" in that path is replaced by "img" before loading.
                list[position].picture.split("|").also { pics ->
                    if (pics.isNotEmpty() && pics[0].isNotEmpty()) {
                        val pic = (pics[0]).replace("items", "img")
                        holder.itemView.context.showImage(pic, holder.nodeIV, true)
                    }
                }
                // Captures the position at bind time and passes the product at that index to
                // completion.
                holder.itemView.setOnClickListener {
                    completion(list[position])
                }

                if (list[position].item_discount > 0) {
                    // Percentage example: price 50 and discount 20 give 50 * 80 / 100 = 40, shown
                    // as "40" with the label "-20%". Any other type subtracts the amount: price 50
                    // and discount 5 give "45" with the label "-5".
                    if (list[position].item_discount_type == "PERCENTAGE") {
                        holder.priceTV.text =
                            (list[position].item_price * (100.0 - list[position].item_discount) / 100.0).toInt()
                                .toString()
                        holder.discountTV.text =
                            "-" + "${list[position].item_discount.toInt()}%"
                    } else {
                        holder.priceTV.text =
                            (list[position].item_price - list[position].item_discount)
                                .toInt().toString()
                        holder.discountTV.text =
                            "-${list[position].item_discount.toInt()}"
                    }
                    holder.priceTV.setTextColor(Color.RED)
                    holder.discountTV.visibility = View.VISIBLE
                } else {
                    // Resets the colour and hides the label because recycled cells may still carry
                    // the red price and visible label from a discounted product.
                    holder.priceTV.setTextColor(
                        holder.itemView.context.resources.getColor(
                            R.color.textColor,
                            null
                        )
                    )
                    holder.discountTV.visibility = View.GONE
                }

                // Show the regular price struck through, followed by the offer price in red
                if (offer != 0.0) {
                    // Computed from the full item price, not the discounted one: price 50 with
                    // offer 10 gives 50 - 5 = 45.
                    val offerPrice =
                        (list[position].item_price - list[position].item_price * offer / 100.0)
                            .toInt()
                            .toString()
                    val before = list[position].item_price.toInt().toString()
                    val text = SpannableString("$before $offerPrice")

                    text.setSpan(
                        StrikethroughSpan(),
                        0,
                        before.length,
                        0
                    )

                    // For "50 45", before.length is 2, so the strike covers characters 0 to 2 and
                    // the red span covers 2 to 5, the space plus "45".
                    text.setSpan(
                        ForegroundColorSpan(Color.RED),
                        before.length,
                        (before.length + offerPrice.length + 1),
                        1
                    )

                    holder.priceTV.text = text

                }
            }

            class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
                val nodeIV: NodeIV = itemView.findViewById(R.id.nodeIV)
                val nameTV: TextView = itemView.findViewById(R.id.nameTV)
                val priceTV: TextView = itemView.findViewById(R.id.priceTV)
                val discountTV: TextView = itemView.findViewById(R.id.discountTV)
            }
        }

    }

    /**
     * Arguments use the same "store" and "itemId" keys that onCreate reads; pass 0 as itemId to
     * open the store without opening a product.
     */
    companion object {
        @JvmStatic
        fun newInstance(store: Store, itemId: Int) =
            StoreFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("store", store)
                    putInt("itemId", itemId)
                }
            }
    }
}
