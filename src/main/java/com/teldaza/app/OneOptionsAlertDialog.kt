/*
 * Shows a message and one button in a dialog that fills the screen over a transparent window
 * background, with the button coloured from MainActivity's appInfo. onCreateDialog builds the bare
 * full-screen window and onCreateView supplies the dialog_alert content. onCreate dismisses any
 * instance restored from saved state.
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
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton

/**
 * Full-screen alert with one button labelled by button; a tap dismisses it, then runs completion.
 */
class OneOptionsAlertDialog(val text: String = "", private val button: String = "", val completion: () -> Unit = {}): DialogFragment() {
    // Keeps the inflated view so the content is built and wired once per instance.
    var v: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_alert, container, false)
            val textTV = v!!.findViewById<TextView>(R.id.textTV)
            val buttonView = v!!.findViewById<MaterialButton>(R.id.button)

            textTV.text = text
            buttonView.text = button

            // The label takes the app's background colour so it reads against the primary-coloured
            // button.
            buttonView.setTextColor((requireActivity() as MainActivity).appInfo.colors.background)
            buttonView.setBackgroundColor((requireActivity() as MainActivity).appInfo.colors.primary)
            buttonView.setOnClickListener {
                // The dialog is dismissed before completion runs.
                dismiss()
                completion()
            }
        }
        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A restored instance is recreated through the default constructor, so text, button and
        // completion would fall back to their empty defaults; it is dismissed instead.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout: RelativeLayout = RelativeLayout(activity)
        layout.layoutParams =
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        // The transparent background and MATCH_PARENT size, set after setContentView, let the
        // inflated content cover the whole screen.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        return dialog
    }
}
