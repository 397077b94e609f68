/*
 * Shows a full-screen list of cities that cannot be cancelled by back press or outside taps, and
 * reports the city the user taps to a callback. The three-argument constructor stores the list and
 * callback and builds the nested Adapter. onCreateDialog supplies a transparent window with no
 * title, and onCreateView inflates the layout once, styles the header from MainActivity's appInfo
 * and attaches the adapter. Each row is highlighted when its id matches the stored city id.
 * Tapping a row dismisses the dialog and then passes that City to the callback.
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable

class SelectCityDialog : DialogFragment {

    /**
     * Only the three-argument constructor assigns this, so reading it on an instance made with the
     * no-argument constructor throws.
     */
    lateinit var adapter: Adapter
    /**
     * Holds the inflated root so later onCreateView calls return the same wired view instead of
     * inflating it again.
     */
    var v: View? = null
    var list: List<City> = ArrayList()
    private var completion: ((city: City) -> Unit)? = null
    var isArabic = false

    /**
     * The framework uses this constructor when it recreates the fragment, which leaves the list
     * empty and sets no callback or adapter.
     */
    constructor()

    /**
     * The adapter gets the same list reference and callback, so rows and callback match what the
     * caller passed.
     */
    constructor(isArabic: Boolean, list: List<City>, completion: (city: City) -> Unit) : this() {
        this.list = list
        this.completion = completion
        this.isArabic = isArabic
        adapter = Adapter(this, list, completion)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        )
        // A restored instance came through the no-argument constructor and has no adapter or
        // callback, so it closes itself rather than reach onCreateView with adapter unset.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This empty full-size container only gives the dialog a content view; the visible layout
        // comes from onCreateView.
        val rl = RelativeLayout(activity)
        rl.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(rl)
        // The transparent background and MATCH_PARENT size remove the default dialog frame so the
        // content fills the screen.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT
        )
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_select_city, container, false)
            val titleTV = v!!.findViewById<TextView>(R.id.addressesTitleTV)
            val closeButton = v!!.findViewById<ImageView>(R.id.closeButton)
            val recyclerView = v!!.findViewById<RecyclerView>(R.id.addressesRecyclerView)
            // With this off, only the close button or a row tap can close the dialog.
            isCancelable = false
            closeButton.setOnClickListener { dismiss() }
            // The casts require the host activity to be a MainActivity, or they throw
            // ClassCastException.
            closeButton.imageTintList =
                ColorStateList.valueOf((requireActivity() as MainActivity).appInfo.colors.textOnPrimary)
            titleTV.text = (requireActivity() as MainActivity).appInfo.strings.getWord("selectCity")
            titleTV.setTextColor((requireActivity() as MainActivity).appInfo.colors.textOnPrimary)
            titleTV.setBackgroundColor((requireActivity() as MainActivity).appInfo.colors.primary)
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
        }
        return v
    }

    /**
     * Binds one text row to each City, in list order.
     */
    class Adapter : RecyclerView.Adapter<Adapter.VH> {
        var dialog: DialogFragment
        var list: List<City>
        var completion: (city: City) -> Unit

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tv: TextView = itemView.findViewById(R.id.tv)
        }

        constructor(dialog: DialogFragment, list: List<City>, completion: (city: City) -> Unit) {
            this.dialog = dialog
            this.list = list
            this.completion = completion
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_textview, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // Both the text color and the background are set on every bind because recycled
            // holders keep the values from their previous row.
            holder.tv.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.textColor
                )
            )
            val item = list[position]
            holder.tv.text = item.name
            val id = item.id
            // A null stored id leaves every row transparent; with a stored id of 7, only the row
            // whose City id is 7 gets the primary color passed through adjustAlpha with 0.5f.
            val selectedCityId = DefaultUtils.getCityId(holder.itemView.context)
            // Highlight the currently selected city
            if (selectedCityId == null || id != selectedCityId) {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT)
            } else {
                val color = (dialog.requireActivity() as MainActivity).appInfo.colors.primary
                val finalColor = adjustAlpha(color, 0.5f)
                holder.itemView.setBackgroundColor(finalColor)
            }
            holder.itemView.setOnClickListener {
                // The dismiss request is made before the callback runs, so the callback sees the
                // dialog already closing.
                dialog.dismiss()
                completion(item)
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }

    data class City(
        val id: Int,
        val name: String,
        val country_id: Int
    ) : Serializable
}
