/*
 * Shows a full-screen map dialog where the user pans the camera to pick a point, then collects
 * address details, saves them through the backend and passes the saved AddressModel to completion.
 * Once the map fragment reports ready, the camera moves to the city default and then to the user's
 * last location. Every camera idle refreshes the address card. Two modes are read from the
 * activity's AppInfo flags. With useGoogleMapsApi, the address comes from reverse geocoding over
 * OkHttp. Otherwise it comes from service-area polygons loaded from the activity view model, and
 * the set button rejects a point outside all of them. The set button opens the nested
 * AddressInfoDialog, whose save callback closes both dialogs in turn, and both dialogs hold back
 * their dismissal until a fade-out animation ends.
 */
package com.teldaza.app.taxi

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.maps.android.PolyUtil
import com.teldaza.app.AddressModel
import com.teldaza.app.AddressSearchDialog
import com.teldaza.app.AddressSearchGoogleDialog
import com.teldaza.app.AppInfo
import com.teldaza.app.BaseActivity
import com.teldaza.app.DefaultUtils
import com.teldaza.app.MainActivity
import com.teldaza.app.PolygonItem
import com.teldaza.app.R
import com.teldaza.app.getDefaultLocation
import com.teldaza.app.getStringValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the map picker. The suppressed warning covers parameters and lambda names such as
 * googleMap that shadow the class fields of the same name. The caller's completion receives the
 * AddressModel that the backend returns after AddressInfoDialog saves it.
 */
@Suppress("NAME_SHADOWING")
class SelectLocationDialog(val completion: (AddressModel) -> Unit = {}) : DialogFragment() {
    lateinit var card: MaterialCardView
    // Stays null until onMapReady runs. Every method that reads the camera checks it first, so a
    // tap on set before the map loads does nothing.
    var googleMap: GoogleMap? = null
    lateinit var setButton: MaterialButton
    lateinit var closeButton: ImageView
    lateinit var titleTV: TextView
    private lateinit var addressCard: MaterialCardView
    private lateinit var addressTV: TextView
    lateinit var navBar: RelativeLayout
    // Copied from MainActivity in onCreateView. Zoom lookups fall back to 13 when it or its values
    // are null.
    var appInfo: AppInfo? = null
    // When true, addresses come from reverse geocoding and no polygons are loaded. It is read
    // once, on the first onCreateView.
    var useGoogleMapsApi: Boolean = false
    // Root view, inflated once and cached so later onCreateView calls return the same view.
    // hideWithAnimation also needs it to be non-null.
    var v: View? = null
    // Lets the Places-based search be used even when polygons drive the zone check.
    var useGoogleInSearch: Boolean = false
    // Plays the exit animation first and calls the framework dismiss only when it ends, so the
    // fragment stays attached during the fade.
    override fun dismiss() {
        hideWithAnimation {
            super.dismiss()
        }
    }

