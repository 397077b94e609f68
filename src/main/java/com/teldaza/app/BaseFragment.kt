/*
 * Provides a base fragment that hands network calls, alerts and keyboard hiding to the hosting
 * activity, and adds shared UI helpers: a promo-code prompt, a full-screen list picker, a country
 * list read from a raw JSON resource, and themed radio buttons. App info is read from the host's
 * view model, or restored from stored preferences when that is empty. In onResume it checks that a
 * location provider is on; the location-settings result and the permission result both feed back
 * into requestLocationPermission, which ends in enableUserLocation once both location permissions
 * are held. A login flow stores the session and profile fields, and two helpers animate and rotate
 * map markers.
 */
package com.teldaza.app

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.GsonBuilder
import com.google.maps.android.SphericalUtil
import com.teldaza.app.foodie.LatLngInterpolator

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

// Shared across fragments so only one location-settings dialog is shown at a time
var isLocationDialogShow = false

/**
 * When withResume is false, onResume skips the location-provider check, so screens that do not
 * need location can opt out. The host activity must be a BaseActivity, and most helpers also cast
 * it to MainActivity, which throws ClassCastException under any other host.
 */
open class BaseFragment(val withResume: Boolean = true) : Fragment() {
    /**
     * Set in onCreate, so calling any helper that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var baseActivity: BaseActivity
    var isArabic: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseActivity = activity as BaseActivity
        // Copied once at creation; it is not updated if the activity's flag changes later.
        isArabic = baseActivity.isArabic
    }

    /**
     * This and the following request and alert helpers only forward their arguments unchanged to
     * the same-named methods on baseActivity, so results and threading follow that class.
     */
    fun pGetReq(endPoint: String, isArray: Boolean = false, loading: Boolean = false, completion: (BaseActivity.ReqRes) -> Unit) {
        baseActivity.pGetReq(endPoint, isArray, loading, completion)
    }

    fun pGetReqFullUrl(url: String, isArray: Boolean = false, completion: (BaseActivity.ReqRes) -> Unit) {
        baseActivity.pGetReqFullUrl(url, isArray, completion)
    }

    fun pGetReqWithClient(c: OkHttpClient, endPoint: String, isArray: Boolean = false, loading: Boolean = false, completion: (BaseActivity.ReqRes) -> Unit) {
        baseActivity.pGetReqWithClient(c, endPoint, isArray, loading, completion)
    }

    fun pGetReqFullUrlWithClient(c: OkHttpClient, url: String, isArray: Boolean = false, completion: (BaseActivity.ReqRes) -> Unit) {
        baseActivity.pGetReqFullUrlWithClient(c, url, isArray, completion)
    }

    fun hGetReq(endPoint: String, isArray: Boolean = false, completion: (BaseActivity.ReqRes) -> Unit) {
        baseActivity.hGetReq(endPoint, isArray, completion)
    }

    fun tGetReq(endPoint: String, isArray: Boolean = false, loading: Boolean = false, completion: (BaseActivity.ReqRes) -> Unit) {
        baseActivity.tGetReq(endPoint, isArray, loading, completion)
    }
    fun showErrorAlert(message:String ,buttonTitle: String? = null, title: String? = null, completion: (() -> Unit)? = null) {
        baseActivity.showErrorAlert(message, buttonTitle, title, completion)
    }

    fun pPostReq(endPoint: String, map: Map<String, Any>, isArray: Boolean = false, loading: Boolean = true, completion: (BaseActivity.ReqRes) -> Unit) {
        baseActivity.pPostReq(endPoint, map, isArray, loading, completion)
    }

    fun pPostJson(endPoint: String, json: JSONObject, isArray: Boolean = false, loading: Boolean = true, completion: (BaseActivity.ReqRes) -> Unit) {
        baseActivity.pPostJson(endPoint, json, isArray, loading, completion)
    }

    fun showNoInternetAlert() {
        baseActivity.showNoInternetAlert()
    }

    fun showAlert(text: String, completion: (() -> Unit)? = null) {
        baseActivity.showAlert(text, completion)
    }

    fun showConfirmAlert(text: String, html: Boolean = false, completion: (() -> Unit)? = null) {
        baseActivity.showConfirmAlert(text, html, completion)
    }

