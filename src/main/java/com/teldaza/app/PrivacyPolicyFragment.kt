/*
 * Shows the privacy policy page in a WebView, with a back button and a localized title set through
 * the BaseFragment helpers. The layout is inflated and the page loaded only on the first
 * onCreateView, and the cached view is returned on later calls.
 */
package com.teldaza.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class PrivacyPolicyFragment : BaseFragment() {
    var v: View? = null
    lateinit var webView: WebView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_privacy_policy, container, false)


            v?.apply {

                setupBackIV {
                    baseActivity.onBackPressed()
                }
                setNavTitle(appInfo.strings.getWord("PrivacyPolicy"))

                webView = findViewById(R.id.webView)
            }


            // Needs a MainActivity host; the lang query parameter comes from DefaultUtils.getLang.
            webView.loadUrl(
                ((baseActivity as MainActivity).sm.d + "/api/v1/user/privacy?lang=" + DefaultUtils.getLang(baseActivity))
            )
        }
        return v
    }

}
