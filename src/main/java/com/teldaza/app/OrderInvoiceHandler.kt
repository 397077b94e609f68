package com.teldaza.app

import com.google.gson.GsonBuilder

internal class OrderInvoiceHandler(private val fragment: HistoryFragment): (BaseActivity.ReqRes) -> Unit {

    /**
     * Parses res through its toString() form; err is not consulted.
     */
    override fun invoke(it: BaseActivity.ReqRes) {
        var gson = GsonBuilder().create()
        val orderDetails = gson.fromJson(it.res.toString(), OrderDetails::class.java)
        fragment.showOrderInvoice(orderDetails)
    }
}
