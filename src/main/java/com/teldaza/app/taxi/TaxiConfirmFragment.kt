/*
 * Shows the booking confirmation for a taxi ride: a horizontal list of vehicle types, the fare
 * estimate for the chosen one, the pickup and drop-off addresses, and promo code and book buttons.
 * Arguments from newInstance are read in onCreate, and onCreateView builds the UI once, then asks
 * the server for an estimate for the first vehicle type. Tapping another type moves the selection
 * flags in the shared list and fetches a new estimate. Book now posts the selected type, both
 * coordinate pairs, the computed distance and any checked promo code, then replaces this screen
 * with the order screen.
 */
package com.teldaza.app.taxi

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.teldaza.app.BaseFragment
import com.teldaza.app.DefaultUtils
import com.teldaza.app.MainActivity
import com.teldaza.app.R
import com.teldaza.app.adjustAlpha
import com.teldaza.app.customNavigate
import com.teldaza.app.getDoubleValue
import com.teldaza.app.getIntValue
import com.teldaza.app.getStringValue
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showImage

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

class TaxiConfirmFragment : BaseFragment() {
    /**
     * Cached root view, so returning to this fragment from the back stack reuses the built UI
     * instead of inflating it again and fetching another estimate.
     */
    var v: View? = null
    /**
     * Vehicle types shown in the adapter. Its elements' isSelected flags are changed in place by
     * the click handler, so the adapter and this fragment always see the same state.
     */
    var list: ServiceElementList = ServiceElementList(ArrayList())
    var sAddress: String = ""
    var dAddress: String = ""
    var dLat: Double? = null
    var dLng: Double? = null
    var sLat: Double? = null
    var sLng: Double? = null
    var serviceType: String = ""
    /**
     * Set only after a successful promo code check, and sent with the booking when present.
     */
    var promoCodeId: Int? = null

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: Adapter

    lateinit var estimatedFareTV: TextView
    lateinit var estimatedFareValueTV: TextView
    lateinit var etaTV: TextView
    lateinit var etaValueTV: TextView
    lateinit var scheduleButton: MaterialButton
    lateinit var bookNowButton: MaterialButton

    lateinit var taxTV: TextView
    lateinit var taxValueTV: TextView
    lateinit var distanceTV: TextView
    lateinit var distanceValueTV: TextView

    lateinit var taxRL: RelativeLayout
    lateinit var distanceRL: RelativeLayout

    lateinit var fromCard: MaterialCardView
    lateinit var fromValueTV: TextView
    lateinit var fromTV: TextView

    lateinit var toCard: MaterialCardView
    lateinit var toValueTV: TextView
    lateinit var toTV: TextView

    lateinit var promoCodeCard: MaterialCardView
    lateinit var promoCodeButton: MaterialButton
    lateinit var promoCodeValueTV: TextView

