/*
 * Request callback that turns the response's JSON array into TaxiOrderFragment.Reason objects, one
 * per element, in array order.
 */
package com.teldaza.app.taxi

import com.teldaza.app.BaseActivity

// =======================
// REASONS LOADED
// =======================
// Fills the fragment's cancel reasons from the response and shows the cancel dialog.
internal class ReasonsLoadedHandler(
    private val fragment: TaxiOrderFragment
) : (BaseActivity.ReqRes) -> Unit {

    override fun invoke(res: BaseActivity.ReqRes) {
        // A null or empty array changes nothing: the previous reasonList stays and no dialog
        // opens.
        if (res.resArr != null && res.resArr.length() > 0) {
            val newList = ArrayList<TaxiOrderFragment.Reason>()
            fragment.reasonList = newList
            val jsonArr = res.resArr

            var i = 0
            val len = jsonArr.length()
            while (i < len) {
                // getJSONObject throws if an element is not an object, leaving reasonList partly
                // filled and the dialog closed.
                newList.add(TaxiOrderFragment.Reason(jsonArr.getJSONObject(i)))
                i++
            }

            fragment.showCancelDialog()
        }
    }
}
