/*
 * Shows a finished ride's invoice and route map in a full-screen dialog. onCreate picks a
 * fullscreen theme, and onCreateDialog builds a title-less, transparent window that fills the
 * screen. onCreateView inflates the layout once and caches it in v, tints the header and total
 * card with the app colours, and fills the labels from localized strings and the values from
 * rideDetails. onViewCreated then asks the embedded map for its GoogleMap, and callback sets up
 * gestures, fits both ride endpoints, and draws markers and the route. rideDetails is lateinit, so
 * the dialog must be built through the secondary constructor before any view is created.
 */
package com.teldaza.app

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.card.MaterialCardView

/**
 * The no-argument constructor lets the framework re-create the fragment, but that path never sets
 * rideDetails.
 */
class RideDetailsDialog() : DialogFragment(){
    lateinit var rideDetails: RideDetails
    /**
     * Only this constructor assigns rideDetails, which onCreateView and callback both read.
     */
    constructor(rideDetails: RideDetails) : this() { this.rideDetails = rideDetails }
    lateinit var reqNumRL: RelativeLayout
    lateinit var reqNumTV: TextView
    lateinit var reqNumValueTV: TextView
    lateinit var distanceRL: RelativeLayout
    lateinit var distanceTV: TextView
    lateinit var distanceValueTV: TextView
    lateinit var timeRL: RelativeLayout
    lateinit var timeTV: TextView
    lateinit var timeValueTV: TextView
    lateinit var subtotalRL: RelativeLayout
    lateinit var subtotalTV: TextView
    lateinit var subtotalValueTV: TextView
    lateinit var discountRL: RelativeLayout
    lateinit var discountTV: TextView
    lateinit var discountValueTV: TextView
    lateinit var taxRL: RelativeLayout
    lateinit var taxTV: TextView
    lateinit var taxValueTV: TextView
    lateinit var totalTV: TextView
    lateinit var totalCard: MaterialCardView
    lateinit var titleRL: RelativeLayout
    lateinit var titleTV: TextView
    lateinit var closeButton: ImageView

    /**
     * Holds the map once callback has run and stays null until then.
     */
    private var googleMap: GoogleMap? = null
    var useGoogleMapsApi: Boolean = false
    var useGoogleInSearch: Boolean = false

