/*
 * Handles the reply to an address-list request for StoreFilterFragment. On error it shows the
 * no-internet alert. Otherwise it parses each JSON object of the array into an AddressModel with
 * Gson and hands the list to the fragment's address picker.
 */
package com.teldaza.app.foodie

import com.google.gson.GsonBuilder
import com.teldaza.app.AddressModel
import com.teldaza.app.BaseActivity

class StoreFilterAddressCallback(private val fragment: StoreFilterFragment) : (BaseActivity.ReqRes) -> Unit {
    override fun invoke(res: BaseActivity.ReqRes) {
        if (res.err != null) {
            fragment.showNoInternetAlert()
            return
        }

        val addresses = ArrayList<AddressModel>()
        if (res.resArr != null) {




            if(res.resArr.length() != 0){
                for (i in 0 until res.resArr.length()) {
                    val address = GsonBuilder().create().fromJson(res.resArr.getJSONObject(i).toString(), AddressModel::class.java)
                    addresses.add(address)
                }
            }

            // A new list is assigned whenever an array arrives, so an empty array still leaves
            // mAddressList non-null and opens the picker with no entries; a null array changes
            // nothing.
            fragment.mAddressList = ArrayList<AddressModel>()
            fragment.mAddressList!!.addAll(addresses)
            fragment.showAddress(fragment.mAddressList!!)


        }

    }
}
