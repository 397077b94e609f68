/*
 * Handles the reply to a request for custom orders and refills the history fragment's customList.
 * The callback keeps the call number it was made for and acts only while that number still equals
 * fragment.currentCall, so replies to superseded requests are dropped. Parsing runs on the network
 * thread, while the list change, adapter refresh and hiding of the loading animation run on the UI
 * thread.
 */
package com.teldaza.app

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.gson.GsonBuilder
import com.teldaza.app.custom.CustomOrderRes
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CustomsCallback(private var thisCall: Int, private var fragment: HistoryFragment, private var activity: FragmentActivity): Callback {
    /**
     * A network failure only hides the animation and shows no alert.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (thisCall == fragment.currentCall) {
            fragment.isLoading = false
            fragment.activity?.runOnUiThread {
                fragment.animationView.visibility = View.GONE
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (thisCall == fragment.currentCall) {
            fragment.isLoading = false
            try {
                var res = GsonBuilder().create()
                    .fromJson(response.body?.string(), CustomOrderRes::class.java)
                activity.runOnUiThread {
                    fragment.animationView.visibility = View.GONE
                    // A reply without an order list leaves customList unchanged.
                    if (res?.order != null) {
                        fragment.customList.clear()
                        fragment.customList.addAll(res.order)
                        fragment.adapter.notifyDataSetChanged()
                    }
                }
            } catch (ex: Exception) {
                activity.runOnUiThread {
                    fragment.animationView.visibility = View.GONE
                    fragment.showNoInternetAlert()
                }
            }
        }
    }
}
