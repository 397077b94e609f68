package com.teldaza.app

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton

class LanguagesFragment : BaseFragment() {

    var v: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is built once and reused, so the language buttons are never added twice.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_languages, container, false)
            v!!.setupBackIV {
                baseActivity.onBackPressed()
            }
            v!!.setNavTitle(appInfo.strings.getWord("AppLanguage"))
            val lg = v!!.findViewById<LinearLayout>(R.id.ll)
            for (l in appInfo.languages) {
                val b = MaterialButton(baseActivity)
                b.setBackgroundColor(appInfo.colors.primary)
                b.text = l.name
                b.setTextColor(appInfo.colors.textOnPrimary)
                b.setTypeface(b.typeface, Typeface.BOLD)
                // The text size is in sp, while padding and margins are in pixels.
                b.textSize = 20f
                b.setPadding(24, 36, 24, 36)
                b.setOnClickListener {
                    // Each button captures its own language code.
                    setLocal(l.code)
                }

                val p = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                p.setMargins(24, 12, 24, 12)
                b.layoutParams = LinearLayout.LayoutParams(p)
                lg.addView(b)
            }
        }
        return v
    }

    private fun setLocal(l: String) {
        val p = mapOf("language" to l)
        // The language is changed on the server first. The local setting and the Arabic flag
        // change only in the callback.
        pPostReq("user/updatelanguage", p, true, true) {
            DefaultUtils.setLang(baseActivity, l)
            (baseActivity.application as App).isArabic = l == "ar"
            // MainActivity is restarted and this activity is finished, so every screen is rebuilt
            // with the new language.
            startActivity(
                Intent(
                    baseActivity.application,
                    MainActivity::class.java
                )
            )
            baseActivity.finish()
        }
    }

}
