package com.teldaza.app.taxi

import com.teldaza.app.BaseActivity

// =======================
// BACK / SUCCESS
// =======================
internal class BackOnSuccessHandler(
    private val fragment: TaxiOrderFragment
) : (BaseActivity.ReqRes) -> Unit {

    override fun invoke(it: BaseActivity.ReqRes) {
        // On error nothing happens and the screen stays open.
        if (it.err == null) {
            fragment.baseActivity.onBackPressed()
        }
    }
}