    fun hideKeyboard() {
        baseActivity.hideKeyboard()
    }
    /**
     * The completion receives the raw field text, which may be empty, and it runs only on the
     * positive button; cancel just dismisses. The container padding is given in raw pixels, not
     * dp.
     */
    fun showPromoCodeCheckDialog(completion: (String) -> Unit) {
        val alertDialogBuilder = AlertDialog.Builder(baseActivity)
        val promoCodeField = EditText(baseActivity)
        promoCodeField.hint = appInfo.strings.getWord("promoCodeAlertHint")
        promoCodeField.maxLines=1
        promoCodeField.backgroundTintList= ColorStateList.valueOf(baseActivity.getColor(R.color.textColor))
        val container = FrameLayout(baseActivity)
        container.setPadding(45,15,45,0)
        alertDialogBuilder.setTitle(appInfo.strings.getWord("promoCode"))
        container.addView(promoCodeField)
        alertDialogBuilder.setView(container)
        alertDialogBuilder.setPositiveButton(appInfo.strings.getWord("check")) { _, _ ->
            completion(promoCodeField.text.toString())
        }
        alertDialogBuilder.setNegativeButton(appInfo.strings.getWord("cancel")) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        val dialog = alertDialogBuilder.create()

        // The dialog buttons only exist after the dialog is shown, so their text color is set in
        // the show listener and not on the builder.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(baseActivity.getColor(R.color.textColor))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(baseActivity.getColor(R.color.textColor))
        }

