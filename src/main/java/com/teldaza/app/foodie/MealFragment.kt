/*
 * Shows a single product's detail screen and lets the user add it to the cart with a chosen
 * quantity, addons and a note. onCreateView builds the view once and caches it. It fills a
 * horizontal picture strip, a multiple-choice addon list, the price label and a quantity counter.
 * shownAddons is filled in the same order as the list's strings, so addToCart can map checked
 * positions back to addon objects. It then merges the result into cart and navigates back.
 */
package com.teldaza.app.foodie

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.teldaza.app.BaseFragment
import com.teldaza.app.MainActivity
import com.teldaza.app.NodeIV
import com.teldaza.app.R
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showImage

class MealFragment : BaseFragment() {

    /**
     * Set only in onCreate from the "product" argument that newInstance stores. onCreateView reads
     * it, so the fragment needs that argument before its view is created.
     */
    private lateinit var product: StoreActivityItem.Product

    lateinit var recyclerView: RecyclerView
    lateinit var priceTV: TextView
    lateinit var descTV: TextView
    private lateinit var minButton: TextView
    private lateinit var countTV: TextView
    lateinit var moreButton: TextView
    private lateinit var addonsTV: TextView
    lateinit var listView: MyListView
    lateinit var editText: EditText
    lateinit var addButton: MaterialButton

    /**
     * Starts at 1 and the minus button never lowers it below 1. It becomes the new cart item's
     * quantity or is added to an existing entry's qty.
     */
    var count = 1

    /**
     * Cached root view: when it is non-null, onCreateView returns it unchanged, so the count,
     * checked addons and note text survive the view being requested again.
     */
    var v: View? = null

