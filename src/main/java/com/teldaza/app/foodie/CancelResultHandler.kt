/*
 * Request callback for an order fragment: a failed request shows the no-internet alert, while
 * success navigates back.
 */
package com.teldaza.app.foodie

import com.teldaza.app.BaseActivity

internal class CancelResultHandler(private val fragment: OrderFragment) : (BaseActivity.ReqRes) -> Unit {

    override fun invoke(res: BaseActivity.ReqRes) {
        // Check error
        if(res.err != null) {
            fragment.showNoInternetAlert()
            return
        }

        fragment.baseActivity.onBackPressed()
    }
}
