package com.teldaza.app

import android.view.View
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * First page of rides: replaces rideList and records next_page_url for MoreRidesCallback.
 */
class RidesCallback(private var thisCall: Int, private var fragment: HistoryFragment): Callback {
    /**
     * Failure hides the animation without an alert.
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
            var resCall = response.body?.string()
            val gson = GsonBuilder().create()
            // Unlike the order callbacks, no try/catch surrounds this parse, and loading is
            // already false.
            var resCallData = gson.fromJson(resCall, HistoryFragment.RideRes::class.java)
            fragment.nextUrl_ride = resCallData.responseData.next_page_url
            fragment.rideList.clear()
            fragment.rideList.addAll(resCallData.responseData.data)
            fragment.activity?.runOnUiThread {
                fragment.animationView.visibility = View.GONE
                fragment.adapter.notifyDataSetChanged()
            }
        }
    }
}