    // Addons in the order they are shown in the list view, so checked positions map to them
    private val shownAddons = arrayListOf<StoreActivityItem.Product.Itemsaddon2>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            product = it.getSerializable("product") as StoreActivityItem.Product
        }
        // Registered with this fragment as lifecycle owner, so it only intercepts back presses
        // while the fragment is at least started.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disabling first makes the activity's onBackPressed below skip this callback
                // instead of calling it again.
                isEnabled = false
                editText.hideKeyboard()
                requireActivity().onBackPressed()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_meal, container, false)
            v!!.setupBackIV {
                baseActivity.onBackPressed()
            }
            // A null name in the chosen language leaves the navigation title untouched.
            if (isArabic) product.item_name_ar?.let { v!!.setNavTitle(it) } else product.item_name?.let { v!!.setNavTitle(it) }

            recyclerView = v!!.findViewById(R.id.recyclerView)
            priceTV = v!!.findViewById(R.id.priceTV)
            descTV = v!!.findViewById(R.id.descTV)
            minButton = v!!.findViewById(R.id.minButton)
            countTV = v!!.findViewById(R.id.countTV)
            moreButton = v!!.findViewById(R.id.moreButton)
            addonsTV = v!!.findViewById(R.id.addonsTV)
            listView = v!!.findViewById(R.id.listView)
            editText = v!!.findViewById(R.id.editText)
            addButton = v!!.findViewById(R.id.addButton)

            addButton.setBackgroundColor(appInfo.colors.primary)
            addButton.setTextColor(appInfo.colors.textOnPrimary)
            minButton.setTextColor(appInfo.colors.primary)
            moreButton.setTextColor(appInfo.colors.primary)
            addonsTV.setTextColor(appInfo.colors.primary)

            val addonStrings = arrayListOf<String>()
            shownAddons.clear()
            // Addons sharing a store_addon_id appear once, keeping the first. Null entries are
            // skipped after deduplication.
            product.itemsaddon?.distinctBy { it?.store_addon_id }?.forEach { item ->
                item ?: return@forEach
                val name = if (isArabic) {
                    item.name_ar ?: ""
                }else {
                    item.addon_name ?: ""
                }
                // A price of 0 shows the localized "free" word, so a free addon reads like "Cheese
                // free" and a paid one like "Cheese 5".
                val price = (if (item.price == 0) {
                    " ${appInfo.strings.getWord("free")}"
                } else " ${item.price}")
                addonStrings.add("$name$price")
                shownAddons.add(item)
            }

            // picture holds several entries joined by "|". "a.jpg|b.jpg" gives two picture cells.
            val pictures =  product.picture.split("|")
            listView.adapter = ListViewAdapter(baseActivity, android.R.layout.simple_list_item_multiple_choice, addonStrings)
            listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            recyclerView.layoutManager = LinearLayoutManager(baseActivity, RecyclerView.HORIZONTAL, false)
            recyclerView.adapter = Adapter(pictures)
            val prefix = "${appInfo.strings.getWord("price")}: "
            if (product.item_discount > 0) {
                priceTV.setTextColor(Color.RED)
                // A percentage discount of 20 on a price of 50 shows 50 * 80 / 100 = 40. Otherwise
                // the discount is a fixed amount and shows 50 - 20 = 30. toInt drops any fraction.
                if (product.item_discount_type == "PERCENTAGE") {
                    priceTV.text = "$prefix${product.item_price.times((100 - product.item_discount)).div(100).toInt()}"
                } else {
                    priceTV.text = "$prefix${product.item_price.minus(product.item_discount).toInt()}"
                }
            } else {
                priceTV.text = "$prefix${product.item_price.toInt()}"
            }
            descTV.text = product.item_description
            moreButton.setOnClickListener {
                count += 1
                countTV.text = count.toString()
            }
            minButton.setOnClickListener {
                if (count > 1) {
                    count -= 1
                    countTV.text = count.toString()
                }
            }
            addButton.setOnClickListener {
                addToCart()
            }
            // With no addons the header is hidden. The list itself is simply empty.
            if (addonStrings.size == 0) {
                addonsTV.visibility = View.GONE
            }
            // Replaces the description set above with the one for the current language.
            descTV.text = if (isArabic) product.item_description_ar else product.item_description
            addonsTV.text = appInfo.strings.getWord("addons")
            editText.hint = appInfo.strings.getWord("productPageNotes")
            addButton.text = appInfo.strings.getWord("addToCart")
        }
        return v!!
    }

    /**
     * Collects the checked addons, builds a CartItem and merges it into cart. It then dismisses
     * the loading dialog, hides the keyboard and goes back.
     */
    private fun addToCart() {
        baseActivity.loadingDialog?.show()
        // checkedItemPositions can also hold positions that were checked and then unchecked,
        // stored as false, so each value is tested below.
        val selectedAddons = listView.checkedItemPositions
        val selectedItems = arrayListOf<StoreActivityItem.Product.Itemsaddon2>()
        if (selectedAddons.size() > 0) {
            for (i in 0 until selectedAddons.size()) {
                val key = selectedAddons.keyAt(i)
                val isChecked = selectedAddons.valueAt(i)
                if (isChecked) {
                    // getOrNull ignores any checked position with no matching entry in
                    // shownAddons.
                    shownAddons.getOrNull(key)?.let {
                        selectedItems.add(it)
                    }
                }
            }
        }
        // split always returns at least one element, so first() does not throw even when picture
        // is empty.
        val pictures =  product.picture.split("|")
        val newItem = CartItem(product.id ?: 0, count, selectedItems.toList(),
            editText.text.toString(), product.item_name ?: "", product.item_name_ar ?: "",
            pictures.first(), product.item_price, product.categoryName, product.item_discount_type,product.item_discount)
        // When isTheSameOf matches an existing entry, only its qty grows by count; the new item's
        // addons and note are dropped.
        val index = cart.indexOfFirst {
            it.isTheSameOf(newItem)
        }
        if (index == -1) {
            cart.add(newItem)
        } else {
            cart[index].qty += count
        }
        baseActivity.loadingDialog?.dismiss()
        hideKeyboard()
        baseActivity.onBackPressed()
    }

    /**
     * Horizontal strip with one cell per picture string. Each cell's NodeIV is filled through
     * showImage.
     */
    class Adapter(var list: List<String>) : RecyclerView.Adapter<Adapter.VH>() {
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nodeIV = itemView.findViewById<NodeIV>(R.id.nodeIV)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.cell_image, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.itemView.context.showImage(list[position], holder.nodeIV, true)
        }
    }

    /**
     * Multiple-choice rows whose check marks are tinted with the app's primary color.
     */
    class ListViewAdapter(
        context: Context,
        private val layoutResource: Int,
        private val list: List<String>
    ) : ArrayAdapter<String>(context, layoutResource, list) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused only if it is a CheckedTextView; otherwise layoutResource
            // is inflated, which must produce one.
            val checkedTextView: CheckedTextView = (convertView as? CheckedTextView) ?: LayoutInflater.from(context).inflate(layoutResource, parent, false) as CheckedTextView
            checkedTextView.text = list[position]
            // Casting the context to MainActivity requires this list to be hosted in MainActivity,
            // or a ClassCastException is thrown.
            val color = (checkedTextView.context as MainActivity).appInfo.colors.primary
            checkedTextView.checkMarkTintList = ColorStateList.valueOf(color)
            return checkedTextView
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(product: StoreActivityItem.Product) : MealFragment {
            val fragment = MealFragment()
            val bundle = Bundle()
            bundle.putSerializable("product", product)
            fragment.arguments = bundle
            return fragment
        }
    }
}
