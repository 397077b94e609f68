/*
 * Builds the fragment's reason list from the response array, one Reason per JSON object, then
 * opens the cancel dialog.
 */
package com.teldaza.app.foodie

import com.teldaza.app.BaseActivity
import com.teldaza.app.taxi.TaxiOrderFragment

internal class ReasonsLoadedHandler(private val fragment: OrderFragment) : (BaseActivity.ReqRes) -> Unit {

    override fun invoke(res: BaseActivity.ReqRes) {
        // A null or empty array does nothing, leaving the list as it was and showing no dialog.
        if(res.resArr != null && res.resArr!!.length() > 0) {
            fragment.reasonList = ArrayList()

            for(i in 0 until res.resArr!!.length()) {
                fragment.reasonList!!.add(TaxiOrderFragment.Reason(res.resArr!!.getJSONObject(i)))
            }

            fragment.showCancelDialog()
        }
    }
}
