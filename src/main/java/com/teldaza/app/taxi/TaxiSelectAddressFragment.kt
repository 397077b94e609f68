/*
 * Lets the user pick a pickup point by panning a map: when the camera stops, the point at the
 * screen center is named either from the coverage polygon that contains it or by reverse
 * geocoding, and Set passes that name and position to the next screen. The useGoogleMapsApi flag,
 * read when the view is first built, fixes which naming path runs. Polygons come from the
 * activity's view model and are kept in polygonList, and each polygon's tag is an index back into
 * the view model's list of items. While the fragment is started, and if showCarsOnTaxi is on, a
 * web socket feeds provider positions that are drawn as moving car markers. Saved addresses and
 * search only move the camera, and the camera-idle listener then names the new point.
 */
package com.teldaza.app.taxi

import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.gson.GsonBuilder
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.teldaza.app.AddressModel
import com.teldaza.app.AddressSearchDialog
import com.teldaza.app.AddressSearchGoogleDialog
import com.teldaza.app.BaseFragment
import com.teldaza.app.DefaultUtils
import com.teldaza.app.MainActivity
import com.teldaza.app.PolygonItem
import com.teldaza.app.R
import com.teldaza.app.SelectAddressDialog
import com.teldaza.app.customNavigate
import com.teldaza.app.foodie.LatLngInterpolator
import com.teldaza.app.getDefaultLocation
import com.teldaza.app.getStringValue
import com.teldaza.app.setNavTitle
import com.teldaza.app.setupBackIV
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Converts a platform Location to a Maps LatLng, keeping only latitude and longitude.
 */
fun Location.toLatLng(): LatLng {
    return LatLng(latitude, longitude)
}

// Returns the bounds center if it lies inside the polygon, otherwise probes
// points stepping outward from the center in the four compass directions.
fun Polygon.getApproximateCenter(): LatLng {
    // The bounds span every vertex, so for a concave polygon their center can fall outside it,
    // which is why containment is checked before the center is returned.
    val builder = LatLngBounds.builder()
    for (point in points) builder.include(point)
    val bounds = builder.build()
    val center = bounds.center
    // Passing true treats edges as great-circle arcs, while updateAddress and checkIsInCity test
    // with rhumb-line edges, so the two can disagree for points very close to a border.
    if (PolyUtil.containsLocation(center, points, true))
        return center
    val northEast = bounds.northeast
    val southWest = bounds.southwest
    val northWest = LatLng(northEast.latitude, southWest.longitude)
    // North-south extent of the bounds in meters, measured along the west edge.
    val southWestToNorthWest =
        SphericalUtil.computeDistanceBetween(northWest, southWest)
    // East-west extent in meters, measured along the north edge.
    val northWestToNorthEast =
        SphericalUtil.computeDistanceBetween(northWest, northEast)
    // Round k probes at k tenths of each extent: with a box 2000 m tall and 1000 m wide, round 3
    // tries 600 m north, 300 m east, 600 m south and 300 m west of the center and returns the
    // first point that is inside.
    val latStep = 10
    val lngStep = 10
    val latCountMax: Int = latStep
    val lngCountMax: Int = lngStep
    var latCount = 1
    var candidate: LatLng
    // At most ten rounds; in the last round each probe lies a full extent from the center, which
    // is outside the bounds on every side.
    while (true) {
        val latStepPoint = southWestToNorthWest / latCountMax * latCount
        val lngStepPoint = northWestToNorthEast / lngCountMax * latCount
        candidate = SphericalUtil.computeOffset(center, latStepPoint, 0.0)
        if (PolyUtil.containsLocation(candidate, points, true)) return candidate
        candidate = SphericalUtil.computeOffset(center, lngStepPoint, 90.0)
        if (PolyUtil.containsLocation(candidate, points, true)) return candidate
        candidate = SphericalUtil.computeOffset(center, latStepPoint, 180.0)
        if (PolyUtil.containsLocation(candidate, points, true)) return candidate
        candidate = SphericalUtil.computeOffset(center, lngStepPoint, 270.0)
        if (PolyUtil.containsLocation(candidate, points, true)) return candidate
        if (latCount == latCountMax) break
        latCount++
    }
    // If no probe is inside, the last point tried is returned, one full width west of the center,
    // even though it lies outside the polygon.
    return candidate
}


