/*
 * Shows a full-screen list of countries under a localized title bar and returns the tapped country
 * through completion. onCreateView inflates the layout only once. It colors the title and close
 * button from the host activity's appInfo and creates the adapter with a callback that dismisses
 * the dialog before calling completion. There is no search, so the adapter always shows the
 * constructor list in its given order.
 */
package com.teldaza.app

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

/**
 * Both parameters have defaults, so a no-argument constructor exists. Such an instance lists
 * nothing and ignores selection.
 */
class CountrySelectDialog(val list: List<OnboardingFragment.CountryResponseData.Country> = listOf(), val completion: (OnboardingFragment.CountryResponseData.Country) -> Unit = {}) : DialogFragment() {

    lateinit var closeButton: ImageView
    lateinit var recyclerView: RecyclerView
    lateinit var titleTV: TextView

    lateinit var adapter: Adapter

    var v: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated once and reused on later calls
        if(v == null) {
            v = inflater.inflate(R.layout.dialog_country, container, false)
            v?.let {
                closeButton = it.findViewById(R.id.closeButton)
                recyclerView = it.findViewById(R.id.recyclerView)
                titleTV = it.findViewById(R.id.titleTV)
            }

            // The host activity must be a MainActivity, otherwise this cast throws.
            val appInfo = (requireActivity() as MainActivity).appInfo

            titleTV.setBackgroundColor(appInfo.colors.primary)
            titleTV.setTextColor(appInfo.colors.textOnPrimary)

            titleTV.text = appInfo.strings.getWord("country")

            // The close icon uses the same textOnPrimary color as the title text.
            closeButton.imageTintList = ColorStateList.valueOf(appInfo.colors.textOnPrimary)

            closeButton.setOnClickListener {
                dismiss()
            }

            // Dismissal happens before completion runs, so the callback executes after the dialog
            // is closed.
            adapter = Adapter(list) {
                dismiss()
                completion(it)
            }

            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(requireActivity())

        }
        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A dialog restored from saved state closes itself at once. The restored instance would
        // hold only the default empty list and a no-op callback.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val layout = RelativeLayout(activity)
        layout.layoutParams =
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

        // The dialog has no title bar and uses a full-size RelativeLayout as its content.
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        // A transparent background, and the window is sized to fill the screen.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        return dialog
    }

    // Each row uses the same cell_search_address layout as the dial-code dialog, with a single
    // TextView.
    class Adapter(var list: List<OnboardingFragment.CountryResponseData.Country>, val completion: (OnboardingFragment.CountryResponseData.Country) -> Unit): RecyclerView.Adapter<Adapter.VH>(){
        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            val tv: TextView = itemView.findViewById(R.id.tv)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context).inflate(R.layout.cell_search_address, parent, false)
            )
        }

        override fun onBindViewHolder(holder: VH, position: Int) {

            // The language flag comes from the App application object on each bind, so the
            // application class must be App.
            val isArabic = (holder.itemView.context.applicationContext as App).isArabic

            // getTransCountryName receives the language flag and supplies the text shown for the
            // country in that language.
            holder.tv.text = list[position].country_name.getTransCountryName(isArabic)

            // The position is captured when the row is bound, and the entry at that index is
            // passed to completion on tap.
            holder.itemView.setOnClickListener {
                completion(list[position])
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

    }

}
