/*
 * Lets the user type notes for a custom order, pick a delivery address and submit the order, then
 * opens the new order's screen. Tapping submit loads the address list once through pGetReq and
 * caches it. showAddress then opens SelectAddressDialog with that list. The dialog's selection
 * callback builds the JSON body and posts it with OkHttp, and on a response with an id it resets
 * navigation to the main fragment and moves to the order screen. The loading dialog is shown
 * before the request and dismissed on the UI thread in both outcomes.
 */
package com.teldaza.app.custom

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.teldaza.app.AddressModel
import com.teldaza.app.BaseFragment
import com.teldaza.app.DefaultUtils
import com.teldaza.app.MainActivity
import com.teldaza.app.R
import com.teldaza.app.SelectAddressDialog
import com.teldaza.app.customNavigate
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class CreateCustomOrderFragment:BaseFragment() {

    /**
     * Inflated view kept so that returning to this fragment reuses it instead of binding it again.
     */
    var v:View? = null

    /**
     * Null until the first address fetch that returns an array; later taps reuse it without a
     * request.
     */
    var mAddressList:MutableList<AddressModel>? = null

    lateinit var noteTextInputLayout: TextInputLayout
    lateinit var notesET:TextInputEditText

    private lateinit var submitButton: MaterialButton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if(v == null){
            v = inflater.inflate(R.layout.fragment_create_custom_order, container, false)
            v?.let { v ->
                noteTextInputLayout = v.findViewById(R.id.noteTextInputLayout)
                notesET = v.findViewById(R.id.notesET)
                submitButton = v.findViewById(R.id.submitButton)
                v.setupBackIV {
                    hideKeyboard()
                    baseActivity.onBackPressed()
                }
                v.setNavTitle(appInfo.strings.getWord("createCustomOrderTitle"))
            }

            submitButton.text = appInfo.strings.getWord("createCustomOrderButton")
            noteTextInputLayout.hint = appInfo.strings.getWord("createCustomOrderHint")
            submitButton.setBackgroundColor(appInfo.colors.primary)
            submitButton.setTextColor(appInfo.colors.textOnPrimary)
            submitButton.setOnClickListener {
                // Empty notes make the tap do nothing, but text of only spaces still counts as
                // filled.
                if(notesET.text.toString().isEmpty()){
                    return@setOnClickListener
                }
                hideKeyboard()
                val addressList = mAddressList
                if(addressList == null) {
                    pGetReq("user/address", true, true) { res ->
                        if (res.err == null) {
                            val list = ArrayList<AddressModel>()

                            // When the response has no array, nothing is cached or shown, so the
                            // next tap fetches again.
                            res.resArr?.let { arr ->
                                if(arr.length() != 0){
                                    for(i in 0 until arr.length()){
                                        val element = arr.getJSONObject(i)
                                        val address = GsonBuilder().create().fromJson(element.toString(), AddressModel::class.java)
                                        list.add(address)
                                    }
                                }
                                // An array of length zero still caches and shows an empty list.
                                mAddressList = ArrayList<AddressModel>()
                                mAddressList!!.addAll(list)
                                showAddress(mAddressList!!)
                            }
                        } else {
                            showNoInternetAlert()
                        }
                    }
                }else{
                    showAddress(addressList)
                }
            }
        }
        return v
    }

    fun showAddress(list: List<AddressModel>){
        // The trailing lambda receives the chosen address as it and sends the order.
        SelectAddressDialog(appInfo,isArabic,list){
            val user = JSONObject()
            // The user part is filled from DefaultUtils getters rather than from the form.
            user.put("id",DefaultUtils.getUserId(baseActivity))
            user.put("city_id",DefaultUtils.getCityId(baseActivity))
            user.put("mobile",DefaultUtils.getMobile(baseActivity))
            user.put("first_name", DefaultUtils.getFirstName(baseActivity))
            user.put("last_name", DefaultUtils.getLastName(baseActivity))

            val finalOrder = JSONObject()
            finalOrder.put("user",user)
            // The address goes through Gson and back into a JSONObject so it nests as an object,
            // not as a quoted string.
            finalOrder.put("address", JSONObject(Gson().toJson(it)))
            finalOrder.put("order_dtl",notesET.text.toString())
            val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()
            // Posts to sm.nd plus the create path, with the user id and token as headers; a
            // missing token is sent as an empty header.
            val reqBuilder = Request.Builder()
                .url((baseActivity as MainActivity).sm.nd + "/api/houseorder/create")
                .post(
                    finalOrder.toString().toRequestBody(jsonMediaType)
                )
                .addHeader("id", "${DefaultUtils.getUserId(baseActivity)}")
                .addHeader("token", DefaultUtils.getToken(baseActivity) ?: "")
            val req = reqBuilder.build()
            baseActivity.loadingDialog?.show()
            val activity = baseActivity
            // Captured because inside the Callback object this would refer to the callback, and
            // navigation needs the fragment.
            val fragment = this
            activity.client?.newCall(req)?.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // OkHttp runs these callbacks off the main thread, so UI work is posted back
                    // with runOnUiThread.
                    activity.runOnUiThread {
                        activity.loadingDialog?.dismiss()
                        activity.showAlert(appInfo.strings.getWord("noInternetConnection"))
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // A missing body becomes an empty object, which then lacks _id and ends in the
                    // catch below.
                    val resBody = response.body?.string() ?: "{}"
                    Log.e("body", resBody)
                    activity.runOnUiThread {
                        activity.loadingDialog?.dismiss()
                        try {
                            val resJson = JSONObject(resBody)
                            val orderId = resJson.getString("_id")
                            // Pops back to mainFragment and keeps it, so the new order screen
                            // opens on top of the main screen.
                            findNavController().popBackStack(R.id.mainFragment,false)
                            val userId = DefaultUtils.getUserId(baseActivity) ?: 0
                            val address = CustomOrder.Address("", 0.0, "","",0,"","",0.0,"")
                            // The order passed on carries only the returned id, the user id (0
                            // when none is stored) and the value 1; its address and other fields
                            // are empty or null.
                            val order = CustomOrder(orderId, "", userId, null, null, 1, address, null, null, null, null, null, null)
                            findNavController().customNavigate(fragment,R.id.action_mainFragment_to_customOrderFragment, bundleOf("order" to order))
                        }catch (ignored:Exception){
                            // Any failure here, including a missing _id or malformed JSON, shows
                            // the no-connection message.
                            activity.showAlert(appInfo.strings.getWord("noInternetConnection"))
                        }
                    }
                }
            })
        }.show(requireActivity().supportFragmentManager, "selectAddressFragment")
    }

}
