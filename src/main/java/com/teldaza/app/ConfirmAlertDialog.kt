/*
 * Shows a full-screen yes/no confirmation whose message is either plain text or HTML. "Yes"
 * dismisses and then runs the optional completion; "no" only dismisses. The root view is inflated
 * once, cached in v, and enters with a fade on the root and an entry animation on the card.
 * dismiss is overridden to play a fade-out, with the card's exit animation, and it calls the
 * framework dismiss only when that fade ends.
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
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/**
 * When html is true, text is parsed with HtmlCompat legacy mode. When completion is null, "yes"
 * only closes the dialog.
 */
class ConfirmAlertDialog(val text:String = "",val html:Boolean = false,val completion: (() ->Unit)? = null):DialogFragment() {

    /**
     * Cached root view. It gates setup in onCreateView, and hideWithAnimation needs it before it
     * can animate.
     */
    var v:View? = null

    lateinit var card:MaterialCardView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if(v == null){
            v = inflater.inflate(R.layout.dialog_alert_confirm,container,false)
            val textTV:TextView = v!!.findViewById(R.id.textTV)
            val button:MaterialButton = v!!.findViewById(R.id.button)
            val button2:MaterialButton = v!!.findViewById(R.id.button2)
            card = v!!.findViewById(R.id.card)

            if(html)
                textTV.text = HtmlCompat.fromHtml(text,HtmlCompat.FROM_HTML_MODE_LEGACY)
            else
                textTV.text = text

            button.setTextColor((requireActivity() as MainActivity).appInfo.colors.textOnPrimary)
            button.setBackgroundColor((requireActivity() as MainActivity).appInfo.colors.primary)
            button.text = (requireActivity() as MainActivity).appInfo.strings.getWord("yes")

            button.setOnClickListener {
                dismiss()
                // dismiss() returns as soon as the fade starts, so completion runs while the exit
                // animation is still playing, before the fragment is removed.
                if(completion != null) completion!!()
            }
            button2.setTextColor((requireActivity() as MainActivity).appInfo.colors.textOnPrimary)
            button2.setBackgroundColor((requireActivity() as MainActivity).appInfo.colors.primary)
            button2.text = (requireActivity() as MainActivity).appInfo.strings.getWord("no")
            button2.setOnClickListener {
                dismiss()
            }

            // The animations are assigned, not started. Their start time is unset, so they begin
            // on the first frame the views are drawn.
            v!!.animation = AnimationUtils.loadAnimation(requireContext(),R.anim.alpha_in)
            card.animation = AnimationUtils.loadAnimation(requireContext(),R.anim.card_in)

        }

        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL,android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // On restore v is still null, so the overridden dismiss would do nothing here.
        // super.dismiss closes the dialog directly, without animation.
        if (savedInstanceState != null) super.dismiss()
    }

    override fun dismiss() {

        // The framework dismiss is deferred until the fade-out ends.
        hideWithAnimation {
            super.dismiss()
        }
    }

    fun hideWithAnimation(completion: () -> Unit){

        // If v is null, no animation plays and completion is never called. dismiss therefore has
        // no effect before onCreateView has run.
        v?.let{
            val a = AnimationUtils.loadAnimation(requireContext(),R.anim.alpha_out)
            a.setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationStart(anim: Animation?) {
                    // The card's exit animation is swapped in as the root fade begins, so both
                    // play together.
                    card.animation = AnimationUtils.loadAnimation(requireContext(),R.anim.card_out)
                }

                override fun onAnimationEnd(anim: Animation?) {
                    // Runs once when the fade finishes; this is where the fragment actually
                    // closes.
                    completion()
                }

                override fun onAnimationRepeat(anim: Animation?) {}
            })
            it.startAnimation(a)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val main = RelativeLayout(activity)
        main.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)

        return Dialog(requireActivity()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(main)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT)

        }
    }
}
