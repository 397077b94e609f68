package com.teldaza.app.foodie

import com.google.gson.GsonBuilder
import com.teldaza.app.AddressModel
import com.teldaza.app.BaseActivity

class StoreFilterAddressCallback(private val fragment: StoreFilterFragment) : (BaseActivity.ReqRes) -> Unit {
    override fun invoke(it: BaseActivity.ReqRes) {
        // An error only shows the alert; the stored address list is left as it was.
        if (it.err != null) {
            fragment.showNoInternetAlert()
            return
        }

        val mList = ArrayList<AddressModel>()
        // A null array with no error changes nothing and shows nothing.
        if (it.resArr != null) {




            if(it.resArr.length() != 0){
                for (i in 0 until it.resArr.length()) {
                    val mModel = GsonBuilder().create().fromJson(it.resArr.getJSONObject(i).toString(), AddressModel::class.java)
                    mList.add(mModel)
                }
            }

            // A fresh list replaces the old one, so repeated responses never accumulate
            // duplicates.
            fragment.mAddressList = ArrayList<AddressModel>()
            fragment.mAddressList!!.addAll(mList)
            fragment.showAddress(fragment.mAddressList!!)


        }

    }
}
