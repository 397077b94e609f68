/*
 * Builds a screen with one full-width button per configured language; a tap sends the code to the
 * server and then restarts the main activity. The inflated view is cached in v, so coming back to
 * the fragment reuses the same buttons. setLanguage posts the code and, in the completion passed
 * to pPostReq, stores it locally, sets the application's isArabic flag and relaunches
 * MainActivity.
 */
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
        // The view is built only on first creation; later calls return the same view, so buttons
        // are never added twice.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_languages, container, false)
            v!!.setupBackIV {
                baseActivity.onBackPressed()
            }
            v!!.setNavTitle(appInfo.strings.getWord("AppLanguage"))
            val languagesLayout = v!!.findViewById<LinearLayout>(R.id.ll)
            for (language in appInfo.languages) {
                val button = MaterialButton(baseActivity)
                button.setBackgroundColor(appInfo.colors.primary)
                button.text = language.name
                button.setTextColor(appInfo.colors.textOnPrimary)
                button.setTypeface(button.typeface, Typeface.BOLD)
                button.textSize = 20f
                // Padding and margins are raw pixel values, so their size on screen varies with
                // density.
                button.setPadding(24, 36, 24, 36)
                button.setOnClickListener {
                    setLanguage(language.code)
                }

                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(24, 12, 24, 12)
                button.layoutParams = LinearLayout.LayoutParams(params)
                languagesLayout.addView(button)
            }
        }
        return v
    }

    private fun setLanguage(language: String) {
        val params = mapOf("language" to language)
        // MainActivity is started fresh and this activity finished, so every screen is rebuilt
        // with the new language.
        pPostReq("user/updatelanguage", params, true, true) {
            DefaultUtils.setLang(baseActivity, language)
            (baseActivity.application as App).isArabic = language == "ar"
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
