/*
 * Handles the store-details reply for StoreFilterFragment. On error it shows the no-internet
 * alert; otherwise it wraps the JSON object in StoreDetails and navigates to the store screen with
 * itemId 0. A reply with neither error nor object does nothing.
 */
package com.teldaza.app.foodie

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

import com.teldaza.app.BaseActivity
import com.teldaza.app.R
import com.teldaza.app.StoreDetails
import com.teldaza.app.customNavigate

class StoreFilterDetailsCallback(private val fragment: StoreFilterFragment) : (BaseActivity.ReqRes) -> Unit {
    override fun invoke(res: BaseActivity.ReqRes) {
        if(res.err != null){
            fragment.showNoInternetAlert()
            return
        }else if(res.res != null){
            val store = StoreDetails(res.res)
            fragment.findNavController().customNavigate(fragment, R.id.action_storeFilterFragment_to_storeFragment2, bundleOf("store" to store, "itemId" to 0))
        }
    }
}
