/*
 * Lets the user pick a taxi destination on the map after a pickup point has been chosen, then
 * fetches transport services and opens the confirm screen. Pickup address, coordinates and service
 * type arrive in the arguments Bundle built by newInstance and are read in onCreate. The inherited
 * onClickSet hook runs getServices, which passes pickup, destination and the parsed service list
 * on in one navigation Bundle. Going back hands the pickup coordinates to MainActivity.
 */
package com.teldaza.app.taxi

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.google.gson.GsonBuilder
import com.teldaza.app.MainActivity
import com.teldaza.app.R
import com.teldaza.app.customNavigate
import com.teldaza.app.setNavTitle

class TaxiSelectToAddressFragment : TaxiSelectAddressFragment() {

    var address: String? = null
    var lat: Double? = null
    var lng: Double? = null

    companion object {
        @JvmStatic
        fun newInstance(address: String,lat:Double,lng:Double,serviceType:String): TaxiSelectToAddressFragment {
            return TaxiSelectToAddressFragment().apply {
                arguments = Bundle().apply{
                    putString("address", address)
                    putDouble("lat", lat)
                    putDouble("lng", lng)
                    putString("serviceType", serviceType)
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            address = it.getString("address")
            lat = it.getDouble("lat")
            lng = it.getDouble("lng")
            serviceType = it.getString("serviceType")
        }

        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                (baseActivity as MainActivity).apply {
                    sLat = this@TaxiSelectToAddressFragment.lat
                    sLng = this@TaxiSelectToAddressFragment.lng
                }
                // Disabling the callback first lets the re-dispatched back press reach the next
                // handler instead of landing here again in a loop.
                isEnabled = false
                requireActivity().onBackPressed()
            }
        })
    }

    override fun onClickSet() {
        getServices()
    }


    override fun setTitle() {
        v?.setNavTitle(appInfo.strings.getWord("taxiToTitle"))
    }

    fun getServices() {
        if (googleMap == null || lat == null || lng == null)
            return
        // The destination is whatever point sits at the center of the map camera when Set is
        // clicked.
        val dLng = googleMap!!.cameraPosition.target.longitude
        val dLat =  googleMap!!.cameraPosition.target.latitude

        // When the address view shows the localized out-of-coverage text, no request is sent.
        if (addressTV.text.toString() == appInfo.strings.getWord("outOfCoverageAreas"))
            return

        // Services are looked up by the pickup coordinates, not by the destination.
        pGetReq("user/transport/services?type=${serviceType}&latitude=${lat}&longitude=${lng}", isArray = false,
            loading = true) {

            val services : ArrayList<ServiceElement> = ArrayList()
            it.res?.getJSONArray("services")?.let { servicesArr ->
                for (i in 0 until servicesArr.length()) {
                    val service = GsonBuilder().create().fromJson(
                        servicesArr.getJSONObject(i).toString(),
                        ServiceElement::class.java
                    )
                    services.add(service)
                    // The first parsed service starts selected, so the confirm screen opens with a
                    // default choice.
                    if(i == 0)
                        services[0].isSelected = true

                }


                // An empty or missing services array leaves the user on this screen.
                if(services.isNotEmpty())
                    findNavController().customNavigate(this, R.id.action_taxiSelectToAddressFragment_to_taxiConfirmFragment,
                        bundleOf("list" to ServiceElementList(services),"dLat" to dLat,"dLng" to dLng,"sLat" to lat,"sLng" to lng,"sAddress" to address,
                            "dAddress" to addressTV.text.toString(),"serviceType" to serviceType))


            }

        }
    }


}
