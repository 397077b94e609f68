package com.teldaza.app

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

internal class OrderInvoiceHandler(private val fragment: HistoryFragment) :
    Function1<BaseActivity.ReqRes, Unit> {
    override fun invoke(res: BaseActivity.ReqRes) {
        // The response branch runs only when err is null.
        res.err?.let {
            fragment.showNoInternetAlert()
        } ?: res.res?.let { json ->
            val store = StoreDetails(json)
            // Navigation uses the grandparent fragment's controller; if either parent is missing,
            // nothing happens.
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
