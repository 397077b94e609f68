/*
 * Shows a full-screen search dialog whose text field queries Places autocomplete on every change
 * and lists each prediction's full text. onCreateView builds the view once and wires the field,
 * the close button and the adapter. searchFor sends each query with the dialog's single session
 * token, and its success callback passes the predictions to show, which refills the adapter's list
 * in place. A tapped row closes the dialog and hands its item to the completion given at
 * construction. The host activity must be a MainActivity, whose appInfo supplies the hint text and
 * the close icon tint.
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
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Google Places counterpart of AddressSearchDialog: typed text is sent to Places autocomplete and
 * the tapped suggestion (place id and description) goes to completion after the dialog is
 * dismissed. Places must already be initialized.
 */
class AddressSearchGoogleDialog(val completion: (item: PlaceAutoSuggest) -> Unit = {}) : DialogFragment() {
    // mPlaceId is the prediction's place id; mDescription is its full text, the only part the rows
    // display.
    data class PlaceAutoSuggest(val mPlaceId: String, val mDescription: String)

    // Keeps the inflated view so that a later onCreateView returns it unchanged instead of
    // inflating and wiring a second copy.
    var v: View? = null
    lateinit var searchTextInputLayout: TextInputLayout
    private lateinit var searchET: TextInputEditText
    lateinit var closeButton: ImageView
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: Adapter
    // One token per dialog instance, sent with every query this dialog makes, so Places can count
    // all of its keystrokes as one autocomplete session.
    private val token = AutocompleteSessionToken.newInstance()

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
            // The cast throws if the dialog is shown from any activity other than MainActivity;
            // the hint is the word stored under the key search.
            val appInfo = (requireActivity() as MainActivity).appInfo
            searchTextInputLayout.hint = appInfo.strings.getWord("search")
            closeButton.imageTintList = ColorStateList.valueOf(appInfo.colors.textColor)
            closeButton.setOnClickListener { dismiss() }
            searchET.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Each change sends its own request with no delay between keystrokes; searchFor
                // drops answers that arrive for text no longer in the field.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    searchFor(s.toString())
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            // The adapter starts empty and is filled only through show; a row tap dismisses first
            // and then passes the item on.
            adapter = Adapter(mutableListOf()) {
                dismiss()
                completion(it)
            }
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        }
        return v
    }

    /**
     * Empty text clears the list. An answer is shown only if the text hasn't changed meanwhile;
     * failures are only printed.
     */
    private fun searchFor(text: String) {
        if (text == "") {
            show(listOf())
            return
        }
        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(token)
            .setQuery(text)
            .build()
        // A Places client is created from the activity for each query.
        Places.createClient(requireActivity()).findAutocompletePredictions(request)
            .addOnSuccessListener { response ->
                if (isAdded && searchET.text.toString() == text) {
                    // Example: typing d and then da sends two queries; if the answer for d arrives
                    // after da is in the field, the comparison fails and only the da answer is
                    // shown. getFullText(null) returns the text without styled spans.
                    show(response.autocompletePredictions.map {
                        PlaceAutoSuggest(it.placeId, it.getFullText(null).toString())
                    })
                }
            }.addOnFailureListener { e: Exception ->
                e.printStackTrace()
            }
    }

    // Refills the same list object the adapter holds, so the adapter never needs a new list;
    // notifyDataSetChanged redraws every row.
    private fun show(list: List<PlaceAutoSuggest>) {
        adapter.list.clear()
        adapter.list.addAll(list)
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen, untitled theme, matching the MATCH_PARENT window set in onCreateDialog.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A dialog rebuilt from saved state would carry the default no-op completion, because only
        // the constructor sets it, so it closes at once instead.
        if (savedInstanceState != null) dismiss()
    }

    // Supplies a plain, untitled dialog with a transparent full-screen window; DialogFragment then
    // puts the view from onCreateView in place of the empty layout as its content.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = RelativeLayout(activity)
        layout.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        return Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(layout)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    class Adapter(
        var list: MutableList<PlaceAutoSuggest>,
        val completion: (item: PlaceAutoSuggest) -> Unit,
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

        /**
         * The click handler reads list[position] at tap time, using the position this holder was
         * bound at.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = list[position].mDescription
            holder.itemView.setOnClickListener {
                completion(list[position])
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }
}