    /**
     * Index into list.list of the vehicle type whose estimate is shown and which is booked.
     */
    var selectedPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Keys must match those written by newInstance. getDouble returns a non-null Double,
            // so once arguments exist the four coordinates are never null here.
            list = it.getSerializable("list") as ServiceElementList
            dLat = it.getDouble("dLat")
            dLng = it.getDouble("dLng")
            sLat = it.getDouble("sLat")
            sLng = it.getDouble("sLng")
            sAddress = it.getString("sAddress", "")
            dAddress = it.getString("dAddress", "")
            serviceType = it.getString("serviceType", "")
        }
        // Tied to this fragment's lifecycle, so the callback is removed when the fragment is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Hands the coordinates back to the activity, so the previous screen can show
                    // the same route again.
                    val activity = baseActivity as MainActivity
                    activity.dLat = dLat
                    activity.dLng = dLng

                    activity.sLat = sLat
                    activity.sLng = sLng

                    // Disabling first makes the following onBackPressed skip this callback and
                    // fall through to normal back handling. Without it the call would come
                    // straight back here.
                    isEnabled = false
                    requireActivity().onBackPressed()
                }
            },
        )
    }

    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Everything below runs only on the first view creation, including the initial estimate
        // request and the listener setup.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_taxi_confirm, container, false)
            v!!.setupBackIV {
                baseActivity.onBackPressed()
            }
            v!!.setNavTitle(appInfo.strings.getWord("taxiConfirmTitle"))

            recyclerView = v!!.findViewById(R.id.recyclerView)

            estimatedFareTV = v!!.findViewById(R.id.estimatedFareTV)
            estimatedFareValueTV = v!!.findViewById(R.id.estimatedFareValueTV)
            etaTV = v!!.findViewById(R.id.etaTV)
            etaValueTV = v!!.findViewById(R.id.etaValueTV)
            scheduleButton = v!!.findViewById(R.id.scheduleButton)
            bookNowButton = v!!.findViewById(R.id.bookNowButton)
            taxTV = v!!.findViewById(R.id.taxTV)
            taxValueTV = v!!.findViewById(R.id.taxValueTV)
            distanceTV = v!!.findViewById(R.id.distanceTV)
            distanceValueTV = v!!.findViewById(R.id.distanceValueTV)
            taxRL = v!!.findViewById(R.id.taxRL)
            distanceRL = v!!.findViewById(R.id.distanceRL)
            fromCard = v!!.findViewById(R.id.fromCard)
            fromTV = v!!.findViewById(R.id.fromTV)
            fromValueTV = v!!.findViewById(R.id.fromValueTV)
            toCard = v!!.findViewById(R.id.toCard)
            toTV = v!!.findViewById(R.id.toTV)
            toValueTV = v!!.findViewById(R.id.toValueTV)
            promoCodeCard = v!!.findViewById(R.id.promoCodeCard)
            promoCodeButton = v!!.findViewById(R.id.promoCodeButton)
            promoCodeValueTV = v!!.findViewById(R.id.promoCodeValueTV)

            // Each section can be hidden through a boolean flag in appInfo.
            if (appInfo.bools.getBool("taxiHideFromTo")) {
                fromCard.visibility = View.GONE
                toCard.visibility = View.GONE
            }
            if (appInfo.bools.getBool("taxiHideSchedule")) {
                scheduleButton.visibility = View.GONE
            }

            if (appInfo.bools.getBool("taxiHideTax")) {
                taxRL.visibility = View.GONE
            }

            if (appInfo.bools.getBool("taxiHideDistance")) {
                distanceRL.visibility = View.GONE
            }

            promoCodeButton.text = appInfo.strings.getWord("promoCode")

            fromTV.text = appInfo.strings.getWord("taxiFrom")
            fromValueTV.text = sAddress
            toTV.text = appInfo.strings.getWord("taxiTo")
            toValueTV.text = dAddress

            estimatedFareTV.text = appInfo.strings.getWord("estimatedFare")
            etaTV.text = appInfo.strings.getWord("eta")

            taxTV.text = appInfo.strings.getWord("tax")
            distanceTV.text = appInfo.strings.getWord("distance")

            promoCodeButton.setBackgroundColor(appInfo.colors.primary)
            scheduleButton.setBackgroundColor(appInfo.colors.primary)
            bookNowButton.setBackgroundColor(appInfo.colors.primary)

            scheduleButton.setTextColor(appInfo.colors.textOnPrimary)
            bookNowButton.setTextColor(appInfo.colors.textOnPrimary)

            promoCodeButton.setTextColor(appInfo.colors.textOnPrimary)

            scheduleButton.text = appInfo.strings.getWord("schedule")
            bookNowButton.text = appInfo.strings.getWord("bookNow")

            recyclerView.layoutManager = LinearLayoutManager(baseActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter =
                Adapter(list) {
                    if (it != selectedPosition) {
                        // Clears every flag before setting one, so at most one item is
                        // highlighted. notifyDataSetChanged then redraws all cells, because the
                        // previous highlight's position is not tracked.
                        list.list.forEach { it.isSelected = false }
                        list.list[it].isSelected = true

                        adapter.notifyDataSetChanged()
                        selectedPosition = it
                        getEstimate(list.list[it].id)
                    }
                }
            recyclerView.adapter = adapter

            // The list must hold at least one element, since first() throws on an empty list.
            // selectedPosition starts at 0 to match this first request.
            getEstimate(list.list.first().id)

            promoCodeButton.setOnClickListener {
                showPromoCodeCheckDialog {
                    // An empty code from the dialog sends no request.
                    if (it != "") {
                        pGetReq(
                            "user/transport/checkPromoCode?code=$it&lang=${DefaultUtils.getLang(baseActivity)}",
                            false,
                            true,
                        ) {
                            if (it.res != null) {
                                // An empty "err" string means the code is valid. The label then
                                // reads as the percentage, the promoMax word and the maximum
                                // amount, for example "10% … 50". No alert is shown when the
                                // response is null.
                                if (it.res.getStringValue("err") == "") {
                                    promoCodeValueTV.text = "${it.res.getStringValue("percentage")}% ${appInfo.strings.getWord("promoMax")} ${it.res.getStringValue("max_amount")}"
                                    promoCodeId = it.res.getIntValue("id")
                                } else {
                                    showAlert(it.res.getStringValue("err"))
                                }
                            }
                        }
                    }
                }
            }

            bookNowButton.setOnClickListener {
                // Returns silently if any coordinate is missing.
                if (sLat == null || sLng == null || dLat == null || dLng == null) return@setOnClickListener

                // Payment mode, wallet use and the wheelchair and child seat options are fixed
                // here. Only the vehicle type, the coordinates, the addresses, the ride type and
                // the optional promo code vary.
                val params =
                    HashMap<String, Any>().apply {
                        put("s_latitude", sLat!!)
                        put("s_longitude", sLng!!)
                        put("service_type", list.list[selectedPosition].id)
                        put("d_latitude", dLat!!)
                        put("d_longitude", dLng!!)
                        put("payment_mode", "CASH")
                        put("s_address", sAddress)
                        put("d_address", dAddress)
                        // Computed on the device with the distance function below, not taken from
                        // the estimate response.
                        put("distance", distance(sLat!!, sLng!!, dLat!!, dLng!!))
                        put("use_wallet", "0")
                        put("wheelchair", false)
                        put("child_seat", false)
                        put("ride_type_id", serviceType)
                        promoCodeId?.let { put("promocode_id", it) }
                    }
                pPostReq(
                    "user/transport/send/request",
                    params,
                    false,
                    true,
                ) {
                    // Any error, or a missing response body, is reported as a connection problem.
                    if (it.err == null && it.res != null) {
                        val activity = baseActivity as MainActivity
                        // Clears the destination on the activity, so the main screen does not
                        // restore it after the ride is requested.
                        activity.dLat = null
                        activity.dLng = null

                        // Pops back to mainFragment and keeps it, then opens the order screen from
                        // there, so back from the order screen returns to the main screen and not
                        // to this confirmation.
                        findNavController().popBackStack(R.id.mainFragment, false)
                        findNavController().customNavigate(
                            this,
                            R.id.action_mainFragment_to_taxiOrderFragment,
                            bundleOf("reqID" to it.res.getIntValue("request")),
                        )
                    } else {
                        showNoInternetAlert()
                    }
                }
            }
        }
        return v
    }

    // Great-circle distance between two coordinates, in statute miles
    fun distance(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
    ): Double {
        // Spherical law of cosines. dist is the cosine of the central angle, which is turned into
        // degrees of arc after acos. Rounding can take it just past 1 for (nearly) the same point,
        // so it is kept within acos's range.
        val theta = lon1 - lon2
        var dist =
            sin(deg2rad(lat1)) * sin(deg2rad(lat2)) + cos(deg2rad(lat1)) * cos(
                deg2rad(lat2),
            ) * cos(deg2rad(theta))
        dist = acos(dist.coerceIn(-1.0, 1.0))
        dist = rad2deg(dist)
        // Each degree of arc is taken as 60 nautical miles, and 1.1515 converts these to statute
        // miles. For two points on the same meridian 1° apart, theta is 0, the arc is 1 degree,
        // and the result is 1 × 60 × 1.1515 = 69.09 miles.
        dist *= 60 * 1.1515
        return dist
    }

    /**
     * Requests the server's fare for vehicle type id on the current route and fills in the fare,
     * ETA, tax and distance rows. It needs both coordinate pairs to be set, because of the
     * non-null assertions.
     */
    private fun getEstimate(id: Int) {
        val params =
            HashMap<String, Any>().apply {
                put("s_latitude", sLat!!)
                put("s_longitude", sLng!!)
                put("service_type", id)
                put("d_latitude", dLat!!)
                put("d_longitude", dLng!!)
                put("payment_mode", "CASH")
                put("lang", DefaultUtils.getLang(baseActivity)!!)
            }

        pPostReq(
            "user/transport/estimate",
            params,
            false,
            true,
        ) { reqRes ->
            if (reqRes.res != null) {
                // toInt truncates, so an estimated fare of 12.9 is shown as "12". Tax is handled
                // the same way below.
                estimatedFareValueTV.text =
                    reqRes.res.getJSONObject("fare").getDoubleValue("estimated_fare").toInt().toString()

                // The ETA comes from the local list element with this id, not from the estimate
                // response. first throws if no element has this id.
                val element = list.list.first { it.id == id }
                etaValueTV.text = element.estimated_time
                taxValueTV.text =
                    reqRes.res.getJSONObject("fare").getDoubleValue("tax_price").toInt().toString()

                distanceValueTV.text =
                    reqRes.res.getJSONObject("fare").getDoubleValue("distance").toString()

                // If the server's distance is below the configured minimum, the user is alerted,
                // and closing the alert leaves this screen.
                if (reqRes.res.getJSONObject("fare").getDouble("distance") < appInfo.values.getDouble("minTaxiDistance")) {
                    showAlert(appInfo.strings.getWord("minDistanceAlert")) {
                        baseActivity.onBackPressed()
                    }
                }
            } else {
                showNoInternetAlert()
            }
        }
    }

    /**
     * Converts degrees to radians for the trigonometric functions in distance. For example, 180
     * gives π.
     */
    private fun deg2rad(deg: Double): Double {
        return deg * Math.PI / 180.0
    }

    /**
     * Inverse of deg2rad. distance uses it to turn the acos result back into degrees of arc before
     * the mile conversion.
     */
    private fun rad2deg(rad: Double): Double {
        return rad * 180.0 / Math.PI
    }

    companion object {
        /**
         * Puts every argument into the bundle under the same keys that onCreate reads back. The
         * addresses and serviceType fall back to "" there if missing.
         */
        @JvmStatic
        fun newInstance(
            list: ServiceElementList,
            dLat: Double,
            dLng: Double,
            sLat: Double,
            sLng: Double,
            sAddress: String,
            dAddress: String,
            serviceType: String,
        ) = TaxiConfirmFragment().apply {
            arguments =
                Bundle().apply {
                    putSerializable("list", list)
                    putDouble("dLat", dLat)
                    putDouble("dLng", dLng)

                    putDouble("sLat", sLat)
                    putDouble("sLng", sLng)
                    putString("sAddress", sAddress)
                    putString("dAddress", dAddress)

                    putString("serviceType", serviceType)
                }
        }
    }

    /**
     * Draws the vehicle types as cells and reports the tapped position through onClick. It keeps
     * no selection state of its own and reads each element's isSelected flag.
     */
    @SuppressLint("NotifyDataSetChanged")
    class Adapter(val list: ServiceElementList, val onClick: ((Int) -> Unit)) :
        RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_confirm,
                    parent,
                    false,
                )
            return VH(v)
        }

        override fun onBindViewHolder(
            holder: VH,
            position: Int,
        ) {
            // The highlight depends only on the element's flag, so recycled cells always show the
            // correct state after a full redraw.
            val element = list.list[position]

            if (element.isSelected) {
                // The selected cell's background is the primary color at half alpha. The colors
                // come from the context cast to MainActivity, so the cells must be hosted in
                // MainActivity.
                holder.ll.setBackgroundColor(adjustAlpha((holder.itemView.context as MainActivity).appInfo.colors.primary, 0.5f))
                holder.nameTV.setTextColor((holder.itemView.context as MainActivity).appInfo.colors.textOnPrimary)
                holder.timeTV.setTextColor((holder.itemView.context as MainActivity).appInfo.colors.textOnPrimary)
            } else {
                holder.ll.setBackgroundColor(Color.TRANSPARENT)
                holder.nameTV.setTextColor((holder.itemView.context as MainActivity).appInfo.colors.textColor)
                holder.timeTV.setTextColor((holder.itemView.context as MainActivity).appInfo.colors.textColor)
            }
            holder.itemView.context.showImage(element.vehicle_image, holder.iv)
            holder.nameTV.text = element.vehicle_name
            holder.timeTV.text = element.estimated_time

            // Uses the position from the time of binding. After each selection change,
            // notifyDataSetChanged rebinds every cell and so refreshes it.
            holder.itemView.setOnClickListener { onClick(position) }
        }

        override fun getItemCount(): Int {
            return list.list.size
        }

        /**
         * Looks up each cell's views once when the holder is created, so binding does not search
         * the view tree again.
         */
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameTV: TextView = itemView.findViewById(R.id.nameTV)
            val iv: ImageView = itemView.findViewById(R.id.iv)
            val timeTV: TextView = itemView.findViewById(R.id.timeTV)
            val ll: LinearLayout = itemView.findViewById(R.id.ll)
        }
    }
}
