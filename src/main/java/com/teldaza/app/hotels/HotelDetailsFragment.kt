/*
 * Shows one hotel's details screen: an image pager with dot indicator, the description, a star
 * rating, a small map with the hotel's marker and an optional route from the user, and a button
 * that opens its rooms. newInstance packs the hotel and city into the fragment's arguments, and
 * onCreate reads them back, so both must exist before any view or map code touches them.
 * onCreateView inflates and fills the view once and caches it, then getData fetches details. The
 * map is requested in onViewCreated; its ready callback stores googleMap, which enableUserLocation
 * and drawPoly then use through null-safe calls.
 */
package com.teldaza.app.hotels

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.button.MaterialButton
import com.teldaza.app.BaseFragment
import com.teldaza.app.MainActivity
import com.teldaza.app.NodeIV
import com.teldaza.app.R
import com.teldaza.app.customNavigate
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import com.teldaza.app.showHImage
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

class HotelDetailsFragment : BaseFragment() {

    lateinit var adapter: ImageViewPagerAdapter
    companion object {
        @JvmStatic
        fun newInstance(
            hotel: Hotel,
            city: Hotels_City,
        ) = HotelDetailsFragment().apply {
            // These keys must match the ones read in onCreate and the ones passed when navigating
            // to the rooms screen.
            arguments = Bundle().apply {
                putSerializable("hotel", hotel)
                putSerializable("city", city)
            }
        }
    }

    lateinit var hotel: Hotel
    /**
     * Caches the inflated view so a later onCreateView returns it without rebinding or fetching
     * again.
     */
    var v: View? = null
    /**
     * Stays null until the map ready callback runs, and also serves as the flag that the map was
     * already set up.
     */
    var googleMap: GoogleMap? = null
    lateinit var viewPager: ViewPager2
    lateinit var wormDotsIndicator: WormDotsIndicator
    lateinit var nestedScrollView: NestedScrollView
    lateinit var animationView: LottieAnimationView

    lateinit var ratingBar: RatingBar

    lateinit var city: Hotels_City

    lateinit var descTV: TextView
    lateinit var roomsButton: MaterialButton
    var imagesList: List<String> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, hotel and city stay unset and the first read of either throws
        // UninitializedPropertyAccessException.
        arguments?.let {
            city = it.getSerializable("city") as Hotels_City
            hotel = it.getSerializable("hotel") as Hotel
            Log.e("hotel", hotel.toString())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mapFragment =
            childFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?
        mapFragment?.getMapAsync(callback)
    }

