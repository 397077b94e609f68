/*
 * Fetches the first page of orders for the history fragment. The body is read and parsed on the
 * network thread: responseData.data becomes a list of Order objects via Gson, and
 * responseData.next_page_url goes into nextUrl_order. A reply or failure is acted on only while
 * its call number still equals fragment.currentCall, and isLoading is cleared as soon as it
 * arrives.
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
import org.json.JSONObject

/**
 * Loads the first page of orders, replacing orderList and storing next_page_url for
 * MoreOrdersCallback.
 */
class OrdersCallback(private var thisCall: Int, private var fragment: HistoryFragment, private var activity: FragmentActivity): Callback {
    /**
     * A transport failure shows the alert but leaves orderList as it was.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (thisCall == fragment.currentCall) {
            fragment.isLoading = false
            activity.runOnUiThread {
                fragment.animationView.visibility = View.GONE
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
                    // The cursor is set before data is read, so a reply missing data still changes
                    // nextUrl_order.
                    fragment.nextUrl_order = json.getStringOrNull("next_page_url")
                    var dataList = json.getJSONArray("data")
                    if (dataList.length() > 0) {
                        for (index in 0 until dataList.length()) {
                            val gson = GsonBuilder().create()
                            val order = gson.fromJson(dataList.getJSONObject(index).toString(), Order::class.java)
                            // A failure on any element stops the loop, but earlier orders are
                            // still shown. With a bad third element of five, two orders appear.
                            ordersList.add(order)
                        }
                    }
                } catch (e: Exception) {

                }
            }
            // Writes the parsed list to standard output.
            print(ordersList)
            // The list change, the adapter refresh and the animation run on the UI thread.
            activity.runOnUiThread {
                // Cleared whatever the reply, so a null body or failed parse leaves the list empty.
                fragment.orderList.clear()
                fragment.orderList.addAll(ordersList)
                fragment.adapter.notifyDataSetChanged()
                fragment.animationView.visibility = View.GONE
            }
        }
    }
}