/**
 * Open, with onClickSet and setTitle open so that subclasses can change what Set does and which
 * title is shown.
 */
open class TaxiSelectAddressFragment :BaseFragment() {

    /**
     * Polygons in the order they were drawn; showSearchDialog indexes into this list by the chosen
     * item's tag.
     */
    private var polygonList: MutableList<Polygon> = ArrayList()
    private lateinit var addressCard: MaterialCardView
    lateinit var addressTV: TextView
    private lateinit var savedAddressesButton: MaterialButton
    private lateinit var setButton: MaterialButton
    private lateinit var searchIV: ImageView
    /**
     * Read from app settings on the first onCreateView only; useGoogleMapsApi picks reverse
     * geocoding over polygon lookup, and either flag switches search to the Places dialog.
     */
    var useGoogleMapsApi = false
    var useGoogleInSearch = false
    /**
     * Non-null only between startSocket and stopSocket, which onStart and onStop call when
     * showCarsOnTaxi is set.
     */
    var webSocketClient: WebSocketClient? = null



    /**
     * Holds the first map delivered to callback; later ready callbacks leave it unchanged.
     */
    var googleMap : GoogleMap? = null
    /**
     * Root view kept across view recreation, so the layout is inflated and wired only once per
     * fragment instance.
     */
    var v : View? = null

    /**
     * Saved addresses fetched on the first tap of the saved-addresses button and reused on later
     * taps; stays null if the response carries no array.
     */
    var mAddressList: MutableList<AddressModel>? = null
    /**
     * True while a reverse-geocoding request is in flight; camera-idle events in that time are
     * dropped, not queued.
     */
    var isLoading = false
    /**
     * Pairs a provider id from the socket with the car marker drawn for it, so later positions
     * move the same marker.
     */
    data class ProviderMarker(val id: Int, val marker: Marker)
    val markerList: MutableList<ProviderMarker> = mutableListOf()
    /**
     * Taken from the arguments in onCreate and passed on unchanged by onClickSet.
     */
    var serviceType : String? = null