    /**
     * Runs when getMapAsync from onViewCreated delivers the map. Zoom gestures stay on while
     * scrolling is off, so the user can zoom but not pan away from the route.
     */
    private val callback = OnMapReadyCallback { googleMap ->
        this.googleMap = googleMap
        googleMap.uiSettings.isZoomControlsEnabled = false
        googleMap.uiSettings.isZoomGesturesEnabled = true
        googleMap.uiSettings.isCompassEnabled = false
        googleMap.uiSettings.isScrollGesturesEnabled = false
        googleMap.uiSettings.isScrollGesturesEnabledDuringRotateOrZoom = false
        var mainActivity = requireActivity() as MainActivity
        // A latitude of exactly 0.0 is taken as a missing point. For example, s_latitude 0.0 skips
        // the camera move, markers and polyline, but the dark style below still applies.
        if (rideDetails.d_latitude != 0.0 && rideDetails.s_latitude != 0.0)
        {
            var originPoint = LatLng(rideDetails.s_latitude, rideDetails.s_longitude)
            var destPoint = LatLng(rideDetails.d_latitude, rideDetails.d_longitude)
            var mapFragment = childFragmentManager.findFragmentById(R.id.RideDetailsMapF) as? SupportMapFragment
            // Wait for the map view to be measured so the bounds fit its real size
            mapFragment?.view?.post {
                // Falls back to 200 px for each side if the view is gone by the time the post
                // runs.
                val mapWidth = mapFragment?.view?.measuredWidth ?: 200
                val mapHeight = mapFragment?.view?.measuredHeight ?: 200

                val bounds = LatLngBounds.builder()
                    .include(originPoint)
                    .include(destPoint)
                    .build()

                // Both endpoints are fitted into the view shrunk by 32 px, with 32 px of padding.
                // For example, a 1080x600 view gives a 1048x568 area.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapWidth - 32, mapHeight - 32, 32))
                googleMap.addMarker(MarkerOptions().position(originPoint).title(rideDetails.s_address))
                googleMap.addMarker(MarkerOptions().position(destPoint).title(rideDetails.d_address))
                // Draws the route from points decoded from route_key, in the primary colour, or
                // red if appInfo is null.
                googleMap.addPolyline(
                    PolylineOptions().addAll(decodeOverviewPolyLinePoints(rideDetails.route_key))
                        .color(appInfo?.colors?.primary ?: Color.RED))
            }
        }
        // Reads appInfo from the activity rather than the cached field, so the dark style applies
        // even when no route is drawn.
        if (mainActivity.appInfo.isDarkMode)
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mainActivity, R.raw.map_dark_style))
    }

    /**
     * Assigned from the activity on the first onCreateView and read again by callback for the
     * route colour.
     */
    var appInfo: AppInfo? = null
    /**
     * Caches the inflated view so that inflating and binding happen only once per fragment
     * instance.
     */
    var v: View? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Later calls return the cached view as it is, without re-reading rideDetails or the
        // strings.
        if (v == null)
        {
            var mainActivity = requireActivity() as MainActivity
            appInfo = mainActivity.appInfo
            v = inflater.inflate(R.layout.dialog_ride_details, container, false)
            v?.apply {
                reqNumRL = findViewById(R.id.reqNumRL)
                reqNumTV = findViewById(R.id.reqNumTV)
                reqNumValueTV = findViewById(R.id.reqNumValueTV)

                distanceRL = findViewById(R.id.distanceRL)
                distanceTV = findViewById(R.id.distanceTV)
                distanceValueTV = findViewById(R.id.distanceValueTV)

                timeRL = findViewById(R.id.timeRL)
                timeTV = findViewById(R.id.timeTV)
                timeValueTV = findViewById(R.id.timeValueTV)

                subtotalRL = findViewById(R.id.subtotalRL)
                subtotalTV = findViewById(R.id.subtotalTV)
                subtotalValueTV = findViewById(R.id.subtotalValueTV)

                discountRL = findViewById(R.id.discountRL)
                discountTV = findViewById(R.id.discountTV)
                discountValueTV = findViewById(R.id.discountValueTV)

                taxRL = findViewById(R.id.taxRL)
                taxTV = findViewById(R.id.taxTV)
                taxValueTV = findViewById(R.id.taxValueTV)

                totalTV = findViewById(R.id.totalTV)
                totalCard = findViewById(R.id.totalCard)

                titleRL = findViewById(R.id.titleRL)
                titleTV = findViewById(R.id.titleTV)

                closeButton = findViewById(R.id.closeButton)
            }

            // Header and total card use the primary colour, with textOnPrimary for their text and
            // the close icon so they stay readable.
            titleRL.setBackgroundColor(appInfo!!.colors.primary)
            titleTV.setTextColor(appInfo!!.colors.textOnPrimary)
            closeButton.imageTintList = ColorStateList.valueOf(appInfo!!.colors.textOnPrimary)
            totalTV.setTextColor(appInfo!!.colors.textOnPrimary)
            totalCard.setCardBackgroundColor(appInfo!!.colors.primary)

            // Labels come from localized strings by key rather than from the layout.
            titleTV.text = appInfo!!.strings.getWord("rideDetails")
            reqNumTV.text = appInfo!!.strings.getWord("taxiInvoiceNumber")
            distanceTV.text = appInfo!!.strings.getWord("taxiInvoiceDistance")
            timeTV.text = appInfo!!.strings.getWord("taxiInvoiceTime")
            subtotalTV.text = appInfo!!.strings.getWord("taxiInvoiceSubtotal")
            taxTV.text = appInfo!!.strings.getWord("taxiInvoiceTax")
            discountTV.text = appInfo!!.strings.getWord("taxiInvoiceDiscount")

            reqNumValueTV.text = rideDetails.booking_id
            distanceValueTV.text = rideDetails.distance.toString()
            // The travel time is joined with the localized word for minutes, separated by a space.
            timeValueTV.text = rideDetails.travel_time + " " + appInfo!!.strings.getWord("mins")
            // Each payment amount is read through a safe call on payment and converted with toInt
            // before it becomes text.
            subtotalValueTV.text = rideDetails.payment?.total?.toInt().toString()
            taxValueTV.text = rideDetails.payment?.tax?.toInt().toString()
            discountValueTV.text = rideDetails.payment?.discount?.toInt().toString()
            // The total line joins its localized label, a colon and the payable amount into one
            // string.
            totalTV.text = appInfo!!.strings.getWord("taxiInvoiceTotal") + ": " + rideDetails.payment?.payable?.toInt().toString()

            closeButton.setOnClickListener {
                dismiss()
            }
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map fragment is a child declared in the inflated layout, so it can only be found
        // once onCreateView has returned the view.
        var mapFragment = childFragmentManager.findFragmentById(R.id.RideDetailsMapF) as? SupportMapFragment
        mapFragment?.getMapAsync(callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before onCreateDialog, for the fullscreen theme to reach the
        // dialog.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A restore means the no-argument constructor was used and rideDetails was never set, so
        // the dialog closes instead of showing.
        if (savedInstanceState != null) dismiss()

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A placeholder content view; DialogFragment later places the view from onCreateView into
        // this dialog.
        val relativeLayout = RelativeLayout(activity)
        relativeLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        val dialog = Dialog(requireActivity())

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(relativeLayout)

        // A transparent background and MATCH_PARENT size let the inflated layout cover the whole
        // screen with no default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        )
        return dialog
    }
}
