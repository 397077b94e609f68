/*
 * Shows a full-screen modal that renders caller-supplied HTML with a title and two buttons,
 * colored and labeled from the host MainActivity's appInfo. Accepting dismisses the dialog and
 * then runs the completion callback; declining only dismisses. onCreate picks a fullscreen
 * no-title style, onCreateDialog supplies a transparent window that fills the screen, and
 * onCreateView inflates and binds the content into that window.
 */
package com.teldaza.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton

class PrivacyDialog(val text: String = "", val completion: (() -> Unit)? = null) : DialogFragment() {

    /**
     * Caches the inflated layout; non-null means the views are already bound and the listeners
     * set.
     */
    var v: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        // Inflation and binding happen only on the first call, and later calls return the cached
        // view unchanged.
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_privacy, container, false)
            val textTV = v!!.findViewById<TextView>(R.id.textTV)
            val button = v!!.findViewById<MaterialButton>(R.id.button)
            val cancelButton = v!!.findViewById<MaterialButton>(R.id.cancelButton)
            val titleTV = v!!.findViewById<TextView>(R.id.titleTV)

            // The cast throws ClassCastException if the host activity is not MainActivity, so this
            // dialog can only be shown from it.
            var appInfo = (requireActivity()as MainActivity).appInfo

            titleTV.setTextColor(appInfo.colors.textOnPrimary)
            titleTV.setBackgroundColor(appInfo.colors.primary)
            titleTV.text = appInfo.strings.getWord("privacyDialogTitle")
            // FROM_HTML_MODE_COMPACT exists only from API 24 (N), so older devices fall back to
            // the deprecated one-argument overload.
            textTV.text = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(text)
            }

            button.setTextColor(appInfo.colors.background)
            button.setBackgroundColor((requireActivity()as MainActivity).appInfo.colors.primary)

            cancelButton.setTextColor(appInfo.colors.background)
            cancelButton.setBackgroundColor((requireActivity()as MainActivity).appInfo.colors.primary)

            button.text = (requireActivity()as MainActivity).appInfo.strings.getWord("accept")
            cancelButton.text = (requireActivity()as MainActivity).appInfo.strings.getWord("notAccept")

            // dismiss runs before the callback, so the callback runs while the dialog is already
            // closing.
            button.setOnClickListener {
                dismiss()
                completion?.invoke()
            }

            cancelButton.setOnClickListener {
                dismiss()
            }
        }
        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A recreated instance is built through the no-argument path and holds the default empty
        // text and null completion, so it closes instead of showing blank.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val root = RelativeLayout(activity)
        root.layoutParams =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val mDialog = Dialog(requireActivity())

        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(root)

        // A transparent window background leaves the inflated layout to draw the visible surface,
        // and MATCH_PARENT in both directions makes the window cover the whole screen.
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return mDialog
    }


}
