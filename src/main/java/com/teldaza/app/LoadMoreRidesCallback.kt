package com.teldaza.app

import android.view.View
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Appends the next page of rides to rideList; earlier pages stay.
 */
class MoreRidesCallback(private var thisCall: Int, private var fragment: HistoryFragment): Callback {
    /**
     * Failure hides the footer progress bar only, with no alert.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (thisCall == fragment.currentCall) {
            fragment.isLoading = false
            fragment.activity?.runOnUiThread {
                fragment.progressBar.visibility = View.GONE
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (thisCall == fragment.currentCall) {
            fragment.isLoading = false
            var resCall = response.body?.string()
            val gson = GsonBuilder().create()
            var resCallData = gson.fromJson(resCall, HistoryFragment.RideRes::class.java)
            // Cursor is updated before the new rides are appended.
            fragment.nextUrl_ride = resCallData.responseData.next_page_url
            fragment.rideList.addAll(resCallData.responseData.data)
            fragment.activity?.runOnUiThread {
                fragment.adapter.notifyDataSetChanged()
                fragment.progressBar.visibility = View.GONE
            }
        }
    }
}
