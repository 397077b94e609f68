package com.teldaza.app.foodie

import android.view.View
import com.teldaza.app.BaseActivity
import com.teldaza.app.StoreInList

class StoreFilterGetDataCallback(private val thisCall: Int, private val fragment: StoreFilterFragment) : (BaseActivity.ReqRes) -> Unit {
    override fun invoke(it: BaseActivity.ReqRes) {
        // Only the response to the latest request (matching currentCall) is applied, so slower
        // replies to earlier requests cannot overwrite newer results.
        if (thisCall == fragment.currentCall) {
            fragment.animationView.visibility = View.GONE

            fragment.isLoading = false
            // The list is cleared before the error check, so a failed request also drops old
            // results.
            fragment.list.clear()
            if (it.err == null && it.resArr != null) {
                if (it.resArr.length() > 0) {
                    for (i in 0 until it.resArr.length()) {
                        fragment.list.add(StoreInList(it.resArr.getJSONObject(i)))
                    }
                }
                fragment.adapter.notifyDataSetChanged()
            } else {
                fragment.showNoInternetAlert()
            }
        }
    }

}
