/*
 * Shows one custom house order as a five-step progress screen with an invoice, an optional note
 * from the admin and a provider card, and lets the user confirm, cancel, call the provider or open
 * the map. The order comes first from the "order" argument and is then replaced by server copies
 * from three places: the GET fetch in onStart, the websocket subscription opened in onStart and
 * closed in onStop, and the response to confirmOrder. After each replacement, checkOrder runs on
 * the UI thread and redraws everything from the current order. Views are bound and themed once, in
 * onCreateView, so checkOrder may only run after that, and every path reads the order with !!, so
 * the argument must be present.
 */
package com.teldaza.app.custom

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.gson.GsonBuilder
import com.teldaza.app.BaseFragment
import com.teldaza.app.DefaultUtils
import com.teldaza.app.MainActivity
import com.teldaza.app.R
import com.teldaza.app.customNavigate
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showImage

import java.net.URI
import java.nio.ByteBuffer

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class CustomOrderFragment : BaseFragment() {

    /**
     * Cached root view: onCreateView inflates, binds, themes and wires listeners only while this
     * is null, so returning from the back stack reuses the same view and does not add listeners
     * twice.
     */
    var v: View? = null
    /**
     * Starts as the "order" argument and is replaced whole by each server copy; every read uses
     * !!, so it must never become null after onCreate.
     */
    private var order: CustomOrder? = null
    lateinit var navCancelButton: TextView


    lateinit var step1: MaterialCardView
    lateinit var stepTV1: TextView
    lateinit var step2: MaterialCardView
    lateinit var stepTV2: TextView
    lateinit var step3: MaterialCardView
    lateinit var stepTV3: TextView
    lateinit var step4: MaterialCardView
    lateinit var stepTV4: TextView
    lateinit var step5: MaterialCardView
    lateinit var stepTV5: TextView
    lateinit var stepIV1: ImageView
    lateinit var stepIV2: ImageView
    lateinit var stepIV3: ImageView
    lateinit var stepIV4: ImageView
    lateinit var stepIV5: ImageView
    lateinit var invoiceRL: RelativeLayout
    lateinit var invoiceTV: TextView
    lateinit var subtotalTV: TextView
    lateinit var subtotal_ValueTV: TextView
    lateinit var feesTV: TextView
    lateinit var fees_valueTV: TextView
    lateinit var totalCard: MaterialCardView
    lateinit var totalTV: TextView
    lateinit var total_valueTV: TextView
    lateinit var orderLL: LinearLayout
    lateinit var orderTV: TextView
    lateinit var order_valueTV: TextView
    lateinit var adminLL: LinearLayout
    lateinit var adminTV: TextView
    lateinit var admin_valueTV: TextView
    lateinit var providerCard: MaterialCardView
    lateinit var delivery_person_image: ImageView
    lateinit var providerNameTV: TextView
    lateinit var provider_number: MaterialButton
    lateinit var mapTrack: MaterialButton
    lateinit var confirmButton: MaterialButton

    var providerImage: String? = null
    /**
     * Filled in onCreateView in step order; setStep walks it and matches cards by view id.
     */
    var stepViewList: List<MaterialCardView> = ArrayList()
    var stepTextViewList: List<TextView> = ArrayList()


    /**
     * Non-null only between startSocket in onStart and stopSocket in onStop.
     */
    var webSocketClient: WebSocketClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The cast is non-null, so a bundle without an "order" entry throws here instead of
            // leaving order null.
            order = it.getSerializable("order") as CustomOrder
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment.

        if (v == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            v = inflater.inflate(R.layout.fragment_custom_order, container, false)
            v?.let { v ->
                navCancelButton = v.findViewById(R.id.navCancelButton)
                step1 = v.findViewById(R.id.step1)
                stepTV1 = v.findViewById(R.id.stepTV1)

                step2 = v.findViewById(R.id.step2)
                stepTV2 = v.findViewById(R.id.stepTV2)

                step3 = v.findViewById(R.id.step3)
                stepTV3 = v.findViewById(R.id.stepTV3)

                step4 = v.findViewById(R.id.step4)
                stepTV4 = v.findViewById(R.id.stepTV4)

                step5 = v.findViewById(R.id.step5)
                stepTV5 = v.findViewById(R.id.stepTV5)
                invoiceRL = v.findViewById(R.id.invoiceRL)
                invoiceTV = v.findViewById(R.id.invoiceTV)

                subtotalTV = v.findViewById(R.id.subtotalTV)
                subtotal_ValueTV = v.findViewById(R.id.subtotal_ValueTV)
                feesTV = v.findViewById(R.id.feesTV)
                fees_valueTV = v.findViewById(R.id.fees_valueTV)
                totalCard = v.findViewById(R.id.totalCard)
                totalTV = v.findViewById(R.id.totalTV)
                total_valueTV = v.findViewById(R.id.total_valueTV)
                orderLL = v.findViewById(R.id.orderLL)
                orderTV = v.findViewById(R.id.orderTV)
                order_valueTV = v.findViewById(R.id.order_valueTV)
                adminLL = v.findViewById(R.id.adminLL)
                adminTV = v.findViewById(R.id.adminTV)
                admin_valueTV = v.findViewById(R.id.admin_valueTV)
                providerCard = v.findViewById(R.id.providerCard)
                delivery_person_image = v.findViewById(R.id.delivery_person_image)
                providerNameTV = v.findViewById(R.id.providerNameTV)
                provider_number = v.findViewById(R.id.provider_number)
                mapTrack = v.findViewById(R.id.mapTrack)
                confirmButton = v.findViewById(R.id.confirmButton)

                stepIV1 = v.findViewById(R.id.stepIV1)
                stepIV2 = v.findViewById(R.id.stepIV2)
                stepIV3 = v.findViewById(R.id.stepIV3)
                stepIV4 = v.findViewById(R.id.stepIV4)
                stepIV5 = v.findViewById(R.id.stepIV5)
                // The back arrow uses the activity's normal back handling, the same call
                // checkOrder makes for statuses 6 and 7.
                v.setupBackIV{
                    baseActivity.onBackPressed()
                }
                v.setNavTitle(appInfo.strings.getWord("customOrderTitle"))
            }
            // The cancel button is themed and labelled here, but its visibility is set by
            // checkOrder on every redraw.
            navCancelButton.setTextColor(appInfo.colors.textOnPrimary)
            navCancelButton.text = appInfo.strings.getWord("cancelOrder")

            stepViewList = listOf(
                step1,
                step2,
                step3,
                step4,
                step5
            )
            stepTextViewList = listOf(
                stepTV1,
                stepTV2,
                stepTV3,
                stepTV4,
                stepTV5
            )
            // Step cards and the total card use the primary colour, while their texts and icons
            // use textOnPrimary below, so each card stays readable under any theme.
            listOf(
                step1,
                step2,
                step3,
                step4,
                step5,
                totalCard
            ).forEach { view ->
                view.setCardBackgroundColor(appInfo.colors.primary)
            }
            listOf(
                stepTV1,
                stepTV2,
                stepTV3,
                stepTV4,
                stepTV5,
                totalTV,
                total_valueTV
            ).forEach { view ->
                view.setTextColor(appInfo.colors.textOnPrimary)
            }
            listOf(
                stepIV1,
                stepIV2,
                stepIV3,
                stepIV4,
                stepIV5
            ).forEach { view ->
                view.imageTintList =
                    ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            }
            // Each action button gets the same primary background, with text and icon in
            // textOnPrimary to match the step cards.
            listOf(
                mapTrack,
                provider_number,
                confirmButton
            ).forEach { btn ->
                btn.setBackgroundColor(appInfo.colors.primary)
                btn.setTextColor(appInfo.colors.textOnPrimary)
                btn.iconTint = ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            }



            // All labels are looked up by key in appInfo.strings instead of Android resources, so
            // they follow the app's own language data.
            subtotalTV.text = appInfo.strings.getWord("custom_subtotalTV")
            feesTV.text = appInfo.strings.getWord("custom_feesTV")
            totalTV.text = appInfo.strings.getWord("custom_totalTV")
            invoiceTV.text = appInfo.strings.getWord("custom_invoiceTV")
            orderTV.text = appInfo.strings.getWord("custom_orderTV")
            adminTV.text = appInfo.strings.getWord("custom_adminTV")
            stepTV1.text = appInfo.strings.getWord("custom_stepTV1")
            stepTV2.text = appInfo.strings.getWord("custom_stepTV2")
            stepTV3.text = appInfo.strings.getWord("custom_stepTV3")
            stepTV4.text = appInfo.strings.getWord("custom_stepTV4")
            stepTV5.text = appInfo.strings.getWord("custom_stepTV5")
            confirmButton.text = appInfo.strings.getWord("custom_confirmButton")
            mapTrack.text = appInfo.strings.getWord("custom_mapTrack")
            provider_number.text = appInfo.strings.getWord("custom_provider_number")

            confirmButton.setOnClickListener {
                confirmOrder()
            }

            provider_number.setOnClickListener {

                // Needs a provider with a mobile number. A number without a leading zero gets one,
                // so "5123" is dialled as "05123" and "05123" stays as it is. An empty string
                // makes first() throw.
                var phone = order!!.provider!!.mobile!!
                if(phone.first().toString() != "0")
                    phone = "0"+phone

                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$phone")
                startActivity(intent)
            }

            navCancelButton.setOnClickListener {
                // The cancel request is sent only after the user accepts the confirmation alert.
                showConfirmAlert(appInfo.strings.getWord("AreYouSure")) {
                    cancelOrder()
                }
            }

            mapTrack.setOnClickListener {

                // Passes the current order, which may already be a refreshed server copy, to the
                // map screen under the same "order" key that onCreate reads.
                findNavController().customNavigate(
                    this,
                    R.id.action_customOrderFragment_to_customOrderDriverMapFragment,
                    bundleOf("order" to order)
                )

            }



        }
        // Return the inflated view

        return v
    }


    /**
     * Sends an empty-form POST to the cancel endpoint for this order id, with the user id and
     * token headers; a missing token is sent as an empty string. The response body is not read, so
     * the screen changes only when a later order update arrives from the socket or from the fetch
     * in onStart.
     */
    private fun cancelOrder() {

        val nd = (baseActivity as MainActivity).sm.nd
        val url = "$nd/api/houseorderm/${order!!._id}/cancel"
        val requestBody = FormBody.Builder().build()
        val request = Request.Builder().url(url).post(requestBody)
            .addHeader("id", "${DefaultUtils.getUserId(baseActivity)}")
            .addHeader("token", DefaultUtils.getToken(baseActivity) ?: "").build()

        // Captured once so the OkHttp callbacks, which run on a background thread, use this same
        // activity reference.
        val activity = baseActivity

        activity.loadingDialog?.show()

        activity.client?.newCall(request)?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp callbacks are not on the main thread, so dialog changes are posted back
                // to the UI thread.
                activity.runOnUiThread {
                    activity.loadingDialog?.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                activity.runOnUiThread {
                    activity.loadingDialog?.dismiss()
                }

            }
        })

    }


    /**
     * Posts to the confirm endpoint and, unlike cancelOrder, reads the updated order from the
     * response, shows its total in an alert and redraws the screen.
     */
    private fun confirmOrder() {

        val activity = baseActivity

        val nd = (baseActivity as MainActivity).sm.nd

        val url = "$nd/api/houseorderm/${order!!._id}/confirm"
        val requestBody = FormBody.Builder().build()
        val request = Request.Builder().url(url).post(requestBody)
            .addHeader("id", "${DefaultUtils.getUserId(baseActivity)}")
            .addHeader("token", DefaultUtils.getToken(baseActivity) ?: "").build()


        activity.loadingDialog?.show()

        activity.client?.newCall(request)?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread {
                    activity.loadingDialog?.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                activity.runOnUiThread {
                    activity.loadingDialog?.dismiss()
                }

                try {
                    // A missing body becomes "{}", so getJSONObject("order") throws JSONException,
                    // which is caught, and the screen is left unchanged.
                    val body = response.body?.string() ?: "{}"
                    val objResponse = JSONObject(body)


                    val gson = GsonBuilder().create()
                    // The "order" object is turned back into a string so Gson can map it onto
                    // CustomOrder.
                    val objOrder = objResponse.getJSONObject("order")
                    val order = gson.fromJson(
                        objOrder.toString(),
                        CustomOrder::class.java
                    )


                    // The order is assigned and the screen redrawn on the UI thread. The alert
                    // shows the total truncated by toInt, so 149.9 is shown as 149.
                    activity.runOnUiThread {
                        this@CustomOrderFragment.order = order
                        activity.showAlert("${appInfo.strings.getWord("theInvoiceIs")} ${order.order_total?.toInt()}")
                        checkOrder()
                    }
                } catch (e: JSONException) {

                }
            }
        })

    }





    /**
     * Redraws the whole screen from the current order. Amounts are truncated to whole numbers and
     * a null amount shows 0. It needs the views bound in onCreateView and a non-null order.
     */
    fun checkOrder() {


        subtotal_ValueTV.text = "${(order!!.order_subtotal ?: 0.0).toInt()}"
        fees_valueTV.text = "${(order!!.order_fees ?: 0.0).toInt()}"
        total_valueTV.text = "${(order!!.order_total ?: 0.0).toInt()}"
        order_valueTV.text = order!!.order_dtl ?: ""
        admin_valueTV.text = order!!.admin_note ?: ""

        // Hidden first, so that only status 1 shows the cancel button again.
        navCancelButton.visibility = View.GONE

        // Statuses 1 to 5 pick the highlighted step. The invoice is hidden only at 1, and confirm
        // is shown only at 2. Any other value keeps the previous step, invoice and confirm state.
        when (order!!.status) {
            1 -> {
                setStep(R.id.step1)
                invoiceRL.visibility = View.GONE
                confirmButton.visibility = View.GONE

                navCancelButton.visibility = View.VISIBLE
            }

            2 -> {
                setStep(R.id.step2)

                invoiceRL.visibility = View.VISIBLE
                confirmButton.visibility = View.VISIBLE

            }

            3 -> {
                setStep(R.id.step3)

                invoiceRL.visibility = View.VISIBLE
                confirmButton.visibility = View.GONE
            }

            4 -> {
                setStep(R.id.step4)

                invoiceRL.visibility = View.VISIBLE
                confirmButton.visibility = View.GONE

            }
            5 -> {
                setStep(R.id.step5)

                invoiceRL.visibility = View.VISIBLE
                confirmButton.visibility = View.GONE
            }

            // Statuses 6 and 7 close the screen through back navigation instead of drawing a step.
            6 -> {
                confirmButton.visibility = View.GONE
                baseActivity.onBackPressed()
            }

            7 -> {
                confirmButton.visibility = View.GONE
                baseActivity.onBackPressed()
            }
        }

        // The order details row appears only for a non-null, non-empty text; the note from the
        // admin below follows the same rule.
        if (order!!.order_dtl != null) {
            if (order!!.order_dtl != "") {
                orderLL.visibility = View.VISIBLE
            } else {
                orderLL.visibility = View.GONE
            }
        } else {
            orderLL.visibility = View.GONE
        }


        if (order!!.admin_note != null) {
            if (order!!.admin_note != "") {
                adminLL.visibility = View.VISIBLE
            } else {
                adminLL.visibility = View.GONE
            }
        } else {
            adminLL.visibility = View.GONE
        }



        // Every redraw that has a provider sends a new image request. Socket updates, the fetch in
        // onStart and confirm each call this again.
        if (order!!.provider == null) {
            providerCard.visibility = View.GONE
        } else {

            providerCard.visibility = View.VISIBLE

            val provider = order!!.provider!!

            providerNameTV.text = "${provider.first_name} ${provider.last_name}"

            val activity = baseActivity
            activity.client?.let { client ->


                val d = (baseActivity as MainActivity).sm.d


                // This request goes to host d without id or token headers, unlike the order
                // requests to nd.
                val url =
                    "$d/api/v1/user/getProviderImage?id=${provider.id}"

                val request = Request.Builder().url(url).build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response) {

                        // Only a URL starting with "http" is loaded. Failures, missing keys and
                        // bad JSON are ignored, so the previous image stays.
                        response.body?.string()?.let { body ->

                            try {
                                val objResult = JSONObject(body)
                                val image = objResult.getString("image")
                                if (image.startsWith("http")) {
                                    activity.runOnUiThread {
                                        baseActivity.showImage(image,delivery_person_image)
                                    }
                                }
                            } catch (e: Exception) {

                            }
                        }

                    }
                })


            }

        }

    }


    /**
     * Shows the active step at full opacity and dims the others. setStep(R.id.step3) sets step3 to
     * alpha 1.0 and steps 1, 2, 4 and 5 to 0.3; an id that is not in the list dims all five.
     */
    fun setStep(id: Int) {
        stepViewList.forEach { step ->

            if (step.id == id) {
                step.alpha = 1.0f
            } else {
                step.alpha = 0.3f
            }

        }

    }


    //region socket
    private fun startSocket() {

        val activity = baseActivity

        // The socket address comes from sm.s on MainActivity, so this fragment only works inside
        // that activity.
        val uri = URI.create((baseActivity as MainActivity).sm.s)
        webSocketClient = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake) {

                Log.e("sConnect", handshakedata.httpStatusMessage)

                // Subscribes by client_id, inserted without quotes, so the server may push updates
                // for any order of this client; onMessage filters by _id.
                webSocketClient?.send("{\"action\":\"ordersub\",\"client_id\":${order!!.client_id}}")

            }

            override fun onMessage(message: String) {

                Log.e("message", message)
                try {
                    val objResult = JSONObject(message)
                    val objOrder = objResult.getJSONObject("order")
                    // getString throws JSONException when "_id" is missing, so messages without an
                    // order id are dropped. An update for another order of the client is ignored.
                    if (objOrder.getString("_id") != this@CustomOrderFragment.order?._id) return
                    val gson = GsonBuilder().create()
                    val order = gson.fromJson(objOrder.toString(), CustomOrder::class.java)

                    // Assigned on the UI thread with the redraw, so checkOrder never sees it change.
                    activity.runOnUiThread {
                        this@CustomOrderFragment.order = order
                        this@CustomOrderFragment.checkOrder()
                    }
                } catch (e: JSONException) {

                }

            }

            // Binary frames are ignored, and a close does nothing, so there is no reconnect until
            // the next onStart.
            override fun onMessage(bytes: ByteBuffer) {}

            override fun onClose(code: Int, reason: String, remote: Boolean) {}

            override fun onError(ex: Exception) {
                Log.e("sError", ex.localizedMessage ?: "")
            }
        }

        webSocketClient?.connect()
    }

    /**
     * Each start opens a new socket and fetches the order again, so changes made while the screen
     * was stopped are picked up.
     */
    override fun onStart() {
        super.onStart()
        startSocket()

        val activity = baseActivity
        activity.loadingDialog?.show()



        val nd = (baseActivity as MainActivity).sm.nd


        // Reads the single order by id, with the same id and token headers as confirm and cancel.
        val url = "$nd/api/houseorder/one/${order!!._id}"

        val request = Request.Builder().url(url)
            .addHeader("id", "${DefaultUtils.getUserId(baseActivity)}")
            .addHeader("token", DefaultUtils.getToken(baseActivity) ?: "").build()

        activity.client?.let { client ->


            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {

                    activity.runOnUiThread {
                        activity.loadingDialog?.dismiss()
                    }

                }

                override fun onResponse(call: Call, response: Response) {

                    activity.runOnUiThread {
                        activity.loadingDialog?.dismiss()
                    }

                    try {
                        val body = response.body?.string() ?: "{}"
                        val objResult = JSONObject(body)

                        val gson = GsonBuilder().create()
                        val order = gson.fromJson(
                            objResult.getJSONObject("order").toString(),
                            CustomOrder::class.java
                        )

                        // Here the order is replaced on the OkHttp thread and only the redraw is
                        // posted to the UI thread.
                        this@CustomOrderFragment.order = order

                        activity.runOnUiThread {
                            this@CustomOrderFragment.checkOrder()
                        }

                    } catch (e: JSONException) {

                    }

                }
            })
        }

    }

    /**
     * Pairs with onStart, so each visible period has its own socket.
     */
    override fun onStop() {
        super.onStop()
        stopSocket()
    }


    private fun stopSocket() {
        webSocketClient?.let { client ->
            client.close()
            // Cleared so that a second stop does nothing and the next start builds a new client.
            webSocketClient = null
        }
    }
    //endregion


    companion object {
        /**
         * Stores the order under the "order" key that onCreate reads back, the same key that
         * navigation with bundleOf uses.
         */
        @JvmStatic
        fun newInstance(order: CustomOrder) =
            CustomOrderFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("order", order)
                }
            }
    }
}
