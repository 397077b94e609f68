/*
 * A full-screen dialog collects a service rating, a store rating and an optional note, then passes
 * them to the caller's completion callback. onCreate sets a fullscreen style, and onCreateDialog
 * builds a bare window with no title and a transparent background. onCreateView inflates the
 * layout once, colours and labels it from the hosting MainActivity's appInfo, and wires the submit
 * button. Submitting closes the dialog first and then reports the values.
 */
package com.teldaza.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * If no completion is given, the default lambda ignores the result, so submitting only closes the
 * dialog.
 */
class RatingDialog(val completion: (dialog: RatingDialog, service: Int, lessStore: Int, notes: String) -> Unit = { _, _, _, _ -> }): DialogFragment() {

    // Caches the inflated content so later onCreateView calls return the same view without
    // inflating or wiring it again.
    var v: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // A restored fragment no longer has the caller's completion, so it closes rather than
        // showing a form whose result would go nowhere.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // An empty placeholder; the visible content comes from onCreateView.
        val view: View = RelativeLayout(activity)
        view.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        // With a transparent background and match-parent size, the inflated layout fills the
        // screen without the default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        return dialog
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_rating, container, false)
            v?.let { view ->
                val titleTV = view.findViewById<TextView>(R.id.titleTV)
                val ratingServiceTV = view.findViewById<TextView>(R.id.ratingServiceTV)
                val ratingServiceBar = view.findViewById<RatingBar>(R.id.ratingServiceBar)
                val ratingStoreTV = view.findViewById<TextView>(R.id.ratingStoreTV)
                val ratingStoreBar = view.findViewById<RatingBar>(R.id.ratingStoreBar)

                val noteTIL = view.findViewById<TextInputLayout>(R.id.noteTextInputLayout)
                val notesET = view.findViewById<TextInputEditText>(R.id.notesET)
                val submitButton = view.findViewById<MaterialButton>(R.id.submitButton)

                // The cast throws ClassCastException unless the dialog is hosted by MainActivity.
                val colors = (requireActivity() as MainActivity).appInfo.colors
                val strings = (requireActivity() as MainActivity).appInfo.strings

                titleTV.setTextColor(colors.textOnPrimary)
                titleTV.setBackgroundColor(colors.primary)
                // mutate() stops the tint from reaching other RatingBars that share the same
                // drawable state.
                ratingServiceBar.progressDrawable.mutate().setTint(colors.primary)
                ratingStoreBar.progressDrawable.mutate().setTint(colors.primary)
                submitButton.setBackgroundColor(colors.primary)
                submitButton.setTextColor(colors.textOnPrimary)

                titleTV.text = strings.getWord("ratingTitle")
                ratingServiceTV.text = strings.getWord("ratingService")
                ratingStoreTV.text = strings.getWord("ratingStore")
                submitButton.text = strings.getWord("submitRating")
                noteTIL.hint = strings.getWord("notes")

                submitButton.setOnClickListener {
                    dismiss()
                    // Ratings are truncated, so 3.5 stars becomes 3; a null note is sent as "".
                    completion(this, ratingServiceBar.rating.toInt(), ratingStoreBar.rating.toInt(), notesET.text?.toString() ?: "")
                }
            }
            // Back presses and outside taps cannot close the dialog, so submit is the only way
            // out.
            this.isCancelable = false
        }
        return v
    }
}
