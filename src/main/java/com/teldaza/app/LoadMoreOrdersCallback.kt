/*
 * Appends the next page of orders to the history fragment's orderList. It reads responseData.data
 * from the reply, maps each element to an Order with Gson, and stores next_page_url in
 * nextUrl_order so the following page request knows where to continue. Replies whose call number
 * no longer equals fragment.currentCall are ignored.
 */
package com.teldaza.app

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.gson.GsonBuilder
import java.io.IOException
import java.util.ArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class MoreOrdersCallback(private var thisCall: Int, private var fragment: HistoryFragment, private var activity: FragmentActivity): Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (thisCall == fragment.currentCall) {
            // Here isLoading is reset on the UI thread, together with hiding the progress bar.
            activity.runOnUiThread {
                fragment.isLoading = false
                fragment.progressBar.visibility = View.GONE
                fragment.showNoInternetAlert()
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (thisCall == fragment.currentCall) {
            fragment.isLoading = false
            var responseText = response.body?.string()
            var ordersList = ArrayList<Order>()
            if (responseText != null) {
                try {
                    var json = JSONObject(responseText)
                    json = json.getJSONObject("responseData")
                    // The cursor is stored before data is read, so a reply without data changes
                    // nextUrl_order but adds no orders.
                    fragment.nextUrl_order = json.getStringOrNull("next_page_url")
                    var dataList: JSONArray = json.getJSONArray("data")
                    if (dataList.length() > 0) {
                        for (index in 0 until dataList.length()) {
                            val gson = GsonBuilder().create()
                            val order =
                                gson.fromJson(dataList.getJSONObject(index).toString(), Order::class.java)
                            ordersList.add(order)
                        }
                    }
                } catch (e: Exception) {

                }
            }
            // This runs even after a null body or failed parse. In that case nothing is appended
            // and only the progress bar is hidden, while orders parsed before a failing element
            // are still appended.
            activity.runOnUiThread {
                fragment.orderList.addAll(ordersList)
                fragment.adapter.notifyDataSetChanged()
                fragment.progressBar.visibility = View.GONE
            }
        }
    }
}
