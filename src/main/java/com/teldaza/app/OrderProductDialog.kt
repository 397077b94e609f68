/*
 * Shows a full-screen dialog that lists an order's invoice items, with each row giving the name,
 * quantity and price. onCreate applies a fullscreen no-title style, and onCreateDialog builds a
 * transparent window that fills the screen. onCreateView inflates the layout once, colours the
 * title bar from the host MainActivity's appInfo, and attaches the nested Adapter to the item
 * list. The host activity must be a MainActivity, or the casts in onCreateView throw.
 */
package com.teldaza.app

import android.app.ActionBar
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class OrderProductDialog(val list: List<OrderDetails.Invoice.Item> = listOf()) : DialogFragment() {

    /**
     * Holds the inflated root view so that later onCreateView calls on this instance return it
     * unchanged.
     */
    var v: View? = null
    lateinit var recyclerView: RecyclerView

    lateinit var titleTV: TextView
    lateinit var titleRL: RelativeLayout
    lateinit var closeButton: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The view is inflated once and reused on later calls
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_order_products, container, false)
            v?.let {

                titleTV = it.findViewById(R.id.titleTV)
                closeButton = it.findViewById(R.id.closeButton)
                titleRL = it.findViewById(R.id.titleRL)


                // Both casts throw ClassCastException if the dialog is shown from any activity
                // other than MainActivity.
                val colors = (requireActivity() as MainActivity).appInfo.colors
                val strings = (requireActivity() as MainActivity).appInfo.strings

                closeButton.imageTintList = ColorStateList.valueOf(colors.textOnPrimary)

                titleTV.setTextColor(colors.textOnPrimary)
                titleRL.setBackgroundColor(colors.primary)

                titleTV.text = strings.getWord("order")


                recyclerView = it.findViewById(R.id.recyclerView)
                // The adapter reads the same list the dialog was constructed with.
                recyclerView.adapter = Adapter(list)
                recyclerView.layoutManager = LinearLayoutManager(requireActivity())

                closeButton.setOnClickListener {
                    this.dismiss()
                }
            }

            // Lets a back press or an outside touch dismiss the dialog, as well as the close
            // button.
            isCancelable = true

        }

        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A restored fragment is rebuilt through the no-argument constructor, so its list would be
        // empty, and it is closed at once instead.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Acts as placeholder content, which the fragment's own view from onCreateView replaces
        // once the dialog is shown.
        var mainLayout = RelativeLayout(activity)
        mainLayout.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(mainLayout)

        // The transparent background removes the default dialog frame, and setLayout makes the
        // window fill the screen.
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.getWindow()!!.setLayout(
            ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT
        )
        return dialog
    }

    class Adapter(val list: List<OrderDetails.Invoice.Item>) :
        RecyclerView.Adapter<Adapter.VH>() {

        /**
         * Looks up the three row views once per holder, so binding does not search the view tree
         * again.
         */
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameTV: TextView = itemView.findViewById(R.id.nameTV)
            val priceTV: TextView = itemView.findViewById(R.id.priceTV)
            val countTV: TextView = itemView.findViewById(R.id.countTV)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.cell_order_product, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {

            // Show the Arabic product name when the app language is Arabic
            if (DefaultUtils.getLang(holder.itemView.context) == "ar") {
                holder.nameTV.text = list[position].product.item_name_ar
            } else {
                holder.nameTV.text = list[position].product.item_name
            }
            holder.countTV.text = list[position].quantity.toString()
            // When the price is a Double or Float, toInt truncates toward zero, so 12.99 is shown
            // as 12.
            holder.priceTV.text = list[position].total_item_price.toInt().toString()

        }

        override fun getItemCount(): Int {
            // An empty list gives zero rows, and the dialog shows only its title bar.
            return list.size
        }
    }
}
