/*
 * Keeps the device location, an SM object and an AppInfo object for the app, reading each from
 * MainViewModel first and otherwise from copies stored through DefaultUtils. Location can arrive
 * from continuous updates started by startGetLocationUpdate or from a single fix in
 * getCurrentLocation. Both paths write the result to viewModel.lastLocation and to DefaultUtils.
 * getDataFromApi fetches a city's polygons from the server at sm.nd and publishes a PolygonItem
 * list to viewModel.polygonItemList on the UI thread. When neither the ViewModel nor storage holds
 * a value, getLastLocation, sm and appInfo start a new MainActivity, finish this one and return a
 * placeholder.
 */
package com.teldaza.app

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.activity.viewModels
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : BaseActivity() {
    val viewModel by viewModels<MainViewModel>()
    var sLat: Double? = null
    var sLng:Double? = null
    var dLat: Double? = null
    var dLng: Double? = null
    /**
     * Returns the ViewModel's location, then the stored one. If neither exists, it relaunches
     * MainActivity and returns LatLng(0.0, 0.0), so callers always get a non-null value, even
     * while this activity is finishing.
     */
    fun getLastLocation(): LatLng {
        if (viewModel.lastLocation.value == null) {
           if ( DefaultUtils.getLastLocation(this) != null){
               return DefaultUtils.getLastLocation(this)!!
           }else{
               val intent = Intent(this, MainActivity::class.java)
               startActivity(intent)
               finish()
               return  LatLng(0.0,0.0)
           }
        }
        return viewModel.lastLocation.value!!
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Removes the registered callback, which captures this activity and its ViewModel, so no
        // location results are delivered to it after destroy.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
    }
    /** The one callback for location updates; a new start replaces it, and destroy removes it. */
    private var locationCallback: LocationCallback? = null
    /**
     * Requests repeated updates with a default LocationRequest. Results are delivered on the
     * calling thread's Looper, so this must run on a thread that has one; otherwise
     * Looper.myLooper()!! throws.
     */
    @SuppressLint("MissingPermission")
    fun startGetLocationUpdate(){
        val locationRequest = LocationRequest.create()
        // Removes any earlier callback first, so repeated calls never leave two callbacks writing
        // the location.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        val locationCallback: LocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)

                val latitude = locationResult.lastLocation.latitude
                val longitude = locationResult.lastLocation.longitude

                // Updates both the observers and the stored copy, so getLastLocation can still
                // fall back to storage when the ViewModel has no value.
                viewModel.lastLocation.value = LatLng(latitude, longitude)
                DefaultUtils.setLastLocation(this@MainActivity, LatLng(latitude, longitude))
            }}
        // The local val shadows the field. Assigning it here is what lets onDestroy and the next
        // start remove this callback.
        this.locationCallback = locationCallback

        fusedLocationClient.requestLocationUpdates(
                locationRequest, locationCallback,
                Looper.myLooper()!!
        )

    }
    /**
     * Asks for a single fix at balanced power accuracy. completion(true) is called only after the
     * location has been saved; completion(false) is called for a null location or a failed task.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(completion: (Boolean) -> Unit){
        val source = CancellationTokenSource()
        fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, source.token)
                .addOnSuccessListener { location ->

                    // The task can succeed with no location, e.g. with location turned off.
                    if (location == null) {
                        completion(false)
                        return@addOnSuccessListener
                    }
                    val latitude = location.latitude
                    val longitude = location.longitude

                    viewModel.lastLocation.value = LatLng(latitude, longitude)

                    DefaultUtils.setLastLocation(this@MainActivity, LatLng(latitude, longitude))
                    completion(true)
                }
                .addOnFailureListener {
                    completion(false)
                }

    }


    /**
     * Returns the cached SM, or parses the stored JSON string with getSM and caches the result so
     * later reads skip parsing.
     */
    val sm: SM get() {
        if (viewModel.sm.value != null) {
            return viewModel.sm.value!!
        } else {
            val smString = DefaultUtils.getSM(this)
            // The return inside kotlin.run leaves the getter itself, so when nothing is stored,
            // JSONObject and getSM are skipped and an empty SM() is returned.
            val sm = getSM(JSONObject(smString ?: kotlin.run {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
                return SM()
            }))
            viewModel.sm.value = sm
            return viewModel.sm.value!!
        }
    }

    /**
     * Follows the same cache, storage and relaunch order as sm, with AppInfo(this) as the
     * placeholder.
     */
    val appInfo: AppInfo get() {
        if (viewModel.appInfo.value != null) {
            return viewModel.appInfo.value!!
        } else {
            val appInfoString = DefaultUtils.getAppInfo(this)
            val appInfo = getAppInfo(JSONObject(appInfoString ?: kotlin.run {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
                return AppInfo(this)
            }))
            viewModel.appInfo.value = appInfo
            return viewModel.appInfo.value!!
        }



    }
    /**
     * Sends a GET to sm.nd + "/api/geo/city/" + code. Reading sm here can itself trigger the
     * relaunch path when no SM is stored.
     */
    fun  getDataFromApi(code:String){
        val newList = ArrayList<PolygonItem>()

        val client = OkHttpClient()

        val request: Request = Request.Builder()
                .url(sm.nd + "/api/geo/city/"+ code)
                .build()

        val call = client.newCall(request)


        // below line is use to execute the call.
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {

                // The body is read once. When the body is null, parsing is skipped, but an empty
                // list is still posted below.
                val responseData = response.body?.string()
                responseData?.let {
                    try {
                        // Expects an array of features. Each feature has geometry.coordinates,
                        // whose first element is a list of [lng, lat] pairs; for example, [[[46.7,
                        // 24.6]]] yields LatLng(24.6, 46.7).
                        val jsonArray = JSONArray(responseData)
                        if (jsonArray.length() > 0)
                            for (i in 0..<jsonArray.length()) {
                                val latLngList = ArrayList<LatLng>()
                                // A feature that fails to parse is dropped while the rest are
                                // kept, so the tags (array indexes) can have gaps.
                                try {

                                val jsonObject = jsonArray.getJSONObject(i)
                                val geometryFeature = jsonObject.getJSONObject("geometry")
                                val coordinates = geometryFeature.getJSONArray("coordinates")
                                // Only the first ring, at index 0, is read; any further rings in
                                // coordinates are ignored.
                                val resCoordinates = coordinates.getJSONArray(0)
                                    if (resCoordinates.length() > 0)
                                        for (k in 0..<resCoordinates.length()) {
                                            // A malformed point is skipped without dropping the
                                            // whole feature.
                                            try {
                                                val lat = resCoordinates.getJSONArray(k).getDouble(1)
                                                val lng = resCoordinates.getJSONArray(k).getDouble(0)
                                                latLngList.add(
                                                    LatLng(lat, lng)
                                                )
                                            } catch (e: Exception) {
                                                print(e)
                                            }

                                        }
                                val properties = jsonObject.getJSONObject("properties")
                                    // Missing name keys become empty strings through
                                    // getStringValue instead of failing the feature.
                                    val polygonItem = PolygonItem(
                                            tag = i.toString(),
                                            name = properties.getStringValue("HAY_EN"),
                                            name_ar = properties.getStringValue("HAY_AR"),
                                            rName = properties.getStringValue("NEIGHBORHOOD_EN"),
                                            rName_ar = properties.getStringValue("NEIGHBORHOOD_AR"),
                                            points = latLngList
                                        )


                                    newList.add(polygonItem)
                            }catch (e:Exception){
                                    Log.e("newList2","newList.size.toString()")
                            }}


                    } catch (e: Exception) {
                        Log.e("newList3",e.localizedMessage?:"error")

                    }
                }
                // LiveData.value may only be set on the main thread. The list is posted even when
                // parsing failed or found nothing.
                runOnUiThread {
                    Log.e("done", "done")
                    viewModel.polygonItemList.value = newList
                }
            }

            // Nothing is posted on a network failure, so observers keep the previous polygon list.
            override fun onFailure(call: Call, e: IOException) {
            }
        })


    }
}
