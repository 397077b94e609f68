/*
 * Shows a full-screen modal with a message and two buttons, each of which dismisses the dialog and
 * then runs its own callback. onCreate picks a full-screen style, onCreateDialog builds a
 * transparent window with no title, and onCreateView inflates and binds the content once. Both
 * buttons are coloured from the hosting MainActivity's app colours, so the host must be a
 * MainActivity because the view code casts requireActivity() to it.
 */
package com.teldaza.app

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton

class TwoOptionsAlertDialog(val text:String = "",private val button1Text:String = "",private val button2Text:String = "",
                            val completion1: () -> Unit = {},val completion2: () -> Unit = {}) : DialogFragment(){

    // Inflated view kept across onCreateView calls, so texts and listeners are bound only once.
    var v:View? = null

    @SuppressLint("MissingInflatedId")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(v == null){
            v = inflater.inflate(R.layout.dialog_alert_confirm, container, false)
            val textTV =  v!!.findViewById<TextView>(R.id.textTV)
            val button = v!!.findViewById<MaterialButton>(R.id.button)
            val button2 =  v!!.findViewById<MaterialButton>(R.id.button2)
            button2.text = button2Text
            button.text = button1Text
            textTV.text = text
            // The text takes the background colour and the fill takes the primary colour, so both
            // buttons look alike.
            button.setTextColor((requireActivity() as MainActivity).appInfo.colors.background)
            button.setBackgroundColor((requireActivity() as MainActivity).appInfo.colors.primary)
            button.setOnClickListener {
                // Dismissal is requested before the callback runs, so the callback can open other
                // UI while this dialog closes.
                this.dismiss()
                completion1()
            }
            button2.setTextColor((requireActivity() as MainActivity).appInfo.colors.background)
            button2.setBackgroundColor((requireActivity() as MainActivity).appInfo.colors.primary)
            button2.setOnClickListener{
                this.dismiss()
                completion2()
            }
        }
        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A restored instance is rebuilt through the no-argument constructor, so its text and
        // callbacks would be the empty defaults, and it closes itself instead.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = RelativeLayout(activity)
        layout.layoutParams =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // This empty layout is only the initial content, because DialogFragment replaces it with
        // the view returned by onCreateView.
        dialog.setContentView(layout)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }
}
