/*
 * Merges a page of orders into the history fragment's existing orderList instead of replacing it.
 * responseData.data is parsed into Order objects on the network thread. Then, on the UI thread,
 * orders whose id is already listed are updated and the rest are inserted at the top. There is no
 * currentCall check, and a failed request or unreadable reply changes nothing.
 */
package com.teldaza.app

import androidx.fragment.app.FragmentActivity
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class OrdersUpdateCallback(private var activity: FragmentActivity, private var fragment: HistoryFragment): Callback {
    /**
     * Failures are ignored, so the list and loading state stay as they were.
     */
    override fun onFailure(call: Call, e: IOException) {

    }

    override fun onResponse(call: Call, response: Response) {
        var responseText = response.body?.string()
        var ordersList = ArrayList<Order>()
        if (responseText != null) {
            try {
                var json = JSONObject(responseText)
                json = json.getJSONObject("responseData")
                var dataList = json.getJSONArray("data")
                if (dataList.length() > 0) {
                    for (index in 0 until dataList.length()) {
                        val gson = GsonBuilder().create()
                        val order = gson.fromJson(dataList.getJSONObject(index).toString(), Order::class.java)
                        ordersList.add(order)
                    }
                }
            } catch (e: Exception) {

            }
        }
        // Walking the reply in reverse while inserting at index 0 keeps new orders in reply order.
        // Reply [A, B] with both unknown inserts B, then A, leaving A, B at the top.
        activity.runOnUiThread {
            // Unknown orders go to the top, known ones are replaced in place
            for (order in ordersList.reversed()) {
                var orderIndex = fragment.orderList.indexOfFirst { it.id == order.id }
                if (orderIndex == -1) {
                    fragment.orderList.add(0, order)
                } else {
                    fragment.orderList[orderIndex] = order
                }
            }
            fragment.adapter.notifyDataSetChanged()
        }
    }
}
