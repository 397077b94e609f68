/*
 * Binds one StoreInList to a store card in a RecyclerView list. setData fills the text from
 * AppInfo's word lookup and picks the Arabic or the default name by isArabic. It also tints icons
 * with the primary color and sets whether the closed, offer and gift markers are visible. A tap on
 * the card hands the item to the completion callback, and a tap on the gift shows an alert.
 */
package com.teldaza.app.foodie

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.teldaza.app.AppInfo
import com.teldaza.app.BaseActivity
import com.teldaza.app.MainActivity
import com.teldaza.app.NodeIV
import com.teldaza.app.R
import com.teldaza.app.StoreInList
import com.teldaza.app.isDarkMode
import com.teldaza.app.showImage

class StoreCellVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each view is looked up once per holder and reused on every rebind.
     */
    val nameTV = itemView.findViewById<TextView>(R.id.nameTV)
    val nodeIV = itemView.findViewById<NodeIV>(R.id.nodeIV)
    val categoriesTV = itemView.findViewById<TextView>(R.id.categoriesTV)
    val timeTV = itemView.findViewById<TextView>(R.id.timeTV)
    val ratingTV = itemView.findViewById<TextView>(R.id.ratingTV)
    val closeTV = itemView.findViewById<TextView>(R.id.closeTV)
    val minOrderTV = itemView.findViewById<TextView>(R.id.minOrderTV)
    val offerTV = itemView.findViewById<TextView>(R.id.offerTV)
    val freeTV = itemView.findViewById<TextView>(R.id.freeTV)
    val ratingIV = itemView.findViewById<ImageView>(R.id.ratingIV)
    val giftIV = itemView.findViewById<ImageView>(R.id.giftIV)
    val mainCard = itemView.findViewById<MaterialCardView>(R.id.mainCard)

    /**
     * Each call sets text, visibility and click listeners anew, so a recycled holder shows its
     * current item.
     */
    fun setData(item: StoreInList, appInfo: AppInfo, isArabic: Boolean, completion: (Any) -> Unit) {
        nameTV.text = if (isArabic) item.store_name_ar else item.store_name
        itemView.context.showImage(item.picture, nodeIV, true)
        // The tint comes from the hosting MainActivity's appInfo, so the view's context must be a
        // MainActivity, or the cast throws.
        ratingIV.setImageTintList(ColorStateList.valueOf((itemView.context as MainActivity).appInfo.colors.primary))
        ratingTV.setTextColor((itemView.context as MainActivity).appInfo.colors.primary)
        timeTV.text = "${item.estimated_delivery_time} ${appInfo.strings.getWord("mins")}"
        closeTV.text = appInfo.strings.getWord("closed")
        minOrderTV.text = "${appInfo.strings.getWord("minOrder")} ${item.offer_min_amount}"
        // Only the exact string "0.0" counts as free delivery; any other value, such as "5", shows
        // the delivery word followed by 5.
        if (item.store_zipcode == "0.0") {
            freeTV.text = appInfo.strings.getWord("freeDelivery")
        } else {
            freeTV.text = "${appInfo.strings.getWord("delivery")} ${item.store_zipcode}"
        }
        categoriesTV.text = if (isArabic) item.cusine_list_ar else item.cusine_list
        // toInt truncates, so a rating of 4.7 shows as 4.
        ratingTV.text = item.rating.toInt().toString()
        // INVISIBLE keeps the label's space in the layout.
        if (item.shopstatus == "CLOSED") closeTV.visibility = View.VISIBLE else closeTV.visibility = View.INVISIBLE
        // The offer shows only for a non-null, non-zero percent; 12.5 displays as 12%.
        if (item.offer_percent != null && item.offer_percent != 0.0) {
            offerTV.visibility = View.VISIBLE
            offerTV.text = "${item.offer_percent!!.toInt()}%"
        } else {
            offerTV.visibility = View.GONE
        }
        itemView.setOnClickListener {
            completion(item)
        }
        if (item.give_promo == 1 && appInfo.bools.getBool("isPromoEnable")) {
            giftIV.visibility = View.VISIBLE
        } else {
            giftIV.visibility = View.GONE
        }
        // The listener is set even while the gift is hidden, and the alert needs the context to be
        // a BaseActivity.
        giftIV.setOnClickListener {
            (this.itemView.context as BaseActivity).showAlert(appInfo.strings.getWord("storeGivePromoMessage"))
        }
        giftIV.setImageTintList(ColorStateList.valueOf(appInfo.colors.primary))

        if (itemView.context.isDarkMode()) {
            mainCard.strokeWidth = 0
        }

    }
}
