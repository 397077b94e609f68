/*
 * Shows a full-screen alert with one message and one button, and runs an optional callback when
 * the button is pressed. onCreate sets a full-screen style, onCreateDialog supplies a transparent
 * full-size window, and onCreateView builds the content once and caches it in v. hideWithAnimation
 * later fades out that cached view. Every dismiss goes through that fade-out, and
 * DialogFragment.dismiss runs only when the animation ends.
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
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

class CustomAlertDialog(val text : String = "", val buttonTitle: String? = null, val completion: (() -> Unit)? = null) : DialogFragment() {
    /**
     * Cached root view; while it is non-null, later onCreateView calls return it unchanged instead
     * of inflating again.
     */
    var v: View? = null
    /**
     * Set only during the first inflation; hideWithAnimation reads it only when v is non-null, by
     * which point it has been assigned.
     */
    lateinit var card : MaterialCardView
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout to use as dialog or embedded fragment
        if (v == null) {
            v = inflater.inflate(R.layout.dialog_alert, container, false)
            val tv = v!!.findViewById<TextView>(R.id.textTV)
            val button = v!!.findViewById<MaterialButton>(R.id.button)
            card = v!!.findViewById<MaterialCardView>(R.id.card)
            tv.text = text
            // A null or empty buttonTitle falls back to a label chosen by MainActivity.isArabic.
            if (buttonTitle == null || buttonTitle == "") button.text = if ((requireActivity() as MainActivity).isArabic) "حسنا" else "Ok" else button.text = buttonTitle
            // Until the view model's appInfo has a value, the button keeps the layout's own colors
            // and the fallback label.
            val info = (requireActivity() as MainActivity).viewModel.appInfo.value
            if (info != null){
                button.setTextColor(info.colors.textOnPrimary)
                button.setBackgroundColor(info.colors.primary)
                // Once appInfo is loaded, its "ok" word replaces the fallback label; a buttonTitle
                // passed in stays.
                if (buttonTitle == null || buttonTitle == "") button.text = info.strings.getWord("ok")
            }
            // dismiss only starts the fade-out, so completion runs right away, before the dialog
            // is actually removed.
            button.setOnClickListener {
                this.dismiss()
                if (completion != null){
                    completion.invoke()
                }
            }
            // setAnimation attaches the fade-in and the card animation so they play when the views
            // are first drawn.
            v!!.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_in))
            card.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.card_in))
        }
        return v
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // When recreated with saved state, the dialog is removed at once through
        // DialogFragment.dismiss, which skips the animated override below.
        if (savedInstanceState != null) super.dismiss()
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rl = RelativeLayout(activity )
        rl.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        val dialog = Dialog(requireActivity())
        // hide to default title for Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // make dialog itself transparent
        dialog.setContentView(rl)
        // The transparent background and MATCH_PARENT layout let the fragment's content cover the
        // whole screen with no default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )

        return dialog
    }

    override fun dismiss() {
        hideWithAnimation {
            super.dismiss()
        }
    }
    /**
     * Fades out v and calls completion when the fade ends; if v was never created, no animation
     * starts and completion is not called.
     */
    fun hideWithAnimation(completion: () -> Unit){
        if (v != null) {
            val fadeOut = AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_out)
            fadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {
                    // The card gets its own exit animation as the fade begins, so both play
                    // together.
                    card.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.card_out))
                }

                override fun onAnimationEnd(p0: Animation?) {
                    completion()
                }

                override fun onAnimationRepeat(p0: Animation?) {

                }
            })
            v!!.startAnimation(fadeOut)
        }
    }
}
