/*
 * Shows a full-screen, searchable list of countries and hands the one the user taps back through
 * the completion callback. onCreateView builds the view once. It reads colors and localized text
 * from the host activity's appInfo, connects the search field to searchFor and creates the
 * adapter. searchFor swaps the adapter's list for a filtered copy of the constructor list, or back
 * to the full list, and the constructor list itself is never changed. A row tap goes through the
 * adapter's callback, which dismisses the dialog and then calls completion.
 */
package com.teldaza.app

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Both constructor parameters have defaults, so a no-argument constructor exists. An instance made
 * that way shows an empty list and ignores any selection.
 */
class CountryCodeDialog(val list: List<BaseFragment.Country> = listOf(), val completion: (BaseFragment.Country) -> Unit = {}) : DialogFragment() {

    lateinit var searchTextInputLayout: TextInputLayout
    private lateinit var searchET: TextInputEditText
    lateinit var closeButton: ImageView
    lateinit var recyclerView: RecyclerView

    // Set in onCreateView. searchFor reads it, and it is only reached from the search field's
    // listener, which is also attached there.
    lateinit var adapter: Adapter

    var v: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated once and reused on later calls
        if(v == null) {
            v = inflater.inflate(R.layout.dialog_country_code, container, false)
            v?.let {
                searchTextInputLayout = it.findViewById(R.id.searchTextInputLayout)
                searchET = it.findViewById(R.id.searchET)
                closeButton = it.findViewById(R.id.closeButton)
                recyclerView = it.findViewById(R.id.recyclerView)
            }

            // The host activity must be a MainActivity, otherwise this cast throws.
            val appInfo = (requireActivity() as MainActivity).appInfo

            searchTextInputLayout.hint = appInfo.strings.getWord("search")
            closeButton.imageTintList = ColorStateList.valueOf(appInfo.colors.textColor)

            closeButton.setOnClickListener {
                dismiss()
            }

            // Only onTextChanged does work. It rescans the whole list on every edit, so each
            // keystroke produces a fresh filtered result.
            searchET.addTextChangedListener(object:TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    searchFor(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

            // The dialog is dismissed first, and then completion receives the tapped country.
            adapter = Adapter(list) {
                dismiss()
                completion(it)
            }

            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(requireActivity())

        }
        return v
    }

    // Filters by name, Arabic name, country code or dial code, ignoring case
    private fun searchFor(text: String) {
        // An empty query shortcuts to the full list. A contains check against an empty string
        // would match every entry anyway. For the query "ar", any entry whose name, name_ar, code
        // or dialCode contains "ar" in any letter case is kept, for example a code "AR".
        if(text != "") {
            val resultList = arrayListOf<BaseFragment.Country>()
            list.forEach {
                if(it.name.contains(text, true)
                    || it.name_ar.contains(text, true)
                    || it.code.contains(text, true)
                    || it.dialCode.contains(text, true)
                ) {
                    resultList.add(it)
                }
            }
            // The whole list is rebound, because the filtered list can differ in size from the one
            // shown before.
            adapter.list = resultList
            adapter.notifyDataSetChanged()
        } else {
            adapter.list = list
            adapter.notifyDataSetChanged()
        }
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

        // The dialog has no title bar, and its content is a RelativeLayout that fills the window.
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        // A transparent background, so only the inflated layout is visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        return dialog
    }

    // list is a public var so searchFor can replace it. Whoever replaces it must also call a
    // notify method, or the rows go stale.
    class Adapter(var list: List<BaseFragment.Country>, val completion: (BaseFragment.Country) -> Unit): RecyclerView.Adapter<Adapter.VH>(){
        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            val tv: TextView = itemView.findViewById(R.id.tv)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context).inflate(R.layout.cell_search_address, parent, false)
            )
        }

        override fun onBindViewHolder(holder: VH, position: Int) {

            // The language is read from the App application object on each bind, so the
            // application class must be App.
            val isArabic = (holder.itemView.context.applicationContext as App).isArabic

            // The row shows the emoji, the name in the current language and the dial code, joined
            // by single spaces. For the name Foo and dial code 123, the row reads the emoji
            // followed by " Foo 123".
            holder.tv.text = list[position].emoji + if(isArabic) " " + list[position].name_ar + " " + list[position].dialCode else " " + list[position].name + " " + list[position].dialCode

            // The listener captures the position passed to this bind and returns the entry at that
            // index of the current list.
            holder.itemView.setOnClickListener {
                completion(list[position])
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

    }

}
