/*
 * Two callbacks turn a BaseActivity.ReqRes reply into history-fragment actions. One maps the reply
 * onto OrderDetails and asks the fragment to show the invoice. The other builds StoreDetails and
 * navigates to the store screen.
 */
package com.teldaza.app

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.google.gson.GsonBuilder

internal class OrderDetailsCallback(private val fragment: HistoryFragment): (BaseActivity.ReqRes) -> Unit {

    override fun invoke(res: BaseActivity.ReqRes) {
        var gson = GsonBuilder().create()
        // The reply is turned back into text so Gson can map it onto OrderDetails.
        val orderDetails = gson.fromJson(res.res.toString(), OrderDetails::class.java)
        fragment.showOrderInvoice(orderDetails)
    }
}

internal class StoreInfoCallback(private val fragment: HistoryFragment) :
    Function1<BaseActivity.ReqRes, Unit> {
    override fun invoke(res: BaseActivity.ReqRes) {
        // With no error and no res, nothing happens. Navigation uses the grandparent fragment's
        // controller and is skipped when either parent is missing.
        res.err?.let {
            fragment.showNoInternetAlert()
        } ?: res.res?.let { json ->
            val store = StoreDetails(json)
            fragment.parentFragment?.parentFragment?.findNavController()?.let { nc ->
                nc.customNavigate(
                    fragment,
                    R.id.action_mainFragment_to_storeFragment2, bundleOf(
                        "store" to store,
                        "itemId" to 0
                    )
                )
            }
        }
    }
}