    override fun enableUserLocation() {
        googleMap?.setMyLocationEnabled(true)
        googleMap?.uiSettings?.setMyLocationButtonEnabled(false)
        // A route is drawn only when the config flag is on and the hotel has both coordinates.
        if (appInfo.bools.getBool("drawPolylineHotel") && hotel.lat != null && hotel.lon != null) {
            val userLocation = (baseActivity as MainActivity).getLastLocation()
            val destination =
                LatLng(hotel.lat!!.toDouble(), hotel.lon!!.toDouble())
            baseActivity.drawPolyline(
                userLocation,
                destination
            ) { errorMessage, result ->
                if (errorMessage == null && result != null) {
                    drawPoly(result)
                    // The four-argument newLatLngBounds takes width, height and padding, so this
                    // value is the size of the fitting area and 30 is the padding; on a 1080 px
                    // wide screen both points are fitted into a 540 by 540 box with a 30 px
                    // margin.
                    val padding = resources.displayMetrics.widthPixels / 2
                    val bounds = LatLngBounds.builder()
                        .include(destination)
                        .include(userLocation)
                        .build()
                    googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, 30))
                }
            }
        }
    }

    // Map is set up only once; the location permission is requested every time it becomes ready
    private val callback = OnMapReadyCallback { googleMap ->
        if (this.googleMap == null) {
            this.googleMap = googleMap
            // Scrolling and zooming are switched off, so the map stays fixed on the hotel.
            googleMap.uiSettings.setScrollGesturesEnabledDuringRotateOrZoom(false)
            googleMap.uiSettings.setScrollGesturesEnabled(false)
            googleMap.uiSettings.setZoomGesturesEnabled(false)
            // Marker and camera move are skipped when either coordinate is missing; the title
            // prefers the Arabic name when isArabic, falls back to the other name, then to an
            // empty string.
            if (hotel.lat != null && hotel.lon != null) {
                val pos = LatLng(hotel.lat!!.toDouble(), hotel.lon!!.toDouble())
                googleMap.addMarker(
                    MarkerOptions()
                        .position(pos)
                        .title(if (isArabic) hotel.nombrehtAR ?: hotel.nombreht ?: "" else hotel.nombreht ?: hotel.nombrehtAR ?: "")
                )
                googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        pos,
                        appInfo.values.getDouble("zoomOnStart").toFloat()
                    )
                )
            }
        }
        // Runs on every ready callback, outside the once-only branch above.
        requestLocationPermission()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // onViewCreated still runs on each creation and asks for the map again, which the null
        // check in the callback absorbs.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_hotel_details, container, false)
            v?.let {
                viewPager = it.findViewById(R.id.viewPager)
                wormDotsIndicator = it.findViewById(R.id.worm_dots_indicator)
                nestedScrollView = it.findViewById(R.id.nestedScrollView)
                animationView = it.findViewById(R.id.animationView)
                ratingBar = it.findViewById(R.id.ratingBar)

                descTV = it.findViewById(R.id.descTV)
                roomsButton = it.findViewById(R.id.roomsButton)

                it.setupBackIV { baseActivity.onBackPressed() }

                it.setNavTitle(if (isArabic) hotel.nombrehtAR ?: hotel.nombreht ?: "" else hotel.nombreht ?: hotel.nombrehtAR ?: "")
            }
            roomsButton.setBackgroundColor(appInfo.colors.primary)
            roomsButton.setTextColor(appInfo.colors.textOnPrimary)
            roomsButton.text = appInfo.strings.getWord("showRoomsButton")
            ratingBar.progressDrawable.mutate().setTint(appInfo.colors.primary)

            // Each photo path becomes one page of the pager.
            imagesList = hotel.fotos.map { it.path }.toMutableList()

            adapter = ImageViewPagerAdapter(imagesList)
            viewPager.adapter = adapter
            descTV.text = if (isArabic) hotel.describAR else hotel.describ

            // A hotel without stars hides the rating bar; otherwise the bar shows the star count.
            if (hotel.stars == null) {
                ratingBar.visibility = View.GONE
            }
            hotel.stars?.let { ratingBar.rating = it.toFloat() }

            wormDotsIndicator.setViewPager2(viewPager)
            // With zero or one image the dots carry no information and are hidden.
            if (imagesList.size < 2) {
                wormDotsIndicator.visibility = View.GONE
            }

            roomsButton.setOnClickListener {
                findNavController().customNavigate(
                    this,
                    R.id.action_hotelDetailsFragment_to_hotelsRoomsFragment,
                    bundleOf("hotel" to hotel, "city" to city)
                )
            }
            getData()
        }
        return v
    }

    /**
     * Content stays hidden behind the animation until the reply arrives; on error only the
     * animation is hidden, leaving the content hidden too. The reply is only printed, so what the
     * screen shows comes from the hotel passed in the arguments.
     */
    fun getData() {
        nestedScrollView.visibility = View.GONE
        animationView.visibility = View.VISIBLE
        hGetReq("api/hoteldtl?h=${hotel.id}", true) {
            animationView.visibility = View.GONE
            if (it.err != null) return@hGetReq
            nestedScrollView.visibility = View.VISIBLE
            println(it)
        }
    }

    /**
     * Pages over a list of image paths, one page per entry, each shown in a NodeIV from
     * cell_node_iv.
     */
    class ImageViewPagerAdapter(private var list: List<String>) :
        RecyclerView.Adapter<ImageViewPagerAdapter.VH>() {

        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nodeIV: NodeIV = itemView.findViewById(R.id.nodeIV)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_node_iv, parent, false)
            return VH(view)
        }

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val imageUrl = list[position]

            holder.itemView.context.showHImage(imageUrl, holder.nodeIV, true)
        }
    }

    /**
     * result is a list of paths, each a list of maps holding "lat" and "lng" as strings; a missing
     * key throws on the non-null assertion and a non-numeric value throws NumberFormatException.
     */
    private fun drawPoly(result: List<List<HashMap<String, String>>>) {
        val lineOptions = PolylineOptions()
        for (i in result.indices) {
            val points = mutableListOf<LatLng>()
            val path: List<HashMap<String, String>> = result[i]
            for (j in path.indices) {
                val point: HashMap<String, String> = path[j]
                val lat = point["lat"]!!.toDouble()
                val lng = point["lng"]!!.toDouble()
                val position = LatLng(lat, lng)
                points.add(position)
            }
            // Points of every path are appended to the same PolylineOptions, so all paths end up
            // in a single polyline; width, color and geodesic are set again each pass with the
            // same values.
            lineOptions.addAll(points)
            lineOptions.width(appInfo.values.getDouble("polylineWidth").toFloat())
            lineOptions.color(appInfo.colors.polyline)
            lineOptions.geodesic(true)
        }
        // Only one polyline is added per call; with an empty result it has no points.
        googleMap?.addPolyline(lineOptions)
    }
}