    // Fades the root view out and, as the fade starts, gives the card the slide-up animation.
    // completion runs in onAnimationEnd. Without an inflated view nothing plays and completion is
    // never called, so dismiss has no effect before onCreateView.
    fun hideWithAnimation(completion: (() -> Unit)){
        if(v!=null){
            val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_out)
            animation.setAnimationListener(object: Animation.AnimationListener{
                override fun onAnimationStart(p0: Animation?) {
                    card.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popup_to_top))
                }

                override fun onAnimationEnd(p0: Animation?) {
                    completion()
                }

                override fun onAnimationRepeat(p0: Animation?) {

                }
            })
            v!!.startAnimation(animation)
        }
    }
    // Map polygons in the order they were added. Both zone checks iterate it with the first match
    // winning, and the local search dialog indexes into it by the picked address tag.
    var polygonList = mutableListOf<Polygon>()
    // Sets up the map in a fixed order. It places the camera on the city default, applies the dark
    // style, registers the idle listener, starts polygon loading, attaches the entry animations
    // and finally enables the user location.
    private fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        val main = requireActivity() as MainActivity
        val cityName = DefaultUtils.getCityName(main)
        // The city position is only a first placement. enableUserLocation at the end of this
        // method moves the camera again, to the last known location.
        cityName?.let {
            val loc = getDefaultLocation(it)
            loc?.let {
                // Example: with zoomOnStart 15.0 the camera zooms to 15f. If appInfo or its values
                // is null, the elvis gives 13f.
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(loc, appInfo?.values?.getDouble("zoomOnStart")?.toFloat() ?: 13f)
                cameraUpdate?.let {
                    googleMap.moveCamera(it)
                }
            }
        }
        if (main.appInfo.isDarkMode) {
            googleMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    main, R.raw.map_dark_style
                )
            )
        }
        // Fires after every pan or zoom settles, including programmatic moves and search jumps, so
        // the address card tracks the camera centre.
        googleMap.setOnCameraIdleListener {
            updateAddress(main)
        }
        // Polygon mode shows the loading dialog until addPolygons receives a non-empty list. The
        // observer is tied to the fragment itself, and each emission launches in the view
        // lifecycle scope because addPolygons suspends.
        if(!useGoogleMapsApi){
            main.loadingDialog?.show()
            main.viewModel.polygonItemList.observe(this) {
                viewLifecycleOwner.lifecycleScope.launch{
                    addPolygons(it, main)
                }
            }
        }
        // Entry animations are attached only once the map is ready, after the camera has been
        // placed.
        v!!.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_in))
        card.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popup_from_top))
        // Turning on the my-location layer requires location permission to have been granted;
        // otherwise the Maps SDK throws a SecurityException.
        enableUserLocation(main)
    }
    // Draws each item that has points as a clickable polygon, styled from the AppInfo colours and
    // the polygonStrokeWidth value. Each polygon is kept in polygonList, and the address is
    // refreshed afterwards because the camera may already rest inside a zone. Returns early,
    // without touching the loading dialog, when the map is missing or the list is empty.
    suspend fun addPolygons(list: List<PolygonItem>, baseActivity: MainActivity){
        if(googleMap == null) return
        if(list.isEmpty()) return
        // Suspends rather than blocking the main thread, so the loading dialog stays up for this
        // short pause before drawing starts.
        delay(300)
        baseActivity.loadingDialog?.dismiss()
        googleMap?.let { googleMap ->
            list.forEach {
                // Items with null or empty points are skipped and get no polygon.
                it.points?.let { points ->
                    if(points.isNotEmpty()){
                        val polygon = googleMap.addPolygon(
                            PolygonOptions()
                                .clickable(true)
                                .addAll(points)
                                .strokeColor(baseActivity.appInfo.colors.mapPolygonStroke)
                                .strokeWidth(baseActivity.appInfo.values.getDouble("polygonStrokeWidth").toFloat())
                                .fillColor(baseActivity.appInfo.colors.mapPolygon)
                        )
                        // The item's tag is stored on the polygon. Both zone checks read it back
                        // with toString().toInt() as an index into the view model's
                        // polygonItemList to get name_ar.
                        polygon.tag = it.tag
                        polygonList.add(polygon)
                    }
                }
            }
            // Runs once after all polygons exist, so a camera that went idle before loading
            // finished gets its card updated.
            updateAddress(baseActivity)
        }
    }
    // Builds the view on the first call only. It reads the mode flags, binds the views, themes
    // them from AppInfo colours and words, and wires the search, close and set buttons. Later
    // calls return the cached view unchanged.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (v == null) {
            appInfo = (requireActivity() as MainActivity).appInfo
            useGoogleMapsApi = appInfo!!.bools.getBool("useGoogleMapsApi")
            useGoogleInSearch = appInfo!!.bools.getBool("useGoogleInSearch")
            v = inflater.inflate(R.layout.dialog_select_location, container, false)
            val main = requireActivity() as MainActivity
            v?.let {
                card = it.findViewById(R.id.card)
                addressCard = it.findViewById(R.id.addressCard)
                addressTV = it.findViewById(R.id.addressTV)
                // Hidden until the first address update decides what to show.
                addressCard.visibility = View.GONE
                navBar = it.findViewById(R.id.navBar)
                closeButton = it.findViewById(R.id.closeButton)
                titleTV = it.findViewById(R.id.titleTV)
                setButton = it.findViewById(R.id.setButton)
                val searchButton: ImageView = it.findViewById(R.id.search_button)
                searchButton.imageTintList = ColorStateList.valueOf(main.appInfo.colors.textOnPrimary)
                searchButton.setOnClickListener {
                    // Google search resolves the chosen prediction to coordinates through a Places
                    // fetch limited to ID, name and location. Local search instead returns an
                    // address whose tag is used as an index into polygonList.
                    if (useGoogleMapsApi || useGoogleInSearch) {
                        AddressSearchGoogleDialog { place ->
                            val placeFields: List<Place.Field> =
                                listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)
                            val request: FetchPlaceRequest =
                                FetchPlaceRequest.builder(place.mPlaceId, placeFields).build()
                            // Places.createClient needs Places to have been initialised first, or
                            // it throws. A new client is created for each selection.
                            val placesClient = Places.createClient(requireActivity())
                            placesClient.fetchPlace(request).addOnSuccessListener { response ->
                                val latLng = response.place.latLng
                                // A place without coordinates leaves the camera where it is, and a
                                // fetch failure is only printed.
                                if (latLng != null) {
                                    googleMap?.animateCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                            latLng,
                                            appInfo!!.values.getDouble("zoomAfterSearch")
                                                .toFloat()
                                        )
                                    )
                                }
                            }.addOnFailureListener { e: Exception ->
                                e.printStackTrace()
                            }
                        }.show(childFragmentManager, "SelectAddressGoogleDialog")
                    } else {
                        // Animates to getApproximateCenter of the polygon at the picked tag's
                        // index. A tag that is not a number, or that points past the end of
                        // polygonList, throws.
                        AddressSearchDialog { address ->
                            val loc = polygonList[address.tag.toInt()].getApproximateCenter()
                            googleMap?.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    loc,
                                    appInfo!!.values.getDouble("zoomAfterSearch").toFloat()
                                )
                            )
                        }.show(childFragmentManager, "SelectAddressDialog")
                    }
                }
            }
            // The card takes the text colour as its background, and its text later uses the
            // background colour, so the usual colour pairing is inverted here.
            addressCard.setCardBackgroundColor(main.appInfo.colors.textColor)
            navBar.setBackgroundColor(main.appInfo.colors.primary)
            titleTV.setTextColor(main.appInfo.colors.textOnPrimary)
            closeButton.imageTintList = ColorStateList.valueOf(main.appInfo.colors.textOnPrimary)
            setButton.setBackgroundColor(main.appInfo.colors.primary)
            setButton.setTextColor(main.appInfo.colors.textOnPrimary)
            closeButton.setOnClickListener {
                dismiss()
            }
            titleTV.text = main.appInfo.strings.getWord("setLocationTitle")
            setButton.text = main.appInfo.strings.getWord("set")
            // Reads the camera target as the chosen point. Google mode passes the card's current
            // text as the street, even if a geocode is still pending. Polygon mode requires the
            // point to lie inside a polygon and otherwise shows the goodLocationAlert word instead
            // of opening the details dialog.
            setButton.setOnClickListener {
                if(googleMap == null) return@setOnClickListener
                val lng = googleMap!!.cameraPosition.target.longitude
                val lat = googleMap!!.cameraPosition.target.latitude
                if(useGoogleMapsApi){
                    val address = addressTV.text.toString()
                    // Shown on the activity's fragment manager rather than childFragmentManager,
                    // so it is not a child of this dialog. Its callback closes this dialog and
                    // then passes the saved address to the caller.
                    AddressInfoDialog(lat, lng, address) {
                        dismiss()
                        completion(it)
                    }.show(
                        requireActivity().supportFragmentManager, "AddressInfo"
                    )
                }else {
                    var isInZone = false
                    var address = ""
                    for (polygon in polygonList) {
                        // The first polygon containing the point wins; the false argument means
                        // edges are not treated as geodesic. If polygonItemList is null or the
                        // item has no name_ar, the address sent is empty.
                        if (PolyUtil.containsLocation(lat, lng, polygon.points, false)) {
                            isInZone = true
                            address = main.viewModel.polygonItemList.value?.get(polygon.tag.toString().toInt())?.name_ar ?: ""
                            break
                        }
                    }
                    if (!isInZone) {
                        main.showAlert(appInfo!!.strings.getWord("goodLocationAlert"))
                    } else {
                        AddressInfoDialog(lat, lng, address) {
                            dismiss()
                            completion(it)
                        }.show(
                            requireActivity().supportFragmentManager, "AddressInfo"
                        )
                    }
                }
            }
        }
        return v
    }
    // Refreshes the address card for the camera target and does nothing before the map is ready.
    // Polygon mode is computed synchronously from polygonList, while Google mode hands off to a
    // network lookup.
    private fun updateAddress(baseActivity: MainActivity){
        if(googleMap != null){
            val lng = googleMap!!.cameraPosition.target.longitude
            val lat = googleMap!!.cameraPosition.target.latitude
            if(!useGoogleMapsApi){
                var isInZone = false
                for(polygon in polygonList){
                    if(PolyUtil.containsLocation(lat, lng, polygon.points, false)){
                        isInZone = true
                        addressCard.visibility = View.VISIBLE
                        addressTV.text = baseActivity.viewModel.polygonItemList.value?.get(polygon.tag.toString().toInt())?.name_ar
                        break
                    }
                }
                // Example: a target outside every polygon, or one checked before any polygons are
                // loaded, gives the outOfCoverageAreas word in red. A target inside a zone shows
                // its name in the background colour, which also resets the red left by an earlier
                // miss.
                if(!isInZone) {
                    addressCard.visibility = View.VISIBLE
                    addressTV.text = baseActivity.appInfo.strings.getWord("outOfCoverageAreas")
                    addressTV.setTextColor(Color.RED)
                }else {
                    addressTV.setTextColor(baseActivity.appInfo.colors.background)
                }
            }else {
                updateAddressWithGoogle(lat, lng)
            }
        }
    }
    // Enables the location layer and its button, then jumps to the activity's last location at the
    // start zoom, replacing the city placement made in onMapReady. The cast throws
    // ClassCastException for any BaseActivity that is not a MainActivity.
    fun enableUserLocation(baseActivity: BaseActivity){
        googleMap?.isMyLocationEnabled = true
        googleMap?.uiSettings?.isMyLocationButtonEnabled = true
        val loc = (baseActivity as MainActivity).getLastLocation()
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(loc,appInfo?.values?.getDouble("zoomOnStart")?.toFloat() ?: 13f))
    }
    private val callback = OnMapReadyCallback {
        onMapReady(it)
    }
    // The map fragment is looked up by id in the child manager. If it is not a SupportMapFragment,
    // the map never loads and googleMap stays null.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        mapFragment?.getMapAsync(callback)
    }
    // Applies a full-screen, title-less theme. A fragment recreated from saved state is built
    // through the default constructor with an empty completion, so this closes it at once, calling
    // super to skip the exit animation.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        if (savedInstanceState != null) super.dismiss()
    }
    // Builds a bare dialog with a transparent, full-size window. DialogFragment later sets the
    // view from onCreateView as the content, so the placeholder RelativeLayout only fills the
    // window until then.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = RelativeLayout(activity)
        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Binding layout params to Layout
        layout.layoutParams = layoutParams
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        return dialog
    }

    // True while a geocode request is in flight. Camera-idle updates that arrive meanwhile are
    // dropped rather than queued, so the card can show the address of an earlier position.
    var isLoading = false
    // Reverse-geocodes the point with the Google Geocoding web service through the activity's
    // OkHttp client, showing the loading dialog meanwhile. OkHttp calls back off the main thread,
    // so all UI work is posted with runOnUiThread. On failure only the loading dialog is closed,
    // and the card keeps its old text.
    private fun updateAddressWithGoogle(lat: Double, lng: Double) {
        if (!isLoading) {
            val main = requireActivity() as MainActivity
            main.loadingDialog?.show()
            isLoading = true
            val client = main.client
            val url =
                "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&key=" + main.appInfo.strings.GAK
            val request: Request =
                Request.Builder()
                    .url(url)
                    .build()
            client?.newCall(request)?.enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    isLoading = false
                    main.runOnUiThread {
                        main.loadingDialog?.dismiss()
                    }
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    isLoading = false
                    // A missing body becomes an empty object. Its lack of results makes
                    // getJSONArray throw inside the try below, so the error is logged and the card
                    // is left unchanged.
                    val jsonData = response.body?.string() ?: "{}"
                    val json = JSONObject(jsonData)
                    main.runOnUiThread {
                        var address = ""
                        main.loadingDialog?.dismiss()
                        try {
                            val results: JSONArray = json.getJSONArray("results")
                            Log.w("jsonResponse123", results.toString())
                            // Only the first result is used, and an empty results array leaves the
                            // card untouched.
                            if (results.length() != 0) {
                                val firstResult = results.getJSONObject(0)
                                val formatted = firstResult.getStringValue("formatted_address")
                                // formatted_address is preferred; the address components are
                                // joined only when it is empty.
                                if (formatted != "") {
                                    address = formatted
                                } else {
                                    val addressComponents = firstResult.getJSONArray("address_components")
                                    var name: String
                                    var i: Int
                                    // Each component is classified by its first type only, and
                                    // unlisted types are skipped. Example: street_number 12, route
                                    // King Rd, locality Northtown and postal_code 5000 give "12
                                    // King Rd,Northtown,5000".
                                    if (addressComponents.length() > 0) {
                                        i = 0
                                        do {
                                            val jsonObject = addressComponents.getJSONObject(i)
                                            name = jsonObject.getString("long_name")
                                            val types = jsonObject.getJSONArray("types")
                                            val type = types.getString(0)
                                            if (!TextUtils.isEmpty(name)) {
                                                if (type.equals(
                                                        "street_number", ignoreCase = true
                                                    )
                                                ) {
                                                    address += name + " "
                                                } else if (type.equals("route", ignoreCase = true)) {
                                                    address += name + ","
                                                } else if (type.equals(
                                                        "sublocality", ignoreCase = true
                                                    )
                                                ) {
                                                    address += name + ","
                                                } else if (type.equals(
                                                        "locality", ignoreCase = true
                                                    )
                                                ) {
                                                    address += name + ","
                                                } else if (type.equals(
                                                        "administrative_area_level_2", ignoreCase = true
                                                    )
                                                ) {
                                                    address += name + ","
                                                } else if (type.equals(
                                                        "administrative_area_level_1", ignoreCase = true
                                                    )
                                                ) {
                                                    address += name + ","
                                                } else if (type.equals(
                                                        "country", ignoreCase = true
                                                    )
                                                ) {
                                                    address += name + ","
                                                } else if (type.equals(
                                                        "postal_code", ignoreCase = true
                                                    )
                                                ) {
                                                    address += name
                                                }
                                            }
                                            i++
                                        } while (i < addressComponents.length())
                                    }
                                }
                                // Text goes on the card in the background colour, matching the
                                // in-zone styling of polygon mode.
                                addressTV.setTextColor(main.appInfo.colors.background)
                                addressTV.text = address
                                addressCard.visibility = View.VISIBLE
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

    // Collects a title, landmark, floor and extra details for the chosen point and posts them,
    // with the street, to the backend. Every parameter has a default, which keeps a no-argument
    // constructor for fragment recreation. onCreate then closes any recreated instance, since it
    // would carry zero coordinates and an empty callback.
    class AddressInfoDialog(val lat: Double = 0.0, val lng: Double = 0.0, val street: String = "", val completion: (AddressModel) -> Unit = {}) : DialogFragment() {
        lateinit var card: MaterialCardView
        var v: View? = null
        lateinit var titleTV: TextView
        lateinit var closeButton: ImageView
        lateinit var navBar: RelativeLayout
        lateinit var landmarkTextInputLayout: TextInputLayout
        lateinit var landmarkET: TextInputEditText
        lateinit var flat_noTextInputLayout: TextInputLayout
        lateinit var flat_noET: TextInputEditText
        lateinit var additionalInfoTextInputLayout: TextInputLayout
        lateinit var additionalInfoET: TextInputEditText
        lateinit var titleTextInputLayout: TextInputLayout
        lateinit var titleET: TextInputEditText
        lateinit var saveButton: MaterialButton
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
            // As in the outer dialog, the root is cached: binding, theming, listeners and entry
            // animations happen on the first call only.
            if (v == null) {
                v = inflater.inflate(R.layout.dialog_location_info, container, false)
                v?.let {
                    card = it.findViewById(R.id.card)
                    navBar = it.findViewById(R.id.navBar)
                    closeButton = it.findViewById(R.id.closeButton)
                    titleTV = it.findViewById(R.id.titleTV)
                    landmarkTextInputLayout = it.findViewById(R.id.landmarkTextInputLayout)
                    landmarkET = it.findViewById(R.id.landmarkET)
                    flat_noTextInputLayout = it.findViewById(R.id.flat_noTextInputLayout)
                    flat_noET = it.findViewById(R.id.flat_noET)
                    additionalInfoTextInputLayout = it.findViewById(R.id.additionalInfoTextInputLayout)
                    additionalInfoET = it.findViewById(R.id.additionalInfoET)
                    titleTextInputLayout = it.findViewById(R.id.titleTextInputLayout)
                    titleET = it.findViewById(R.id.titleET)
                    saveButton = it.findViewById(R.id.saveButton)
                }
                val main = requireActivity() as MainActivity
                val appInfo = main.appInfo
                navBar.setBackgroundColor(appInfo.colors.primary)
                closeButton.imageTintList = ColorStateList.valueOf(appInfo.colors.textOnPrimary)
                titleTV.setTextColor(appInfo.colors.textOnPrimary)
                saveButton.setBackgroundColor(appInfo.colors.primary)
                saveButton.setTextColor(appInfo.colors.textOnPrimary)
                titleTextInputLayout.hint = appInfo.strings.getWord("saveAs")
                landmarkTextInputLayout.hint = appInfo.strings.getWord("landmark")
                flat_noTextInputLayout.hint = appInfo.strings.getWord("floor/apartment")
                additionalInfoTextInputLayout.hint = appInfo.strings.getWord("additionalInformation")
                titleTV.text = appInfo.strings.getWord("addressDetails")
                saveButton.text = appInfo.strings.getWord("save")
                saveButton.setOnClickListener {
                    saveAddress()
                }
                closeButton.setOnClickListener {
                    dismiss()
                }
                v!!.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_in))
                card.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popup_from_top))
            }
            return v
        }

        // Routes every close, including the one from the save callback, through the fade-out.
        override fun dismiss() {
            hideWithAnimation {
                super.dismiss()
            }
        }

        // Runs the same fade-out sequence as the outer dialog. Dismissal waits for onAnimationEnd
        // and does nothing when no view has been inflated.
        fun hideWithAnimation(completion: (() -> Unit)){
            if(v!=null){
                val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.alpha_out)
                animation.setAnimationListener(object: Animation.AnimationListener{
                    override fun onAnimationStart(p0: Animation?) {
                        card.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.popup_to_top))
                    }

                    override fun onAnimationEnd(p0: Animation?) {
                        completion()
                    }

                    override fun onAnimationRepeat(p0: Animation?) {

                    }
                })
                v!!.startAnimation(animation)
            }
        }

        // Sends the form with the street as both street and map_address and a fixed address_type.
        // On an error result, the no-internet alert is shown and the dialog stays open. On
        // success, the result is parsed into AddressModel, this dialog closes and completion
        // receives the model.
        private fun saveAddress() {
            val landmark = landmarkET.text.toString()
            // flat_no holds whatever was typed under the floor/apartment hint, and empty fields
            // are sent as empty strings.
            val floor = flat_noET.text.toString()
            val info = additionalInfoET.text.toString()
            val title = titleET.text.toString()

            val body = JSONObject()
            body.put("address_type", "Other")
            body.put("landmark", landmark)
            body.put("flat_no", floor)
            body.put("street", street)
            body.put("latitude", lat)
            body.put("longitude", lng)
            body.put("map_address", street)
            body.put("additional_information", info)
            body.put("title", title)

            val baseActivity = requireActivity() as BaseActivity
            baseActivity.pPostJson("user/address/add", body, false, true) {
                if(it.err != null){
                    baseActivity.showNoInternetAlert()
                    return@pPostJson
                }
                // A null res without an error does nothing. A parse failure is only logged, which
                // leaves the dialog open with its input intact.
                it.res?.let {
                    try {
                        val gson: Gson = GsonBuilder().create()
                        val address = gson.fromJson(it.toString(), AddressModel::class.java)
                        dismiss()
                        completion(address)
                    } catch (e: Exception) {
                        Log.e("error", e.localizedMessage ?: "error")
                    }
                }

            }
        }

        // Full-screen theme. A fragment restored from saved state closes immediately, skipping the
        // exit animation.
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            if (savedInstanceState != null) super.dismiss()
        }
        // Same bare, transparent, full-size dialog as the outer class; its placeholder layout is
        // replaced by the view from onCreateView.
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val layout = RelativeLayout(activity)
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            layout.layoutParams = layoutParams
            val dialog = Dialog(requireActivity())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(layout)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            return dialog
        }
    }
}
