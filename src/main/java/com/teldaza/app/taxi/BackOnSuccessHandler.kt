/*
 * Request callback that goes back one screen only when the request finished without an error; on
 * failure it does nothing.
 */
package com.teldaza.app.taxi

import com.teldaza.app.BaseActivity

// =======================
// BACK / SUCCESS
// =======================
internal class BackOnSuccessHandler(
    private val fragment: TaxiOrderFragment
) : (BaseActivity.ReqRes) -> Unit {

    override fun invoke(res: BaseActivity.ReqRes) {
        if (res.err == null) {
            fragment.baseActivity.onBackPressed()
        }
    }
}
