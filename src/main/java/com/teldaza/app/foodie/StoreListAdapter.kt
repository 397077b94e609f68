/*
 * Shows a vertical list of stores under one header row at position 0, so each store row sits one
 * position after its list index. When the header row is first created, it builds three horizontal
 * child adapters from topItems, topStores and lastStores, and keeps them, plus the header holder,
 * in lateinit fields. Every adapter shares the completion callback. The top item and store cells
 * pass the tapped Item or TopStore to it, and the store rows hand it to StoreCellVH. A scroll
 * listener added on attach keeps scrollingDown up to date.
 */
package com.teldaza.app.foodie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import com.teldaza.app.MainActivity
import com.teldaza.app.NodeIV
import com.teldaza.app.R
import com.teldaza.app.StoreInList
import com.teldaza.app.showImage

/*
List of foodie stores, preceded by a header row with top items, top stores and last stores
 */
class StoreListAdapter(
    var list: List<StoreInList>,
    private var topItems: List<Item>,
    private var topStores: List<TopStore>,
    private var lastStores: List<TopStore>,
    private var mServiceID: Int,
    val isArabic: Boolean,
    val completion: (Any?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Only the fact that these values differ matters: getItemViewType returns one of them and
         * onCreateViewHolder switches on it.
         */
        private const val VIEW_TYPE_ITEM = 1623
        private const val VIEW_TYPE_HEADER = 4815
    }

    // list indexes = list[x-1] in onBindViewHolder

    var scrollingDown = true // during onScrolled

    // ItemsAdapter + TopStoreAdapter
    lateinit var itemsAdapter: ItemsAdapter
    /**
     * These are set only in the header branch of onCreateViewHolder, so reading them before the
     * header row has been created throws UninitializedPropertyAccessException.
     */
    lateinit var topStoreAdapter: StoreAdapter
    lateinit var lastStoreAdapter: StoreAdapter
    lateinit var header: Header

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) { // inflates the cardview as a row
            VIEW_TYPE_ITEM -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_store_3, parent, false)
                StoreCellVH(view)
            }
            VIEW_TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_tops, parent, false)
                // Each new header holder replaces the previous reference, so these fields always
                // point at the most recently created header and its child adapters.
                header = Header(view)
                // Every strip scrolls horizontally and in normal order, so it fits inside a single
                // row of the vertical list.
                header.rv1.layoutManager = LinearLayoutManager(parent.context,RecyclerView.HORIZONTAL,false)
                header.rv2.layoutManager = LinearLayoutManager(parent.context,RecyclerView.HORIZONTAL,false)
                header.rv3.layoutManager = LinearLayoutManager(parent.context,RecyclerView.HORIZONTAL,false)
                // The child adapters read the list references passed in to the constructor, and
                // nothing shown here changes topItems, topStores or lastStores after that.
                itemsAdapter = ItemsAdapter(topItems, isArabic)
                topStoreAdapter = StoreAdapter(topStores, isArabic)
                lastStoreAdapter = StoreAdapter(lastStores, isArabic)
                header.rv1.adapter = itemsAdapter
                header.rv2.adapter = topStoreAdapter
                header.rv3.adapter = lastStoreAdapter
                // The parent context must be a MainActivity, or this cast throws
                // ClassCastException; the title text is looked up by its key in the app's strings.
                header.tv.text = (parent.context as MainActivity).appInfo.strings.getWord("trendingRestaurants")
                header
            }
            else -> throw IllegalStateException("Unhandled viewType=$viewType")
        }
    }

    /**
     * Binding depends on the view type: store rows get their data, while the header only toggles
     * its title, because its child adapters were filled when it was created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (getItemViewType(position)) {
            VIEW_TYPE_ITEM -> {
                val context = holder.itemView.context
                val appInfo = (context as MainActivity).appInfo
                // Position 0 is the header, so position 3, for example, binds list[2], and the
                // last position, list.size, binds the last element.
                val item = list[position-1] // we are skipping 0 index
                val vh = holder as StoreCellVH
                vh.setData(item, appInfo, isArabic, completion)
            }
            VIEW_TYPE_HEADER -> {
                val vh = holder as Header
                // The title is shown only for service 1 when there is at least one top store, so
                // service 2, or an empty topStores, hides it with GONE and frees its space.
                if (mServiceID == 1 && topStores.isNotEmpty()) {
                    vh.tv.visibility = View.VISIBLE
                } else {
                    vh.tv.visibility = View.GONE
                }
            }
        }
    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // An upward scroll (dy < 0) or a purely horizontal one (dy == 0) sets this to
                // false.
                scrollingDown = dy > 0
            }
        })
        super.onAttachedToRecyclerView(recyclerView)
    }

    /**
     * An empty list still gives a count of 1, so the header row is always shown.
     */
    override fun getItemCount(): Int = list.size+1 // +1 For the header

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) { VIEW_TYPE_HEADER } else { VIEW_TYPE_ITEM }
    }

    class Header(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv: TextView = itemView.findViewById(R.id.tv)
        val rv1: RecyclerView = itemView.findViewById(R.id.rv1) // items
        val rv2: RecyclerView = itemView.findViewById(R.id.rv2) // top stores
        val rv3: RecyclerView = itemView.findViewById(R.id.rv3) // last stores
    }

    // Top items
    inner class ItemsAdapter(var list: List<Item>, val isArabic: Boolean) :
        RecyclerView.Adapter<ItemsAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemsAdapter.VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_tops_item, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            // picture
            val path = item.picture.split("|").first()
            if (path != "") {
                // Every occurrence of "items" in the path is replaced with "img" before the image
                // is loaded into the node view.
                holder.itemView.context.showImage(path.replace("items", "img"), holder.nodeIV, true)
            } else {
                // A recycled cell drops the picture of the item it showed before.
                Picasso.get().cancelRequest(holder.nodeIV.iv)
                // Clearing the drawable removes any image already set, while the cancel call above
                // stops a load that is still pending.
                holder.nodeIV.iv.setImageDrawable(null)
            }
            // name
            holder.nameTV.text = if (isArabic) item.item_name_ar else item.item_name
            // store name
            holder.storeNameTV.text = if (isArabic) item.store.store_name_ar else item.store.store_name
            // adminNote
            holder.adminTV.text = if (isArabic) item.adminNote_ar else item.adminNote
            // discount
            if (item.item_discount > 0) {
                // toInt truncates, so a discount of 15.7 shows "-15%" for PERCENTAGE, and "-15"
                // with no unit for any other type.
                if (item.item_discount_type == "PERCENTAGE") {
                    holder.discountTV.text = "-${item.item_discount.toInt()}%"
                } else {
                    holder.discountTV.text = "-${item.item_discount.toInt()}"
                }
                holder.discountCard.visibility = View.VISIBLE
            } else {
                // Only a discount above zero shows the badge; zero or a negative value hides it.
                holder.discountCard.visibility = View.GONE
            }
            holder.itemView.setOnClickListener {
                // The click uses the position captured at bind time and passes the Item from this
                // adapter's list.
                completion(list[position])
            }
        }

        override fun getItemCount(): Int = list.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nodeIV: NodeIV = itemView.findViewById(R.id.nodeIV)
            val nameTV: TextView = itemView.findViewById(R.id.nameTV)
            val storeNameTV: TextView = itemView.findViewById(R.id.storeNameTV)
            val adminTV: TextView = itemView.findViewById(R.id.adminTV)
            val discountCard: MaterialCardView = itemView.findViewById(R.id.discountCard)
            val discountTV: TextView = itemView.findViewById(R.id.discountTV)
        }
    }


    // Top stores
    inner class StoreAdapter(var list: List<TopStore>, val isArabic: Boolean) :
        RecyclerView.Adapter<StoreAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreAdapter.VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_tops_store, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val store = list[position]
            // picture
            if (store.picture != null && store.picture != "") {
                holder.itemView.context.showImage(store.picture, holder.iv)
            } else {
                Picasso.get().cancelRequest(holder.iv)
                holder.iv.setImageDrawable(null)
            }
            // name
            holder.tv.text = if (isArabic) store.store_name_ar else store.store_name
            holder.itemView.setOnClickListener {
                // The TopStore passed here is typed as Any?, so the callback has to check the type
                // to tell it apart from an Item or a store row.
                completion(list[position])
            }
        }

        override fun getItemCount(): Int = list.size

        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val iv: ImageView = itemView.findViewById(R.id.iv)
            val tv: TextView = itemView.findViewById(R.id.tv)
        }
    }


    /**
     * item_discount and item_discount_type are mutable, while every other field is fixed once the
     * object is built.
     */
    data class Item(
        val id: Int,
        val item_name: String,
        val picture: String,
        val item_price: Double,
        var item_discount: Double,
        var item_discount_type: String,
        val item_name_ar: String,
        val adminNote: String,
        val adminNote_ar: String,
        val store: TopStore
    )

    /**
     * Only picture is nullable, and StoreAdapter checks it for null or empty before loading.
     */
    data class TopStore(
        val id: Int,
        val picture: String?,
        val store_name: String,
        val store_name_ar: String,
        val shopstatus: String
    )
}
