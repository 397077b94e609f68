/*
 * Request callback for a cancel request: an error shows the no-internet alert and keeps the
 * screen, and success goes back one screen.
 */
package com.teldaza.app.taxi

import com.teldaza.app.BaseActivity

// =======================
// CANCEL ORDER RESULT
// =======================
internal class CancelResultHandler(
    private val fragment: TaxiOrderFragment
) : (BaseActivity.ReqRes) -> Unit {

    override fun invoke(res: BaseActivity.ReqRes) {
        if (res.err != null) {
            fragment.showNoInternetAlert()
        } else {
            fragment.baseActivity.onBackPressed()
        }
    }
}