    /**
     * Map setup: the start camera, dark style, camera-idle naming and, in polygon mode, drawing of
     * the coverage areas.
     */
    private val callback = OnMapReadyCallback { map->
        if (googleMap == null) {
            // Only the first map is kept, so the idle listener and the polygon observer are
            // registered once even if the callback fires again.
            googleMap = map
            // The start position is the default location for the stored city name at zoomOnStart;
            // if either lookup gives null, the camera keeps its initial position.
            DefaultUtils.getCityName(baseActivity)?.let { cityName ->
                getDefaultLocation(cityName)?.let { defaultLocation ->
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation,appInfo.values.getDouble("zoomOnStart").toFloat()))
                }
            }
            if ((baseActivity as MainActivity).appInfo.isDarkMode){
                map.setMapStyle(  MapStyleOptions.loadRawResourceStyle(baseActivity, R.raw.map_dark_style))
            }
            // Every pan or zoom ends here, so the label follows the camera target.
            map.setOnCameraIdleListener {
                updateAddress()
            }
            // In polygon mode the loading dialog stays up until addPolygons receives a non-empty
            // list; the observer is tied to the fragment's lifecycle, while the coroutine runs in
            // the view's scope because addPolygons suspends.
            if (!useGoogleMapsApi) {
                baseActivity.loadingDialog?.show()
                (baseActivity as MainActivity).viewModel.polygonItemList.observe(this){
                    viewLifecycleOwner.lifecycleScope.launch {
                       addPolygons(it)
                    }
                }
            }
        }
        // Called on every ready callback, outside the first-map guard, so googleMap is already set
        // when it runs.
        requestLocationPermission()
    }

    private fun startSocket(){
        // Kept in a local so the socket callbacks, which do not run on the main thread, can post
        // work back through the activity.
        val lambdaContext = baseActivity
        // The socket address is read from sm.s on the activity.
        val sLink = (baseActivity as MainActivity).sm.s
        webSocketClient = object : WebSocketClient(URI.create(sLink)) {

            override fun onMessage(bytes: ByteBuffer) {
            }

            override fun onOpen(handshakedata: ServerHandshake) {
                Log.e("sConnect", handshakedata.httpStatusMessage)
                // Once connected, asks the server for provider updates; this is the only message
                // sent.
                webSocketClient?.send("{\"action\":\"providersub\"}")
            }

            // Each text message should carry provider_id, latitude and longitude as JSON; a
            // missing key throws JSONException, which is swallowed, and a non-numeric id is
            // ignored, so such messages leave the markers unchanged.
            override fun onMessage(message: String) {
                 //message mean informations you send to android client
                Log.e("message", message)
                    try {
                        val json = JSONObject(message)
                        val providerId = json.getString("provider_id")
                        providerId.toIntOrNull()?.let { providerIdInt ->
                            val lat = json.getString("latitude")
                            val lng = json.getString("longitude")
                            // Markers must be changed on the main thread, so the update is posted
                            // there.
                            lambdaContext.runOnUiThread {
                                updateToNewLatLng(providerIdInt, LatLng(lat.toDouble(), lng.toDouble()))
                            }
                        }

                    }catch (_: JSONException){
                    }

                }

            override fun onClose(code: Int, reason: String, remote: Boolean) {
            }

             override fun onError(ex: Exception) {
                 Log.e("sError", ex.localizedMessage ?: "")
            }
        }
        // connect starts the handshake in the background and returns at once; onOpen fires later.
        webSocketClient?.connect()
    }
    private fun updateToNewLatLng(
        providerId: Int,
        newPosition: LatLng
    ) {

        // Providers are matched by id with a linear scan; -1 means no marker exists yet.
        val indexOfCurrentId = markerList.indexOfFirst { it.id == providerId }
        // If the map is not ready, no marker is added and nothing is stored, so the next message
        // for this provider tries again.
        if (indexOfCurrentId == -1){
            // Anchored at the icon center and flat, so the car lies on the map and turns with it
            // when the map rotates or tilts.
            googleMap?.addMarker(
                MarkerOptions()
                    .position(newPosition)
                    .icon(BitmapDescriptorFactory.fromBitmap(generateSmallIcon(baseActivity, R.drawable.car_maker)))
                    .anchor(0.5f, 0.5f)
                    .flat(true))?.let {
                        // Stored before the animation starts, so a message that arrives during it
                        // finds this marker instead of adding a second one.
                        markerList.add(ProviderMarker(providerId,it))
                rotateMarker(it, newPosition)
                    animateMarkerToGB(it,newPosition, LatLngInterpolator.Linear(),
                        appInfo.values.getDouble("providerTrackingTimer").toFloat())
            }

        }else{
            val currentMarker = markerList[indexOfCurrentId].marker
            // An existing marker is turned toward the new point and moved there using the
            // providerTrackingTimer setting.
            rotateMarker(currentMarker, newPosition)

            animateMarkerToGB(
                currentMarker, newPosition,
                LatLngInterpolator.Linear(),
                appInfo.values.getDouble("providerTrackingTimer").toFloat())

        }

    }

    /**
     * The socket runs only while the fragment is started; markers already in markerList stay
     * across a stop and start and move again when new messages arrive.
     */
    override fun onStart() {
        super.onStart()
        if (appInfo.bools.getBool("showCarsOnTaxi")){
            startSocket()
        }
    }

    override fun onStop() {
        super.onStop()
        if (appInfo.bools.getBool("showCarsOnTaxi")){
            stopSocket()
        }
    }

    /**
     * Clearing the field lets the next onStart build a fresh client, because startSocket always
     * creates a new one.
     */
    private fun stopSocket() {
        webSocketClient?.close()
        webSocketClient = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // serviceType stays null when the fragment was created without arguments.
        arguments?.let {
            serviceType = it.getString("serviceType")
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only the first call builds the view; later calls return the cached view with its
        // listeners and current label.
        if (v == null) {
            useGoogleMapsApi = appInfo.bools.getBool("useGoogleMapsApi")
            useGoogleInSearch = appInfo.bools.getBool("useGoogleInSearch")

            v = inflater.inflate(R.layout.fragment_taxi_select_address, container, false)
            v?.let {
                it.setupBackIV{
                    baseActivity.onBackPressed()
                }
                addressCard = it.findViewById(R.id.addressCard)
                addressTV = it.findViewById(R.id.addressTV)
                savedAddressesButton = it.findViewById(R.id.savedAddressesButton)
                setButton = it.findViewById(R.id.setButton)
                searchIV = it.findViewById(R.id.searchIV)
            }

            setTitle()
            searchIV.isVisible = true
            searchIV.imageTintList = ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            // The card stays hidden until updateAddress or a geocoding reply first writes a label.
            addressCard.isGone = true
            addressCard.setCardBackgroundColor(appInfo.colors.textColor)
            savedAddressesButton.setBackgroundColor(appInfo.colors.primary)
            setButton.setBackgroundColor(appInfo.colors.primary)
            savedAddressesButton.setTextColor(appInfo.colors.textOnPrimary)
            setButton.setTextColor(appInfo.colors.textOnPrimary)
            setButton.text = appInfo.strings.getWord("set")
            savedAddressesButton.text = appInfo.strings.getWord("savedAddress")
            searchIV.setOnClickListener {
                showSearchDialog()
            }
            savedAddressesButton.setOnClickListener {
                // Uses the cached list when present, so only taps made while it is still null go
                // to the network.
                mAddressList?.let {
                    showAddress(it)
                }?: kotlin.run {
                    // On success each element of the returned array is mapped to AddressModel with
                    // Gson; an empty array still caches an empty list and shows an empty dialog.
                    pGetReq("user/address", true, true) {
                        if (it.err != null) {
                            showNoInternetAlert()
                        } else {
                            val addresses: MutableList<AddressModel> = arrayListOf()
                            it.resArr?.let {res->
                                if (res.length() != 0) {
                                    val size = res.length()
                                    if (size > 0) {
                                        // Walks indices 0 to size-1; the size check keeps
                                        // getJSONObject(0) from running on an empty array.
                                        var i = 0
                                        while (true) {
                                            val address = GsonBuilder().create().fromJson(res.getJSONObject(i).toString(), AddressModel::class.java)
                                            addresses.add(address)
                                            val j = i + 1
                                            if (j >= size) {
                                                break
                                            }
                                            i = j
                                        }
                                    }
                                }
                                // The cache gets its own copy, separate from the list passed to
                                // showAddress.
                                mAddressList = arrayListOf<AddressModel>().apply {
                                    addAll(addresses)
                                }
                                showAddress(addresses)
                            }
                        }
                    }
                }

            }

            setButton.setOnClickListener {
                onClickSet()
            }
        }
        return v
    }

    /**
     * Coordinates come from the camera target at the moment of the tap, not from the event that
     * wrote the label, so the two can differ while a geocoding request is pending.
     */
    open fun onClickSet() {
        googleMap?.let {
            val lng = it.cameraPosition.target.longitude
            val lat = it.cameraPosition.target.latitude

            val address = addressTV.text.toString()
            // Navigation is blocked only while the label reads the out-of-coverage word that
            // updateAddress writes; in geocoding mode that word is never written, so any label
            // passes.
            if (address != appInfo.strings.getWord("outOfCoverageAreas")) {
        findNavController().customNavigate(this, R.id.action_taxiSelectAddressFragment_to_taxiSelectToAddressFragment, bundleOf("address" to address, "lat" to lat, "lng" to lng, "serviceType" to serviceType))

            }
        }
    }

    open fun setTitle() {
        v?.let { it.setNavTitle(appInfo.strings.getWord("taxiFromTitle")) }

    }

    /**
     * Picking an address animates to it at zoomAfterSearch; a missing latitude or longitude
     * becomes 0.0 and the camera moves to that coordinate.
     */
    fun showAddress(list:List<AddressModel>){
        SelectAddressDialog(appInfo,isArabic, list) {
            val lng = it.longitude?.toDouble() ?: 0.0
            val lat = it.latitude?.toDouble() ?: 0.0
            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(lat, lng),
                    appInfo.values.getDouble(
                        "zoomAfterSearch").toFloat()))

        }.show(childFragmentManager, "SelectAddressDialog${if (this is TaxiSelectToAddressFragment) "1" else "0"}")
    }

    /**
     * Either flag selects the Places-based dialog; otherwise a list dialog over the coverage areas
     * is shown.
     */
    private fun showSearchDialog(){
        if (useGoogleMapsApi || useGoogleInSearch) {
            AddressSearchGoogleDialog { requireActivity().let { act ->
                // Define a Place ID.
                val placeId = it.mPlaceId
                // Specify the fields to return.
                val placeFields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)

                // Construct a request object, passing the place ID and fields array.
                val request = FetchPlaceRequest.builder(placeId, placeFields).build()
                // A Places client is created for each selected result, and only the ID, name and
                // coordinates are requested; a place without coordinates leaves the camera where
                // it is.
                val placesClient = Places.createClient(act)
                placesClient.fetchPlace(request).addOnSuccessListener {
                    it.place.latLng?.let { latLng->
                        googleMap?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(latLng,
                                appInfo.values.getDouble("zoomAfterSearch").toFloat())
                        )
                    }

                }.addOnFailureListener { exception: Exception ->
                    exception.printStackTrace()

                }
            }
            }.show(childFragmentManager, "SelectAddressGoogleDialog")
        }else{
            AddressSearchDialog {
                // The chosen item's tag is used as an index into polygonList, so it must match the
                // drawing order in addPolygons; the camera then goes to a point inside that
                // polygon, so the idle listener names that area.
                val polygon = polygonList[it.tag.toInt()]
                val markerLatLng = polygon.getApproximateCenter()
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng,
                    appInfo.values.getDouble("zoomAfterSearch").toFloat()))
            }.show(childFragmentManager, "SelectAddressDialog")
        }

    }


    /**
     * The map fragment is a child declared in the layout, so it can only be found once the view
     * exists; callback then receives the map.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapFragment = childFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(callback)


    }

    /**
     * Same lookup as the polygon branch of updateAddress, but for a given address: returns true
     * and shows the area name for the first polygon that contains it, returns false when a
     * coordinate is null or no polygon matches, and leaves the label color as it is.
     */
    fun checkIsInCity(address: AddressModel): Boolean {
        val lat = address.latitude
        val lng = address.longitude
        if (lat != null && lng != null) {
            polygonList.forEach {
                if (PolyUtil.containsLocation(lat, lng, it.points, false)) {
                    addressCard.isVisible = true
                    val itemPol =  (baseActivity as MainActivity).viewModel.polygonItemList.value?.get(it.tag.toString().toInt())
                    addressTV.text = itemPol?.name_ar
                    return true
                }
            }
        }
        return false
    }

    private fun updateAddress() {
        googleMap?.let {
            val lng = it.cameraPosition.target.longitude
            val lat = it.cameraPosition.target.latitude
            if (!useGoogleMapsApi) {
                var isFound = false
                // The first containing polygon wins, so overlapping areas resolve by drawing
                // order; its tag, read as text, is the index into the view model's items, and that
                // item's name_ar is shown.
                for (polygon in polygonList) {
                    if (PolyUtil.containsLocation(lat, lng, polygon.points, false)) {
                        addressCard.isVisible = true
                        val itemPol =  (baseActivity as MainActivity).viewModel.polygonItemList.value?.get(polygon.tag.toString().toInt())
                        addressTV.text = itemPol?.name_ar
                        isFound = true
                        break
                    }
                }
                // Out of coverage is signalled by this exact word in red; onClickSet compares the
                // label against the same word.
                if (!isFound) {
                    addressCard.isVisible = true
                    addressTV.text = appInfo.strings.getWord("outOfCoverageAreas")
                    addressTV.setTextColor(Color.RED)
                }else{
                    // Resets any red left by an earlier out-of-coverage result.
                    addressTV.setTextColor(appInfo.colors.background)

                }

            } else {
                // In geocoding mode no polygons are drawn, so the geocoding service names the
                // point.
                updateAddressWithGoogle(lat, lng)
            }
        }
    }

    private fun updateAddressWithGoogle(lat: Double, lng: Double) {
        // One request at a time: while isLoading is true this call does nothing, so the label can
        // lag behind the camera until the next idle event.
        if (!isLoading) {
            baseActivity.loadingDialog?.show()

            isLoading = true
            val client = baseActivity.client
            // Reverse-geocoding request for the camera target, with the key taken from
            // appInfo.strings.GAK.
            val requestUrl =
                ("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&key=" + appInfo.strings.GAK)
            // The API key is left out of the log
            Log.e("url_google", requestUrl.substringBefore("&key="))
            val request: Request =
                Request.Builder().url(requestUrl).build()
            val call: Call? = client?.newCall(request)
            val lambdaContext = baseActivity
            call?.enqueue(object : Callback {
                // On a network failure the flag is cleared and the dialog closed; the label keeps
                // its previous text.
                override fun onFailure(call: Call, e: IOException) {
                    isLoading = false
                    lambdaContext.runOnUiThread{
                        lambdaContext.loadingDialog?.dismiss()

                    }

                }

                override fun onResponse(call: Call, response: Response) {
                    // isLoading is cleared on the OkHttp callback thread, before the UI work below
                    // runs.
                    isLoading = false

                    // A missing body is parsed as an empty object; it has no results array, so
                    // getJSONArray throws inside the try below and the error is only logged.
                    val json =
                        JSONObject(response.body?.string() ?: "{}")
                    lambdaContext.runOnUiThread {
                        lambdaContext.loadingDialog?.dismiss()

                        try {
                            var address = ""
                            val results: JSONArray = json.getJSONArray("results")
                            Log.w("jsonResponse123", results.toString())
                            // Only the first result is used; with no results the label and card
                            // are left unchanged.
                            if (results.length() != 0) {
                                val jsonResult: JSONObject = results.getJSONObject(0)
                                address = jsonResult.getStringValue("formatted_address")
                                // Fallback when formatted_address is empty, built from each
                                // component's first type: street_number 12, route Main St,
                                // locality Town and country X give "12 Main St,Town,X,"; a
                                // postal_code is appended with no separator, and other types are
                                // skipped.
                                if (address == "") {
                                    val jsonArray = jsonResult.getJSONArray("address_components")
                                    val size = jsonArray.length()
                                    if (size > 0) {
                                        var i = 0
                                        while (true) {
                                            val jsonObject = jsonArray.getJSONObject(i)
                                            val name = jsonObject.getString("long_name")
                                            val type = jsonObject.getJSONArray("types").getString(0)
                                            if (!TextUtils.isEmpty(name)) {
                                                if (type.equals("street_number", ignoreCase = true)) {
                                                    address = "$address$name "
                                                } else if (type.equals("route", ignoreCase = true)) {
                                                    address = "$address$name,"
                                                } else if (type.equals(
                                                        "sublocality",
                                                        ignoreCase = true
                                                    )
                                                ) {
                                                    address = "$address$name,"
                                                } else if (type.equals(
                                                        "locality",
                                                        ignoreCase = true
                                                    )
                                                ) {
                                                    address = "$address$name,"
                                                } else if (type.equals(
                                                        "administrative_area_level_2",
                                                        ignoreCase = true
                                                    )
                                                ) {
                                                    address = "$address$name,"
                                                } else if (type.equals(
                                                        "administrative_area_level_1",
                                                        ignoreCase = true
                                                    )
                                                ) {
                                                    address = "$address$name,"
                                                } else if (type.equals(
                                                        "country",
                                                        ignoreCase = true
                                                    )
                                                ) {
                                                    address = "$address$name,"
                                                } else if (type.equals(
                                                        "postal_code",
                                                        ignoreCase = true
                                                    )
                                                ) {
                                                    address = "$address$name"
                                                }
                                            }
                                            val j = i + 1
                                            if (j >= size) {
                                                break
                                            }
                                            i = j
                                        }
                                    }
                                }
                                addressTV.setTextColor(appInfo.colors.background)

                                addressTV.text = address
                                addressCard.isVisible = true

                                Log.e("a", address)
                            }
                        } catch (e: Exception) {
                            Log.e("error", e.localizedMessage ?: "err")
                        }

                    }
                }
            })
        }
    }

    /**
     * Turns on the my-location layer and button and centers on the activity's last location;
     * dLat/dLng, if set, replace that position, and otherwise sLat/sLng do. Each pair is cleared
     * after use so it applies once, and dLng must be non-null whenever dLat is, and sLng whenever
     * sLat is.
     */
    override fun enableUserLocation() {
        googleMap?.isMyLocationEnabled = true
        googleMap?.uiSettings?.isMyLocationButtonEnabled = true
        val lastLocation = (baseActivity as MainActivity).getLastLocation()
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLocation,appInfo.values.getDouble("zoomOnStart").toFloat()))
        val act = baseActivity as MainActivity
        // The let block ends in an assignment and so yields Unit, never null, so the sLat branch
        // after ?: runs only when dLat is null.
        act.dLat?.let {dlat->
                    googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(dlat,act.dLng!!),appInfo.values.getDouble("zoomOnStart").toFloat()))
                    act.dLat = null
                    act.dLng = null
        }?:  act.sLat?.let {slat->
                googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(slat,act.sLng!!),appInfo.values.getDouble("zoomOnStart").toFloat()))
                act.sLat = null
                act.sLng = null
            }

    }

    /**
     * Draws the coverage areas and names the current point; called from the polygon observer set
     * up in callback.
     */
    suspend fun addPolygons(list:List<PolygonItem>){
        // With a null map or an empty list it returns at once and leaves the loading dialog open.
        if (googleMap != null && list.isNotEmpty()) {
            // Waits 300 ms in the caller's coroutine before closing the loading dialog and
            // drawing.
            delay(300)
            baseActivity.loadingDialog?.dismiss()
            list.forEach {
                // Items without points are skipped and take no slot in polygonList.
                if (!it.points.isNullOrEmpty()) {
                    val polygon = googleMap?.addPolygon(PolygonOptions()
                        .clickable(true)
                        .addAll(it.points)
                        .strokeColor(appInfo.colors.mapPolygonStroke)
                        .strokeWidth(appInfo.values.getDouble("polygonStrokeWidth").toFloat())
                        .fillColor(appInfo.colors.mapPolygon))?.apply {
                        // Each polygon's tag is copied from its item; updateAddress and
                        // checkIsInCity turn it back into an index into the view model's list.
                        tag =  it.tag
                    }
                    polygon?.let {p->
                        polygonList.add(p)

                    }
                }
            }
            // Names the current camera target right away instead of waiting for the next idle
            // event.
            updateAddress()
        }
    }

    /**
     * Puts serviceType into the arguments that onCreate reads.
     */
    companion object {
        @JvmStatic
        fun newInstance(serviceType: String) = TaxiSelectAddressFragment().apply {
            arguments = Bundle().apply { putString("serviceType", serviceType) }
        }
    }
}