        dialog.show()
    }

    /**
     * Gson fills these fields from JSON keys with the same names, so the raw resource must use
     * name, code, dialCode, name_ar and emoji as keys.
     */
    data class Country(val name:String,val code:String,val dialCode:String,val name_ar:String,val emoji:String)

    /**
     * Reads the whole raw resource as text, parses it as a JSON array and maps each element in
     * order; an empty array gives an empty list, and malformed JSON throws JSONException.
     */
    fun loadCounties():MutableList<Country>{
        val list= mutableListOf<Country>()
        val json = resources.openRawResource(R.raw.counties_code).bufferedReader().use { it.readText() }
        val countriesArray= JSONArray(json)
        for (i in 0 until countriesArray.length()){
            val countryJson=countriesArray.getJSONObject(i)
            // Each object is turned back into a string so Gson can map it onto Country by field
            // name.
            val js = countryJson.toString()
            list.add(GsonBuilder().create().fromJson(js,Country::class.java))
        }
        return list
    }

    /**
     * The completion receives the index into list of the tapped row. The tag includes the title,
     * so pickers with different titles get different tags.
     */
    fun showSelectDialog(title:String,list: List<String>,completion: (Int) -> Unit){
        val selection=SelectDialog(title,list,completion)
        selection.show(childFragmentManager,"SelectDialog$title")
    }
    /**
     * Default values let the system rebuild this dialog with no arguments, but such a rebuilt copy
     * has an empty list and a no-op completion.
     */
    class SelectDialog(val title:String = "",val list: List<String> = listOf(),val completion: (Int) -> Unit = {}) : DialogFragment() {
        var v:View? = null
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            // A copy restored from saved state has lost its list and callback, so it is dismissed
            // at once rather than shown empty.
            if (savedInstanceState != null) dismiss()

        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // The inflated view is cached in v, so later calls return the same view and the
            // adapter is set up only once.
            if (v == null){
                v= inflater.inflate(R.layout.dialog_selecty, container, false)
                val titleTV=v!!.findViewById<TextView>(R.id.titleTV)
                val closeButton=v!!.findViewById<ImageView>(R.id.closeButton)
                val recyclerView=v!!.findViewById<RecyclerView>(R.id.recyclerView)
                closeButton.setOnClickListener { dismiss() }
                // Close button and title use the host's theme colors, which needs the activity to
                // be a MainActivity.
                closeButton.imageTintList=ColorStateList.valueOf((requireActivity() as MainActivity).appInfo.colors.textOnPrimary)
                titleTV.text=title
                titleTV.setTextColor((requireActivity() as MainActivity).appInfo.colors.textOnPrimary)
                titleTV.setBackgroundColor((requireActivity() as MainActivity).appInfo.colors.primary)
                recyclerView.layoutManager=LinearLayoutManager(context)
                // Tapping a row passes its position to the completion; the dialog itself is not
                // dismissed here.
                recyclerView.adapter=Adapter(list){
                    completion(it)
                }
            }
            return v
        }

        // Builds a bare dialog with no title and a transparent window stretched to full screen, so
        // the fragment's own view fills the screen.
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val layout = RelativeLayout(activity)
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
            layout.layoutParams = layoutParams
            val dialog = Dialog(requireActivity())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(layout)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            return dialog
        }

        // Plain list adapter: each row shows one string, and a tap reports the position bound to
        // that row.
        class Adapter( val list: List<String>,val completion: (Int) -> Unit) : RecyclerView.Adapter<Adapter.VH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                return VH(LayoutInflater.from(parent.context).inflate(R.layout.cell_reason,parent,false))
            }

            override fun onBindViewHolder(holder: VH, position: Int) {
                holder.tv.text=list[position]
                holder.tv.setOnClickListener {
                    // Uses the position captured at bind time, which matches the index in list
                    // because the list is never changed after creation.
                    completion(position)
                }
            }

            override fun getItemCount()=list.size

            class VH(itemView:View):RecyclerView.ViewHolder(itemView){
                var tv: TextView = itemView.findViewById(R.id.tv)
            }
        }

    }

    /**
     * Getter order: use the view model's value when present; otherwise restore it from preferences
     * and store it in the view model; if nothing is stored, restart MainActivity, finish this
     * activity and return a fresh AppInfo so callers still get a non-null value.
     */
    var appInfo: AppInfo
        get() {
            // If the app info is already loaded, return it
            if ((baseActivity as MainActivity).viewModel.appInfo.value != null) {
                return (baseActivity as MainActivity).appInfo
            }

            // If not, try to load it from the stored preference
            val storedInfo = DefaultUtils.getAppInfo(baseActivity)
            if (storedInfo == null) {
                // Redirect to MainActivity if no app info is found
                baseActivity.startActivity(Intent(baseActivity, MainActivity::class.java))
                baseActivity.finish()
                // This placeholder is only a return value; it is not written into the view model.
                return AppInfo(baseActivity)
            }

            // Deserialize the stored app info and update ViewModel
            (baseActivity as MainActivity).viewModel.appInfo.value = baseActivity.getAppInfo(JSONObject(storedInfo))

            return (baseActivity as MainActivity).appInfo
        }
        set(value) {
            (baseActivity as MainActivity).viewModel.appInfo.value = value
        }

    /**
     * Registered as a property initializer so registration happens before the fragment is created,
     * as the result API requires. On return from the settings screen, the permission flow runs
     * again whatever the result code.
     */
    var resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        requestLocationPermission()
    }

    /**
     * The map goes from permission name to whether it was granted. When granted, location is
     * enabled; otherwise the permission flow starts again, which may show the rationale alert or
     * the settings prompt.
     */
    val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()
    ) { isGranted ->
        var allPermissionsGranted = true
        for ((_, value) in isGranted) {
            allPermissionsGranted = value
        }

        if (allPermissionsGranted) {
            enableUserLocation()
        } else
            requestLocationPermission()
    }

    /**
     * Hook for subclasses, called once both location permissions are held; the base version does
     * nothing.
     */
    open fun enableUserLocation() {

    }
    override fun onResume(){
        super.onResume()
        if (!withResume)return
        val locationManager = baseActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false

        // isProviderEnabled can throw, so each provider check stands alone, and a failed check
        // counts as disabled.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }

        // The prompt appears only when both GPS and network providers are off, and the shared flag
        // stops a second fragment stacking another prompt.
        if (!gpsEnabled && !networkEnabled) {
            if (!isLocationDialogShow) {
                isLocationDialogShow = true
                val messageAr = "\u0627\u0644\u0631\u062c\u0627\u0621 \u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u0645\u0648\u0642\u0639"
                val positiveButtonTextAr = "\u0627\u0644\u0627\u0639\u062f\u0627\u062f\u0627\u062a"
                val messageEn = "Please Allow Location "
                val positiveButtonTextEn = "Settings"
                val viewModel = (baseActivity as MainActivity).viewModel
                // Reads the view model directly instead of the appInfo property, so a missing app
                // info falls back to built-in strings rather than restarting MainActivity.
                val appInfo = viewModel.appInfo.value
                val message: String
                val positiveButtonText: String
                if (appInfo != null){
                    message = appInfo.strings.getWord("locationAccess")
                    positiveButtonText = appInfo.strings.getWord("settings")
                }else {
                    // Built-in text is chosen by the isArabic flag copied in onCreate.
                    message = if (isArabic) messageAr else messageEn
                    positiveButtonText = if (isArabic) positiveButtonTextAr else positiveButtonTextEn
                }
                androidx.appcompat.app.AlertDialog.Builder(baseActivity)
                    .setMessage(message)
                    .setPositiveButton(positiveButtonText) { dialog, _ ->
                        // Show location settings when the user acknowledges the alert dialog
                        resultLauncher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        // The dialog cannot be cancelled, so this button is the only way out, and
                        // the only place the shared flag is cleared.
                        dialog?.dismiss()
                        isLocationDialogShow = false
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Three outcomes: both fine and coarse permissions held leads straight to enableUserLocation;
     * if the system says a rationale should be shown for fine location, an alert explains and then
     * asks for both permissions; otherwise the alert opens this app's details page in system
     * settings so the user can grant them there.
     */
    fun requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                baseActivity, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                baseActivity, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            enableUserLocation()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                baseActivity, Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            showAlert(appInfo.strings.getWord("locationPlease")) {
                // The result arrives in requestPermissionLauncher, which either enables location
                // or starts this flow again.
                requestPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            }

        } else {
            showAlert(
                appInfo.strings.getWord("locationPlease")
            ) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", baseActivity.packageName, null)
                intent.data = uri
                // Starts the settings page as a new task; returning from it does not call back
                // into this flow, though onResume runs again.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
    }



    /**
     * Themes the shared nav bar when the layout has one. Any missing view makes the non-null
     * lookup throw, the catch swallows it and the remaining steps are skipped, including the
     * status bar color, which is set last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            view.findViewById<View>(R.id.navBar).setBackgroundColor(appInfo.colors.primary)
            view.findViewById<TextView>(R.id.titleTV).setTextColor(appInfo.colors.textOnPrimary)
            val cityButtonTV: TextView = view.findViewById(R.id.cityButtonTV)
            val backIV: ImageView = view.findViewById(R.id.backIV)
            cityButtonTV.setTextColor(appInfo.colors.textOnPrimary)
            backIV.imageTintList =
                ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            view.findViewById<ImageView>(R.id.cityButtonIV).imageTintList =
                ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            view.findViewById<ImageView>(R.id.addIV).imageTintList =
                ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            (baseActivity).window.statusBarColor = appInfo.colors.primary
        } catch (e: java.lang.Exception) {

        }
    }

    /**
     * Builds a pill-shaped choice button: when checked it is filled with the primary color with
     * background-colored text, and when unchecked it shows the background color with a primary
     * border and primary text. Sizes go through dpToPx, so an 8 dp corner is about 24 px on a 3x
     * screen.
     */
    fun createRadioButton(text: String, id: String): RadioButton {
        val rb = RadioButton(baseActivity)
        rb.text = text
        val checkedDrawable = GradientDrawable()
        checkedDrawable.setColor(appInfo.colors.primary)
        checkedDrawable.setStroke(1, appInfo.colors.primary)
        checkedDrawable.cornerRadius = baseActivity.dpToPx(8).toFloat()

        val uncheckedDrawable = GradientDrawable()
        uncheckedDrawable.setColor(ContextCompat.getColor(baseActivity, R.color.background))
        uncheckedDrawable.setStroke(1, appInfo.colors.primary)
        uncheckedDrawable.cornerRadius = baseActivity.dpToPx(8).toFloat()
        val stateList = StateListDrawable()
        // The unchecked state is added first; a StateListDrawable uses the first entry that
        // matches the current state, and each entry here matches only one of the two states.
        stateList.addState(intArrayOf(-android.R.attr.state_checked), uncheckedDrawable)
        stateList.addState(intArrayOf(android.R.attr.state_checked), checkedDrawable)
        rb.background = stateList
        rb.setButtonDrawable(android.R.color.transparent) // Remove default radio button circle
        rb.setPadding(
            baseActivity.dpToPx(16),
            baseActivity.dpToPx(8),
            baseActivity.dpToPx(16),
            baseActivity.dpToPx(8)
        )
        rb.gravity = Gravity.CENTER
        val lp = ViewGroup.MarginLayoutParams(
            ViewGroup.MarginLayoutParams.WRAP_CONTENT,
            ViewGroup.MarginLayoutParams.WRAP_CONTENT
        )
        lp.setMargins(
            baseActivity.dpToPx(8),
            baseActivity.dpToPx(16),
            baseActivity.dpToPx(8),
            baseActivity.dpToPx(16)
        )
        rb.setTextColor(appInfo.colors.background)
        rb.layoutParams = lp
        // The first state that matches wins, so checked text gets the background color and
        // unchecked text gets the primary color.
        rb.setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf(-android.R.attr.state_checked)
                ), intArrayOf(
                    appInfo.colors.background,
                    appInfo.colors.primary
                )
            )
        )
        rb.isChecked = false
        rb.textSize = 18F
        rb.setTypeface(rb.typeface, Typeface.BOLD)
        // The caller's id rides on the view's tag so it can be read back from whichever button is
        // checked.
        rb.tag = id
        return rb
    }

    /**
     * Order of work: fetch the push token, post the login, store the access token and the user's
     * country and city, then fetch the profile, store its fields and pass the profile's city_id to
     * the completion. The completion never runs if the token task fails or gives no token, if
     * login returns an error, or if the profile has no result.
     */
    fun login(mobile:String, password:String, countryCode:String,completion: (Int) -> Unit) {
        val params = HashMap<String, String>()
        params["salt_key"] = "MQ=="
        params["device_type"] = "ANDROID"
        params["password"] = password
        params["mobile"] = mobile
        params["country_code"] = countryCode
        // The login request is sent only inside the token callback, because the device token is a
        // required parameter.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful)
                return@addOnCompleteListener
            val deviceToken = task.result
            if (deviceToken != null) {
                params["device_token"] = deviceToken
                pPostReq("user/login", params,isArray = false, completion = { it ->
                    if (it.err!=null){
                        // An error shows a localized alert and ends the flow before anything is
                        // stored.
                        showErrorAlert(appInfo.strings.getWord("loginError"))
                        return@pPostReq
                    }
                    if (it.res!=null){
                        val res = it.res!!
                        // getString and getInt throw JSONException when a key is missing, which
                        // would stop the flow partway through.
                        val accessToken = res.getString("access_token")
                        DefaultUtils.setToken(baseActivity, accessToken)
                        DefaultUtils.setCountryId(
                            baseActivity,
                            res.getJSONObject("user").getInt("country_id")
                        )
                        DefaultUtils.setCityId(
                            baseActivity,
                            res.getJSONObject("user").getInt("city_id")
                        )
                        // Country and city ids are stored twice: first from the login reply, then
                        // again from the profile, so the profile's values win.
                        pGetReq(
                            "user/profile?version=21",
                            isArray = false,
                            loading = false
                        ) { profileJson ->
                            profileJson.res?.let { it ->
                                DefaultUtils.setUserId(baseActivity, it.getInt("id"))
                                DefaultUtils.setCountryId(baseActivity, it.getInt("country_id"))
                                DefaultUtils.setCityId(baseActivity, it.getInt("city_id"))
                                DefaultUtils.setCityName(
                                    baseActivity,
                                    it.getJSONObject("city").getString("city_name")
                                )
                                DefaultUtils.setFirstName(baseActivity, it.getString("first_name"))
                                DefaultUtils.setLastName(baseActivity, it.getString("last_name"))
                                DefaultUtils.setMobile(baseActivity, it.getString("mobile"))
                                completion(it.getInt("city_id"))
                            }
                        }
                    }
                })
            }
        }

    }


    /**
     * Scales to a fixed 200 by 200 pixels whatever the source size, so non-square images get
     * stretched; filtering is off, which gives hard edges instead of smoothed ones.
     */
    fun generateSmallIcon(context: Context, iconResId: Int): Bitmap {
        val originalBitmap = BitmapFactory.decodeResource(context.resources, iconResId)
        val iconSize = 200
        return Bitmap.createScaledBitmap(originalBitmap, iconSize, iconSize, false)
    }

    /**
     * Moves the marker from its current position to finalPosition over durationInMs, stepping
     * about every 16 ms on the main thread. Progress t is elapsed time over duration and is eased
     * before interpolating; for example, with a 1000 ms duration at 250 ms, t is 0.25 and the
     * eased value is about 0.146, so the marker has covered about 15% of the way.
     */
    fun animateMarkerToGB(marker: Marker, finalPosition: LatLng, latLngInterpolator: LatLngInterpolator,durationInMs:Float) {
        val startPosition = marker.position
        val handler = Handler(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        val interpolator: Interpolator = AccelerateDecelerateInterpolator()
        handler.post(object : Runnable {
            // These fields live in the runnable, so each repost reuses the same object and its
            // captured start time.
            var elapsed: Long = 0
            var t = 0f
            var v = 0f
            override fun run() {
                elapsed = SystemClock.uptimeMillis() - start
                t = elapsed.toFloat() / durationInMs
                v = interpolator.getInterpolation(t)
                marker.position = latLngInterpolator.interpolate(v, startPosition, finalPosition)
                // Rescheduling stops on the first frame where t reaches 1.
                if (t < 1) {
                    handler.postDelayed(this, 16)
                }
            }
        })
    }
    /**
     * Only the rotation changes; the position stays as it is. computeHeading gives degrees
     * clockwise from north, so a new point due east of the marker gives 90 and a point due west
     * gives -90.
     */
    fun rotateMarker(marker: Marker, newPosition: LatLng) {
        val startPosition = marker.position
        val bearing = SphericalUtil.computeHeading(startPosition, newPosition).toFloat()
        marker.rotation = bearing
    }

}
