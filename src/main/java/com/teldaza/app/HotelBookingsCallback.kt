/*
 * Loads hotel bookings into the history fragment, replacing hotelsBookingList with one
 * HistoryFragment.HotelBooking per element of a JSON array reply. The reply is used only while its
 * call number still equals fragment.currentCall. The body is read on the network thread, and
 * parsing and the list swap run on the UI thread.
 */
package com.teldaza.app

import android.view.View
import androidx.fragment.app.FragmentActivity
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray

class HotelBookingsCallback(private var thisCall: Int, private var fragment: HistoryFragment, private var activity: FragmentActivity): Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (thisCall == fragment.currentCall) {
            fragment.isLoading = false
            fragment.activity?.runOnUiThread {
                fragment.animationView.visibility = View.GONE
                fragment.showNoInternetAlert()
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (thisCall == fragment.currentCall) {
            fragment.isLoading = false
            var res = response.body?.string()
            // A null body clears isLoading but leaves the animation visible and the list
            // unchanged.
            if (res != null) {
                activity.runOnUiThread {
                    fragment.animationView.visibility = View.GONE
                    var hotelsBookingList = ArrayList<HistoryFragment.HotelBooking>()
                    try {
                        var dataList = JSONArray(res)
                        if (dataList.length() > 0) {
                            for (index in 0 until dataList.length()) {
                                var jsonObject = dataList.getJSONObject(index)
                                hotelsBookingList.add(HistoryFragment.HotelBooking(jsonObject))
                            }
                        }
                    } catch (e: Exception) {

                    }
                    // Parse errors are swallowed, and bookings built before the error are kept. If
                    // element 2 of 5 fails, only the bookings at indexes 0 and 1 replace the list.
                    fragment.hotelsBookingList.clear()
                    fragment.hotelsBookingList.addAll(hotelsBookingList)
                    fragment.adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
