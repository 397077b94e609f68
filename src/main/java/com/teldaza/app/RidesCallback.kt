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
            var responseText = response.body?.string()
            val gson = GsonBuilder().create()
            // A body that does not parse, or a reply without responseData or data, hides the
            // animation and leaves the list as it was.
            var rideRes = try { gson.fromJson(responseText, HistoryFragment.RideRes::class.java) } catch (e: Exception) { null }
            fragment.activity?.runOnUiThread {
                fragment.animationView.visibility = View.GONE
                val data = rideRes?.responseData
                if (data?.data == null) return@runOnUiThread
                fragment.nextUrl_ride = data.next_page_url
                fragment.rideList.clear()
                fragment.rideList.addAll(data.data)
                fragment.adapter.notifyDataSetChanged()
            }
        }
    }
}
