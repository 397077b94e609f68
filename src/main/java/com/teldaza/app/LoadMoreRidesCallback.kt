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
            var responseText = response.body?.string()
            val gson = GsonBuilder().create()
            // A body that does not parse, or a reply without responseData or data, hides the
            // progress bar and keeps the list and cursor, so the next scroll asks again.
            var rideRes = try { gson.fromJson(responseText, HistoryFragment.RideRes::class.java) } catch (e: Exception) { null }
            fragment.activity?.runOnUiThread {
                fragment.progressBar.visibility = View.GONE
                val data = rideRes?.responseData
                if (data?.data == null) return@runOnUiThread
                // Cursor is updated before the new rides are appended.
                fragment.nextUrl_ride = data.next_page_url
                fragment.rideList.addAll(data.data)
                fragment.adapter.notifyDataSetChanged()
            }
        }
    }
}
