/*
 * Shows the user's promo codes in two lists, one personal and one public, filled from a single GET
 * request. onCreateView builds the view only on its first call and caches it in v. On that call it
 * binds the views, applies theme colors and localized words, gives each list its own Adapter, and
 * then calls getData. getData keeps the content hidden until a response without an error arrives,
 * then fills the header texts and appends each JSON entry to userList or publicList. Each adapter
 * holds a reference to its list, not a copy, so it sees these appends after every
 * notifyItemInserted.
 */
package com.teldaza.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

class PromoCodesFragment: BaseFragment() {

    /**
     * Cached root view. When the fragment's view is recreated, the same view is returned, so
     * layout, adapters and the network fetch are set up only once per fragment instance.
     */
    var v: View? = null
    /**
     * Property names match the JSON keys that getData reads for each entry.
     */
    data class Promo(
        val discount_provider_name: String,
        val promo_code: String,
        val percentage: Double,
        val max_amount: Double
    )
    lateinit var cardView: MaterialCardView
    lateinit var cardTextView: TextView
    lateinit var userPromoTV: TextView
    lateinit var userRecyclerView: RecyclerView
    lateinit var publicPromoTV: TextView
    lateinit var publicRecyclerView: RecyclerView
    lateinit var nestedScrollView: NestedScrollView
    lateinit var userAdapter: Adapter
    lateinit var publicAdapter: Adapter
    lateinit var userBalanceTV: TextView
    /**
     * The same list objects are passed to userAdapter and publicAdapter. getData appends to them
     * in place, and the adapters read them.
     */
    var userList: MutableList<Promo> = mutableListOf()
    var publicList: MutableList<Promo> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Skips all setup when a cached view exists and returns it unchanged.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_promo_codes, container, false)
            v?.let {
                cardView = it.findViewById(R.id.cardView)
                cardTextView = it.findViewById(R.id.cardTextView)
                userPromoTV = it.findViewById(R.id.userPromoTV)
                userRecyclerView = it.findViewById(R.id.userRecyclerView)
                publicPromoTV = it.findViewById(R.id.publicPromoTV)
                publicRecyclerView = it.findViewById(R.id.publicRecyclerView)
                nestedScrollView = it.findViewById(R.id.nestedScrollView)
                userBalanceTV = it.findViewById(R.id.userBalanceTV)
                it.setupBackIV { baseActivity.onBackPressed() }
                it.setNavTitle(appInfo.strings.getWord("PromoCodes"))
            }
            // Must come after the lookups above, because reading a lateinit view before it is
            // assigned throws.
            cardView.setCardBackgroundColor(appInfo.colors.primary)
            cardTextView.setTextColor(appInfo.colors.textOnPrimary)
            userPromoTV.text = appInfo.strings.getWord("userPromo")
            publicPromoTV.text = appInfo.strings.getWord("publicPromo")
            userRecyclerView.layoutManager = LinearLayoutManager(baseActivity)
            publicRecyclerView.layoutManager = LinearLayoutManager(baseActivity)
            // The adapters must exist before getData runs, since its callback calls
            // notifyItemInserted on them.
            userAdapter = Adapter(userList)
            publicAdapter = Adapter(publicList)
            userRecyclerView.adapter = userAdapter
            publicRecyclerView.adapter = publicAdapter
            getData()
        }

        return v
    }

    private fun getData() {
        // Stays hidden if the request fails, so the user never sees empty headers.
        nestedScrollView.visibility = View.GONE
        pGetReq("user/getUserPromos", isArray = false, loading = true) {
            // An error is handled first. The alert is shown and the callback stops, leaving the
            // content hidden.
            if (it.err != null) {
                showNoInternetAlert()
                return@pGetReq
            }
            // If both err and res are null, nothing changes and the content stays hidden.
            if (it.res != null) {
                nestedScrollView.visibility = View.VISIBLE
                // "###" in the localized texts is the placeholder for the number
                val amountForPromo = it.res.getIntValue("amountForPromo")
                // For example, a text "a ### b" with amountForPromo 50 becomes "a 50 b".
                cardTextView.text = appInfo.strings.getWord("promoPageCardText").replace("###", amountForPromo.toString())
                val userPoints = it.res.getIntValue("userPoints")
                userBalanceTV.text = appInfo.strings.getWord("userBalance").replace("###", userPoints.toString())
                val promosForUserJsonArray = it.res.getJSONArray("promosForUser")
                val promosForAllJsonArray = it.res.getJSONArray("promosForAll")
                // An empty array hides both the section title and its list, so no empty header is
                // shown.
                if (promosForUserJsonArray.length()==0) {
                    userPromoTV.visibility = View.GONE
                    userRecyclerView.visibility = View.GONE
                } else {
                    for (i in 0 until promosForUserJsonArray.length()) {
                            userList.add(
                                Promo(
                                    promosForUserJsonArray.getJSONObject(i).getString("discount_provider_name"),
                                    promosForUserJsonArray.getJSONObject(i).getString("promo_code"),
                                    promosForUserJsonArray.getJSONObject(i).getDouble("percentage"),
                                    promosForUserJsonArray.getJSONObject(i).getDouble("max_amount")
                                )
                            )
                        // lastIndex is the index of the item just added. After the third add it is
                        // 2.
                        userAdapter.notifyItemInserted(userList.lastIndex)
                    }
                }
                if (promosForAllJsonArray.length() == 0) {
                    publicPromoTV.visibility = View.GONE
                    publicRecyclerView.visibility = View.GONE
                } else {
                    // Works the same way as the user loop, but fills publicList and publicAdapter.
                    for (i in 0 until promosForAllJsonArray.length()) {
                        publicList.add(
                            Promo(
                                promosForAllJsonArray.getJSONObject(i).getString("discount_provider_name"),
                                promosForAllJsonArray.getJSONObject(i).getString("promo_code"),
                                promosForAllJsonArray.getJSONObject(i).getDouble("percentage"),
                                promosForAllJsonArray.getJSONObject(i).getDouble("max_amount")
                            )
                        )
                        publicAdapter.notifyItemInserted(publicList.lastIndex)
                    }
                }
            }
        }
    }

    class Adapter(val list: List<Promo>): RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_promo,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return list.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The cast requires the cell's context to be a MainActivity. Any other host throws
            // ClassCastException.
            val appInfo = (holder.itemView.context as MainActivity).appInfo
            holder.copyButton.setBackgroundColor(appInfo.colors.primary)
            holder.copyButton.setTextColor(appInfo.colors.textOnPrimary)
            holder.copyButton.text = appInfo.strings.getWord("copy")
            holder.promoTV.text = list[position].promo_code
            // toInt truncates, so 12.9 is shown as "12 %".
            holder.percentageTV.text = "${list[position].percentage.toInt()} %"
            holder.maxTV.text = "${appInfo.strings.getWord("maxDiscount")} ${list[position].max_amount.toInt()}"
            // Entries whose provider is "admin" show no store name.
            if (list[position].discount_provider_name == "admin") {
                // Set explicitly because holders are recycled. Without it, a recycled cell would
                // keep the previous store name.
                holder.storeTV.text = ""
            } else {
                holder.storeTV.text = list[position].discount_provider_name
            }
            // The listener is replaced on every bind and copies the code of the position that was
            // bound.
            holder.copyButton.setOnClickListener {
                holder.itemView.context.copyToClipboard(list[position].promo_code)
                Toast.makeText(holder.itemView.context, appInfo.strings.getWord("copied"), Toast.LENGTH_SHORT).show()
            }
        }



        /**
         * Finds its child views once, when the holder is created, so each bind only sets their
         * values.
         */
        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            val copyButton: MaterialButton = itemView.findViewById(R.id.copyButton)
            val promoTV: TextView = itemView.findViewById(R.id.promoTV)
            val storeTV: TextView = itemView.findViewById(R.id.storeTV)
            val percentageTV: TextView = itemView.findViewById(R.id.percentageTV)
            val maxTV: TextView = itemView.findViewById(R.id.maxTV)
        }
    }
}
