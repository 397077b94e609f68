/*
 * Shows a support screen whose texts all come from appInfo.strings, and lets the user open the
 * phone dialer or an email app for the support contact. The view is inflated and wired only on the
 * first onCreateView, and later calls return the same cached view. The call and mail rows read the
 * same string keys as their value labels, so the number and address shown match what the intents
 * use.
 */
package com.teldaza.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.card.MaterialCardView

class SupportFragment : BaseFragment() {

    /**
     * Cached root view; because it stays non-null across onCreateView calls, the views below are
     * looked up and bound only once.
     */
    var v:View?=null
    lateinit var descTV:TextView
    lateinit var descIV:ImageView
    lateinit var contactTV:TextView
    lateinit var call_support_ll:LinearLayout
    lateinit var callIV:ImageView
    lateinit var callTV:TextView
    lateinit var call_valueTV:TextView
    lateinit var mailLL:LinearLayout
    lateinit var mailIV:ImageView
    lateinit var mailTV:TextView
    lateinit var mail_valueTV:TextView
    lateinit var descCard:MaterialCardView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_support, container, false)
            this.v!!.setNavTitle(appInfo.strings.getWord("support"))
            this.v!!.setupBackIV { baseActivity.onBackPressed() }
            // The lateinit fields must be assigned here, before the text assignments below, or
            // those would throw UninitializedPropertyAccessException.
            v?.run {
                descTV = this.findViewById(R.id.descTV)
                descIV = this.findViewById(R.id.descIV)
                contactTV = this.findViewById(R.id.contactTV)
                call_support_ll = this.findViewById(R.id.call_support_ll)
                callIV = this.findViewById(R.id.callIV)
                callTV = this.findViewById(R.id.callTV)
                call_valueTV = this.findViewById(R.id.call_valueTV)
                mailLL = this.findViewById(R.id.mailLL)
                mailIV = this.findViewById(R.id.mailIV)
                mailTV = this.findViewById(R.id.mailTV)
                mail_valueTV = this.findViewById(R.id.mail_valueTV)
                descCard = this.findViewById(R.id.descCard)
            }
            descTV.text = appInfo.strings.getWord("supportDesc")
            contactTV.text = appInfo.strings.getWord("contactOurTeamVia")
            callTV.text = appInfo.strings.getWord("supportCall")
            mailTV.text = appInfo.strings.getWord("supportMail")
            mail_valueTV.text = appInfo.strings.getWord("supportMailValue")
            call_valueTV.text = appInfo.strings.getWord("supportCallValue")

            call_support_ll.setOnClickListener { goToPhoneCall() }
            mailLL.setOnClickListener { goToMail() }
        }
        return v
    }

    private fun goToPhoneCall() {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call
        // itself.
        intent.data = Uri.parse("tel:"+appInfo.strings.getWord("supportCallValue"))
        startActivity(intent)
    }

    private fun goToMail() {
        // The mailto URI limits the chooser to email apps; unlike the screen's texts, the chooser
        // title is a fixed English string.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", appInfo.strings.getWord("supportMailValue"), null))
        startActivity(Intent.createChooser(intent, "Send email..."))
    }

}
