/*
 * Full-screen search dialog that filters the host activity's polygonItemList by typed text and
 * hands the tapped item to completion. The view is inflated once and cached in v. Each edit of the
 * search field runs searchFor, which refills the adapter's list in place and redraws it. A row tap
 * closes the dialog, then reports the item. A dialog restored from saved state closes itself at
 * once instead of showing.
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
 * completion defaults to doing nothing, so a caller that omits it gets a dialog whose selection
 * has no effect beyond closing.
 */
class AddressSearchDialog(val completion: (item: PolygonItem) -> Unit = {}) : DialogFragment() {
    var v: View? = null
    lateinit var searchTextInputLayout: TextInputLayout
    private lateinit var searchET: TextInputEditText
    lateinit var closeButton: ImageView
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: Adapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_address_search, container, false)
            v?.let {
                searchTextInputLayout = it.findViewById(R.id.searchTextInputLayout)
                searchET = it.findViewById(R.id.searchET)
                closeButton = it.findViewById(R.id.closeButton)
                recyclerView = it.findViewById(R.id.recyclerView)
            }
            // The host must be MainActivity; hosting this dialog in any other activity makes the
            // cast throw.
            val appInfo = (requireActivity() as MainActivity).appInfo
            searchTextInputLayout.hint = appInfo.strings.getWord("search")
            closeButton.imageTintList = ColorStateList.valueOf(appInfo.colors.textColor)
            closeButton.setOnClickListener { dismiss() }
            searchET.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Filtering runs on every keystroke against the full item list, not against
                    // the previous results.
                    searchFor(s.toString())
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            // The dialog is dismissed before completion runs, so the callback sees it already
            // closing.
            adapter = Adapter(mutableListOf()) {
                dismiss()
                completion(it)
            }
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        }
        return v
    }

    private fun searchFor(text: String) {
        var list: MutableList<PolygonItem> = mutableListOf()
        // Empty text leaves the list empty, so clearing the field clears the results rather than
        // showing every item.
        if (text != "") {
            list = (requireActivity() as MainActivity).viewModel.polygonItemList.value?.filter {
                // The match is case-sensitive against either name. For example, "ab" matches a
                // name containing "Cabin" but not one that only has "ABC". A null list value
                // filters to an empty result.
                it.name.contains(text) || it.name_ar.contains(text)
            }.orEmpty().toMutableList()
        }
        // The adapter keeps this same list object, so it is cleared and refilled in place.
        // notifyDataSetChanged then redraws every row.
        adapter.list.clear()
        adapter.list.addAll(list)
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // A non-null state means the framework recreated this fragment, and the dialog closes
        // instead of showing.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = RelativeLayout(activity)
        layout.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // The window gets a transparent background and is stretched to fill the screen in both
        // directions, so the full-screen style is not boxed in by default dialog bounds.
        return Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(layout)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    class Adapter(
        var list: MutableList<PolygonItem>,
        val completion: (item: PolygonItem) -> Unit,
    ) : RecyclerView.Adapter<Adapter.VH>() {
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tv: TextView = itemView.findViewById(R.id.tv)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_search_address, parent, false)
            )
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The language is checked on each bind. Rows show name_ar only when it is exactly
            // "ar", and name otherwise.
            val isArabic = DefaultUtils.getLang(holder.itemView.context) == "ar"
            holder.tv.text = if (isArabic) list[position].name_ar else list[position].name
            holder.itemView.setOnClickListener {
                // The click uses the position captured at bind time. This holds because every
                // change to the list is followed by a full notifyDataSetChanged.
                completion(list[position])
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }
}
