/*
 * Fills StoreFilterFragment's store list from a search reply. It acts only when its captured
 * thisCall still equals the fragment's currentCall, so replies to superseded requests are dropped
 * without touching loading state or the list.
 */
package com.teldaza.app.foodie

import android.view.View
import com.teldaza.app.BaseActivity
import com.teldaza.app.StoreInList

class StoreFilterGetDataCallback(private val thisCall: Int, private val fragment: StoreFilterFragment) : (BaseActivity.ReqRes) -> Unit {
    override fun invoke(res: BaseActivity.ReqRes) {
        if (thisCall == fragment.currentCall) {
            fragment.animationView.visibility = View.GONE

            fragment.isLoading = false
            // Results replace the old ones rather than being appended, because the list is emptied
            // before the new stores are added.
            fragment.list.clear()
            if (res.err == null && res.resArr != null) {
                if (res.resArr.length() > 0) {
                    for (i in 0 until res.resArr.length()) {
                        fragment.list.add(StoreInList(res.resArr.getJSONObject(i)))
                    }
                }
                fragment.adapter.notifyDataSetChanged()
            } else {
                fragment.showNoInternetAlert()
            }
        }
    }

}
