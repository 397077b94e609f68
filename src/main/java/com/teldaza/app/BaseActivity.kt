/*
 * Defines a shared Android activity base that wires up the app-wide HTTP client, a loading dialog,
 * a location client and a locale-wrapped context. It also offers helpers for dialogs and the
 * keyboard. getAppInfo and getSM turn a configuration JSONObject into AppInfo and SM objects;
 * getSM decrypts each string field with AESCrypt. The request helpers (pPostReq, pPostJson, the
 * pGet variants) build their URLs from MainActivity's sm and feed makeHttpRequest, which posts its
 * outcome back to the UI thread as a ReqRes. Many helpers cast this to MainActivity, so they only
 * work when the running activity is a MainActivity.
 */
package com.teldaza.app

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.gson.JsonSyntaxException
import com.scottyab.aescrypt.AESCrypt
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.security.GeneralSecurityException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Open base class whose state is filled in onCreate; subclasses must call super.onCreate before
 * using client, loadingDialog or fusedLocationClient.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Taken from the App instance in onCreate, so every activity built on this class shares one
     * OkHttpClient; the request helpers skip the call silently while it is null.
     */
    var client:OkHttpClient? = null
    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Shown and dismissed by makeHttpRequest and tGetReq when their loading flag asks for it.
     */
    var loadingDialog: LoadingDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Casts the application to App, so the manifest must declare App as the application class
        // or this throws ClassCastException.
        val app = application as App
        client = app.client

        loadingDialog = LoadingDialog(this)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    /**
     * Wraps the base context with a locale chosen from App.isArabic on the application context,
     * "ar" when it is true and "en" otherwise, including when the application is not an App. This
     * runs before onCreate, so resources load in that language from the start.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(
            ContextWrapper(
                newBase?.setAppLocale(
                    if ((newBase?.applicationContext as? App)?.isArabic == true)
                        "ar"
                    else "en"
                )
            )
        )
    }

    /**
     * Does nothing when no view has focus, because the window token of the focused view is needed
     * to close the soft keyboard.
     */
    fun hideKeyboard() {
        currentFocus?.let {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Builds a fresh AppInfo from the sections of json: colors and strings as two-level string
     * maps; languages and cities as lists; historyTabs, orderDeleviryTypes and orderPaymentModes
     * as keyed entries with city id lists; bools, values, constKeys and imagesPrefix. Any
     * exception propagates to the caller unchanged, for example a JSONException from a missing
     * section or a NumberFormatException from a city id. It may also initialize Places as a side
     * effect.
     */
    @Throws(Exception::class)
    fun getAppInfo(json: JSONObject): AppInfo {
        try {
            val colors = json.getJSONObject("colors")
            val appInfo = AppInfo(this@BaseActivity)
            // Cleared before filling so the colors map holds only the groups present in json; the
            // strings map is handled the same way below.
            appInfo.colors.colors.clear()
            // Each top-level key is a group name and its object becomes an inner map, so
            // {"main":{"bg":"#fff"}} yields colors["main"]["bg"] = "#fff".
            for (root in colors.keys()) {
                val inner: HashMap<String, String> = hashMapOf()
                for (key in colors.getJSONObject(root).keys()) {
                    inner[key] = colors.getJSONObject(root).getString(key)
                }
                appInfo.colors.colors[root] = inner
            }

            val strings = json.getJSONObject("strings")
            appInfo.strings.strings.clear()
            for (root in strings.keys()) {
                val inner: HashMap<String, String> = hashMapOf()
                for (key in strings.getJSONObject(root).keys()) {
                    inner[key] = strings.getJSONObject(root).getString(key)
                }
                appInfo.strings.strings[root] = inner
            }

            // Each element must carry "code" and "name"; the list keeps the order of the array.
            val languages = json.getJSONArray("languages")
            val languagesList: ArrayList<AppInfo.Language> = arrayListOf()
            var i = 0; val j = languages.length()
            // The do-while body reads index i before checking the bound, so this guard keeps an
            // empty array from throwing on getJSONObject(0).
            if (j > 0) {
                do {
                    val code = languages.getJSONObject(i).getString("code")
                    val name = languages.getJSONObject(i).getString("name")
                    languagesList.add(AppInfo.Language(code, name))
                    i++
                } while (i < j)
            }
            appInfo.languages = languagesList

            val cities = json.getJSONArray("cities")
            val citiesList: ArrayList<AppInfo.City> = arrayListOf()
            val citiesCount = cities.length()
            if (citiesCount > 0) {
                i = 0
                do {
                    // The id arrives as a string and is parsed, so "12" becomes 12 and a
                    // non-numeric id aborts the whole parse.
                    val id = cities.getJSONObject(i).getString("id").toInt()
                    val name = cities.getJSONObject(i).getString("name")
                    val nameAr = cities.getJSONObject(i).getString("name_ar")
                    val code = cities.getJSONObject(i).getString("code")

                    citiesList.add(AppInfo.City(id, name, nameAr, code))
                    i++
                } while (i < citiesCount)
            }
            appInfo.cities = citiesList

            // Each tab key maps to an object whose fields are all copied into the inner map,
            // including "cities" itself. The order follows the JSON object's key iteration.
            val historyTabs = json.getJSONObject("historyTabs")
            val historyTabsList: ArrayList<AppInfo.HistoryTab> = arrayListOf()
            for (root in historyTabs.keys()) {
                val inner: HashMap<String, String> = hashMapOf()
                for (key in historyTabs.getJSONObject(root).keys()) {
                    inner[key] = historyTabs.getJSONObject(root).getString(key)
                }
                // "cities" must be a comma-separated list of integers, for example "1,3" gives [1,
                // 3]. An empty string splits into [""] and fails in toInt.
                val citiesArr =
                    historyTabs.getJSONObject(root).getString("cities").split(",").map { it.toInt() }
                historyTabsList.add(AppInfo.HistoryTab(root, citiesArr, inner))
            }
            appInfo.historyTabs = historyTabsList

            // Parsed like historyTabs: the key becomes the type's identifier, every field goes
            // into the inner map, and "cities" becomes a list of ints.
            val orderDeleviryTypes = json.getJSONObject("orderDeleviryTypes")
            val orderDeliveryTypesList: ArrayList<AppInfo.OrderDeliveryType> = arrayListOf()
            for (root in orderDeleviryTypes.keys()) {
                val inner: HashMap<String, String> = hashMapOf()
                for (key in orderDeleviryTypes.getJSONObject(root).keys()) {
                    inner[key] = orderDeleviryTypes.getJSONObject(root).getString(key)
                }
                val citiesArr =
                    orderDeleviryTypes.getJSONObject(root).getString("cities").split(",").map { it.toInt() }
                orderDeliveryTypesList.add(
                    AppInfo.OrderDeliveryType(
                        root,
                        citiesArr,
                        inner
                    )
                )
            }
            appInfo.orderDeliveryTypes = orderDeliveryTypesList

            // Same shape and city-list rule as the delivery types above.
            val orderPaymentModes = json.getJSONObject("orderPaymentModes")
            val orderPaymentModesList: ArrayList<AppInfo.OrderPaymentMode> = arrayListOf()
            for (root in orderPaymentModes.keys()) {
                val inner: HashMap<String, String> = hashMapOf()
                for (key in orderPaymentModes.getJSONObject(root).keys()) {
                    inner[key] = orderPaymentModes.getJSONObject(root).getString(key)
                }
                val citiesArr =
                    orderPaymentModes.getJSONObject(root).getString("cities").split(",").map { it.toInt() }
                orderPaymentModesList.add(
                    AppInfo.OrderPaymentMode(
                        root,
                        citiesArr,
                        inner
                    )
                )
            }
            appInfo.orderPaymentModes = orderPaymentModesList

            // Filled before the Places check below because that check reads these flags through
            // appInfo.bools.
            val bools = json.getJSONObject("bools")
            val boolsMap: HashMap<String, Boolean> = hashMapOf()
            for (key in bools.keys()) {
                boolsMap[key] = bools.getBoolean(key)
            }
            appInfo.bools.bools = boolsMap

            // Every entry is read as a Double, so an integer 5 is stored as 5.0.
            val values = json.getJSONObject("values")
            val valuesMap: HashMap<String, Double> = hashMapOf()
            for (key in values.keys()) {
                valuesMap[key] = values.getDouble(key)
            }
            appInfo.values.values = valuesMap

            // Places is initialized with GAK only when either flag is true, so Places calls
            // elsewhere depend on one of these flags being set in json.
            if (appInfo.bools.getBool("useGoogleMapsApi") || appInfo.bools.getBool(
                    "useGoogleInSearch"
                )
            ) {
                Places.initialize(applicationContext, appInfo.strings.GAK)
            }

            val constKeys = json.getJSONObject("constKeys")
            val keysMap: HashMap<String, String> = hashMapOf()
            for (key in constKeys.keys()) {
                keysMap[key] = constKeys.getString(key)
            }
            appInfo.constKeys.constKeys = keysMap

            // getStringValue is an extension on JSONObject, used here in place of getString.
            val imagesPrefix = json.getStringValue("imagesPrefix")
            appInfo.imagesPrefix = imagesPrefix

            return appInfo
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Returns a default SM when DefaultUtils.getAsd yields null; no field is read in that case.
     * Otherwise each string field of the "SM" object is decrypted with the same key and isS is
     * read as a plain boolean. A wrong key or malformed ciphertext throws GeneralSecurityException
     * to the caller.
     */
    @Throws(GeneralSecurityException::class)
    fun getSM(json: JSONObject): SM {
        val key = DefaultUtils.getAsd(this) ?: return SM()
        val sm = json.getJSONObject("SM")
        // AESCrypt.decrypt takes the password first and the encoded ciphertext second; the
        // decrypted results fill the SM constructor in the order tt, ht, d, td, hd, nd, s, os,
        // isS.
        val tt = AESCrypt.decrypt(key, sm.getStringValue("tt"))
        val ht = AESCrypt.decrypt(key, sm.getStringValue("ht"))
        val d = AESCrypt.decrypt(key, sm.getStringValue("d"))
        val td = AESCrypt.decrypt(key, sm.getStringValue("td"))
        val hd = AESCrypt.decrypt(key, sm.getStringValue("hd"))
        val nd = AESCrypt.decrypt(key, sm.getStringValue("nd"))
        val s = AESCrypt.decrypt(key, sm.getStringValue("s"))
        val os = AESCrypt.decrypt(key, sm.getStringValue("os"))
        val isS = sm.getBoolean("isS")
        return SM(tt, ht, d, td, hd, nd, s, os, isS)
    }

    /**
     * Delegates to showAlert with the message, the button title and the completion.
     */
    fun showErrorAlert(message: String, buttonTitle: String? = null, title: String? = null, completion: (() -> Unit)? = null) {
        showAlert(message, buttonTitle, completion)
    }

    /**
     * Shows a CustomAlertDialog under the tag "customAlertDialog"; completion is handed to the
     * dialog.
     */
    fun showAlert(text: String, button: String? = null, completion: (() -> Unit)? = null) {
        val customAlertDialog = CustomAlertDialog(text, button, completion)
        customAlertDialog.show(supportFragmentManager, "customAlertDialog")
    }

    /**
     * Same as the three-argument overload with no button title.
     */
    fun showAlert(text: String, completion: (() -> Unit)? = null) {
        val customAlertDialog = CustomAlertDialog(text, null, completion)
        customAlertDialog.show(supportFragmentManager, "customAlertDialog")
    }

    /**
     * Reads its text from MainActivity's appInfo strings under "noInternetConnection", so it
     * throws ClassCastException on any other activity.
     */
    fun showNoInternetAlert() {
        showAlert((this as MainActivity).appInfo.strings.getWord("noInternetConnection"))
    }

    /**
     * html is passed through to ConfirmAlertDialog with the text; the dialog is shown under the
     * tag "confirmAlertDialog".
     */
    fun showConfirmAlert(text: String, html: Boolean = false, completion: (() -> Unit)? = null) {
        val customAlertDialog = ConfirmAlertDialog(text, html, completion)
        customAlertDialog.show(supportFragmentManager, "confirmAlertDialog")
    }

    /**
     * Reports an error to the server in the background and ignores the outcome. A malformed url
     * throws MalformedURLException in URL(), which the empty catch swallows, so no report is sent.
     */
    fun sendErrorReport(userId: Int, url: String, err: String) {
        try {
            // Parsed only to extract the path, so for a url with a query string only the part
            // between the host and "?" is reported.
            val parsedUrl = URL(url)
            val request = Request.Builder()
                .url((this as MainActivity).sm.d + "/api/v1/user/error/report/send")
                .post(
                    FormBody.Builder()
                        .add("user_id", userId.toString())
                        .add("url", parsedUrl.path)
                        .add("error", err)
                        .add("device_type", "ANDROID")
                        .add("version", "21")
                        .build()
                ).build()
            // Enqueued on the shared client with empty callbacks; the caller is never told whether
            // the report arrived.
            client?.newCall(request)?.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                }
            })
        } catch (_: Exception) {

        }
    }

    /**
     * Outcome passed to request callbacks. In makeHttpRequest, hGetReq and tGetReq at most one
     * field is set: res for an object, resArr for an array, err for a failure, and all three can
     * be null when the exception has no message.
     */
    data class ReqRes(val res: JSONObject?, val resArr: JSONArray?, val err:String?)

    /**
     * Runs the request asynchronously and delivers the result on the UI thread. With
     * onlyCheckStatusCode false, an object body whose "err" is true shows an error alert, and one
     * whose "invalid_token" is true resets the user data and hands off to App.handleInvalidToken.
     * In both cases completion is not invoked. The HTTP status code is otherwise not examined, so
     * a JSON body is delivered as res whatever its status.
     */
    fun makeHttpRequest(url: String, method: String, reqBody: RequestBody?,
                                isArray: Boolean, loading: Boolean, newClient: OkHttpClient?,
                                onlyCheckStatusCode: Boolean = false,
                                completion: (resData: ReqRes) -> Unit) {
        /**
         * Shown before enqueueing; each path below that invokes completion dismisses it first when
         * loading is true.
         */
        if (loading) {
            loadingDialog?.show()
        }

        /**
         * Any method other than "POST" or "DELETE" leaves the builder at its default GET, so "PUT"
         * is sent as a GET.
         */
        var req = Request.Builder().url(url)
        /**
         * When reqBody is null a one-field form body is sent instead, so POST and DELETE always
         * carry a body.
         */
        if (method == "POST") {
            req = req.post(reqBody ?: FormBody.Builder().add("qwe", "qwe").build())
        }
        if (method == "DELETE") {
            req = req.delete(reqBody ?: FormBody.Builder().add("qwe", "qwe").build())
        }
        /**
         * The bearer token is added only when DefaultUtils.getToken returns a value, so
         * unauthenticated calls go out without an Authorization header.
         */
        if (DefaultUtils.getToken(this) != null) {
            req = req.addHeader("Authorization", "Bearer " + DefaultUtils.getToken(this))
        }

        /**
         * A non-null newClient overrides the shared client for this call alone; if both are null
         * nothing is sent and completion never runs.
         */
        var cClient: OkHttpClient? = null
        if (newClient != null) {
            cClient = newClient
        } else {
            cClient = client
        }

        /**
         * OkHttp calls both callbacks on a background thread, which is why every dialog and
         * completion step below goes through runOnUiThread.
         */
        cClient?.newCall(req.build())?.enqueue(object: Callback{

            // getErrorMessage turns the exception into a fixed user-facing text, for example a
            // SocketTimeoutException becomes NetworkError.TIME_OUT.
            override fun onFailure(call: Call, e: IOException) {

                Log.e("error", e.localizedMessage ?: "")

                runOnUiThread {
                    if (loading) {
                        loadingDialog?.dismiss()
                    }
                    val resData = ReqRes(null, null, getErrorMessage(e))
                    completion(resData)
                }

            }

            override fun onResponse(call: Call, response: Response) {

                // A null body becomes "{}", which parses as an empty object but fails as an array,
                // so isArray with no body ends in the JSONException branch.
                val body = response.body?.string() ?: "{}"
                try {
                    // isArray bypasses the err and invalid_token checks below, because they need
                    // an object.
                    if (isArray) {
                        val arr = JSONArray(body)
                        runOnUiThread {
                            if (loading) {
                                loadingDialog?.dismiss()
                            }
                            val resData = ReqRes(null, arr, null)
                            completion(resData)
                        }
                    } else {
                        val obj = JSONObject(body)

                        // Returns the parsed object untouched, skipping the err and invalid_token
                        // handling, for callers that inspect the response themselves.
                        if (onlyCheckStatusCode) {
                            runOnUiThread {
                                if (loading) {
                                    loadingDialog?.dismiss()
                                }
                                val resData = ReqRes(obj, null, null)
                                completion(resData)
                            }
                            return
                        }

                        // obj.getBoolean throws JSONException when "err" is present but not a
                        // boolean, which lands in the catch below and reaches completion as err.
                        if (obj.has("err") && obj.getBoolean("err")) {
                            runOnUiThread {
                                if (loading) {
                                    loadingDialog?.dismiss()
                                }
                                showErrorAlert(obj.getStringValue("message"), "ok", "error")
                            }
                            return
                        }

                        // Checked after "err", so a body with both flags true only shows the error
                        // alert.
                        if (obj.has("invalid_token") && obj.getBoolean("invalid_token")) {
                            runOnUiThread {
                                if (loading) {
                                    loadingDialog?.dismiss()
                                }

                                DefaultUtils.resetUserData(this@BaseActivity)

                                // A 420 status first shows an alert with an empty message and
                                // hands off to handleInvalidToken when it closes; any other status
                                // hands off at once.
                                if (response.code == 420) {
                                    showErrorAlert("", completion = {
                                        (application as App).handleInvalidToken(this@BaseActivity)
                                    })
                                } else {
                                    (application as App).handleInvalidToken(this@BaseActivity)
                                }

                            }
                            return
                        }

                        // Plain success path: the parsed object reaches completion as res.
                        runOnUiThread {
                            if (loading) {
                                loadingDialog?.dismiss()
                            }
                            val resData = ReqRes(obj, null, null)
                            completion(resData)
                        }
                    }
                } catch (e: JSONException) {

                    // Reached for bodies that are not valid JSON of the expected kind, for example
                    // an HTML error page.
                    Log.e("Error", e.localizedMessage ?: "JSONException")

                    runOnUiThread {
                        if (loading) {
                            loadingDialog?.dismiss()
                        }
                        val resData = ReqRes(null, null, e.localizedMessage)
                        completion(resData)
                    }
                }
            }
        })
    }

    /**
     * Sends map as a form body to the "/api/v1/" path under sm.d. Each value becomes its toString,
     * so 5 is sent as "5" and true as "true". The loading dialog is shown by default.
     */
    fun pPostReq(endPoint: String, map: Map<String, Any>, isArray: Boolean = false, loading: Boolean = true, completion: (resData: ReqRes) -> Unit) {
        var rb = FormBody.Builder()
        for ((key, value) in map) {
            rb = rb.add(key, value.toString())
        }
        makeHttpRequest((this as MainActivity).sm.d + "/api/v1/$endPoint", "POST", rb.build(), isArray, loading, null, completion = completion)
    }

    /**
     * Sends json as a UTF-8 JSON body to the same "/api/v1/" base as pPostReq; here the caller
     * must choose isArray and loading explicitly.
     */
    fun pPostJson(endPoint: String, json: JSONObject, isArray: Boolean, loading: Boolean, completion: (resData: ReqRes) -> Unit) {
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val rb = json.toString().toRequestBody(mediaType)
        makeHttpRequest((this as MainActivity).sm.d + "/api/v1/$endPoint", "POST", rb, isArray, loading, null, completion = completion)
    }

    /**
     * GET to sm.d + "/api/v1/" + endPoint; unlike the POST helpers, the loading dialog is off by
     * default.
     */
    fun pGetReq(endPoint: String, isArray: Boolean = false, loading: Boolean = false, completion: (resData: ReqRes) -> Unit) {
        makeHttpRequest((this as MainActivity).sm.d + "/api/v1/$endPoint", "GET", null, isArray, loading, null, completion = completion)
    }

    /**
     * Takes a complete url, passes it through getNextUrl and requests it without a loading dialog
     * on the shared client.
     */
    fun pGetReqFullUrl(url: String, isArray: Boolean = false, completion: (resData: ReqRes) -> Unit) {
        makeHttpRequest(url.getNextUrl(this), "GET", null, isArray, false, null, completion = completion)
    }

    /**
     * Like pGetReq but sends through c; a null c falls back to the shared client inside
     * makeHttpRequest.
     */
    fun pGetReqWithClient(c: OkHttpClient?, endPoint: String, isArray: Boolean = false, loading: Boolean = false, completion: (resData: ReqRes) -> Unit) {
        makeHttpRequest((this as MainActivity).sm.d + "/api/v1/$endPoint", "GET", null, isArray, loading, c, completion = completion)
    }

    /**
     * Like pGetReqFullUrl but sends through c, with the same fallback to the shared client when c
     * is null.
     */
    fun pGetReqFullUrlWithClient(c: OkHttpClient?, url: String, isArray: Boolean = false, completion: (resData: ReqRes) -> Unit) {
        makeHttpRequest(url.getNextUrl(this), "GET", null, isArray, false, c, completion = completion)
    }

    /**
     * GET to sm.hd + "/" + endPoint with no "/api/v1" segment, no Authorization header, no loading
     * dialog and no err or invalid_token handling. The parsed body reaches completion as it is.
     */
    fun hGetReq(endPoint: String, isArray: Boolean = false, completion: (resData: ReqRes) -> Unit) {
        val req = Request.Builder().url((this as MainActivity).sm.hd + "/$endPoint").build()
        client?.newCall(req)?.enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {

                Log.e("error", e.localizedMessage ?: "")

                runOnUiThread {
                    val resData = ReqRes(null, null, getErrorMessage(e))
                    completion(resData)
                }
            }

            override fun onResponse(call: Call, response: Response) {

                val body = response.body?.string() ?: "{}"
                try {
                    if (isArray) {
                        val arr = JSONArray(body)
                        runOnUiThread {
                            val resData = ReqRes(null, arr, null)
                            completion(resData)
                        }
                    } else {
                        val obj = JSONObject(body)
                        runOnUiThread {
                            val resData = ReqRes(obj, null, null)
                            completion(resData)
                        }
                    }
                } catch (e: JSONException) {

                    Log.e("Error", e.localizedMessage ?: "JSONException")

                    runOnUiThread {
                        val resData = ReqRes(null, null, e.localizedMessage)
                        completion(resData)
                    }
                }
            }
        })
    }


    /**
     * GET to sm.td + "/" + endPoint with the same parsing as hGetReq, no Authorization header and
     * an optional loading dialog.
     */
    fun tGetReq(endPoint: String, isArray: Boolean, loading: Boolean = false, completion: (resData: ReqRes) -> Unit) {
        if (loading) {
            loadingDialog?.show()
        }
        val req = Request.Builder().url((this as MainActivity).sm.td + "/$endPoint").build()
        client?.newCall(req)?.enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {

                Log.e("error", e.localizedMessage ?: "")

                runOnUiThread {
                    loadingDialog?.dismiss()
                    val resData = ReqRes(null, null, getErrorMessage(e))
                    completion(resData)
                }
            }

            override fun onResponse(call: Call, response: Response) {

                val body = response.body?.string() ?: "{}"
                try {
                    if (isArray) {
                        val arr = JSONArray(body)
                        // Logs the array pretty-printed with an indent of two spaces before it is
                        // delivered.
                        Log.e("body", arr.toString(2))
                        runOnUiThread {
                            loadingDialog?.dismiss()
                            val resData = ReqRes(null, arr, null)
                            completion(resData)
                        }
                    } else {
                        val obj = JSONObject(body)
                        runOnUiThread {
                            loadingDialog?.dismiss()
                            val resData = ReqRes(obj, null, null)
                            completion(resData)
                        }
                    }
                } catch (e: JSONException) {

                    Log.e("Error", e.localizedMessage ?: "JSONException")

                    runOnUiThread {
                        loadingDialog?.dismiss()
                        val resData = ReqRes(null, null, e.localizedMessage)
                        completion(resData)
                    }
                }
            }
        })
    }

    /**
     * Requests driving directions between origin and dest and reports either an error text or the
     * decoded route points. The points come back as maps with "lat" and "lng" strings. completion
     * always runs on the UI thread with exactly one of its arguments non-null.
     */
    fun drawPolyline(origin: LatLng, dest: LatLng, completion: (err: String?, res: List<List<HashMap<String, String>>>?) -> Unit) {

        // Builds a Directions API URL from raw Double text, so a latitude of 24.7 appears as
        // "origin=24.7,...". It casts activity to MainActivity to read GAK as the key.
        fun getDirectionsUrl(origin: LatLng, destination: LatLng, activity: BaseActivity): String {

            val str_origin = "origin=" + origin.latitude + "," + origin.longitude

            val str_dest = "destination=" + destination.latitude + "," + destination.longitude

            val sensor = "sensor=false"
            val mode = "mode=driving"
            val key = "key=" + (activity as MainActivity).appInfo.strings.GAK

            val parameters = "$str_origin&$str_dest&$sensor&$mode&$key"

            return "https://maps.googleapis.com/maps/api/directions/json?$parameters"
        }

        // Walks routes, then legs, then steps, and decodes each step's "polyline.points" into a
        // flat list of lat/lng maps per route. Any exception is printed and the routes collected
        // so far are returned, so malformed data yields a partial or empty list instead of a
        // throw.
        fun parseDirections(jObject: JSONObject): List<List<HashMap<String, String>>> {

            /**
             * Method to decode polyline points
             */
            fun decodePoly(encoded: String): List<LatLng> {
                // Decodes an encoded polyline: each character minus 63 gives six bits, the low
                // five are data and 0x20 marks that another chunk follows. Coordinates are stored
                // as deltas in units of 1e-5 degrees.
                val poly: MutableList<LatLng> = ArrayList()
                var index = 0
                val len = encoded.length
                var lat = 0
                var lng = 0
                // Each pass reads a latitude delta and then a longitude delta; a string that ends
                // mid-value throws StringIndexOutOfBoundsException, which parseDirections catches.
                while (index < len) {
                    var b: Int
                    var shift = 0
                    var result = 0
                    do {
                        // For example 'A' (code 65) gives b = 2, which has no continuation bit, so
                        // the value ends after this chunk.
                        b = encoded[index++].code - 63
                        // Chunks arrive least significant first, so the second chunk's five bits
                        // land at shift 5, the third at shift 10, and so on.
                        result = result or (b and 0x1f shl shift)
                        shift += 5
                    } while (b >= 0x20)
                    // The low bit carries the sign: result 2 gives +1, while result 1 gives
                    // (0).inv() = -1, i.e. ±0.00001 degrees.
                    val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                    lat += dlat
                    shift = 0
                    result = 0
                    do {
                        b = encoded[index++].code - 63
                        result = result or (b and 0x1f shl shift)
                        shift += 5
                    } while (b >= 0x20)
                    val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                    lng += dlng
                    // lat and lng are running sums, so each point is the previous one plus the
                    // decoded deltas, scaled down by 1E5.
                    val p = LatLng(
                            lat.toDouble() / 1E5,
                            lng.toDouble() / 1E5
                    )
                    poly.add(p)
                }
                return poly
            }

            // The outer list is what completion receives; each added entry is a route's point
            // list.
            val routes: MutableList<List<HashMap<String, String>>> = ArrayList()
            var jRoutes: JSONArray
            var jLegs: JSONArray
            var jSteps: JSONArray
            try {
                jRoutes = jObject.getJSONArray("routes")
                /** Traversing all routes  */
                for (i in 0 until jRoutes.length()) {
                    // Elements are cast to JSONObject directly; a non-object entry throws
                    // ClassCastException and ends parsing through the catch.
                    jLegs = (jRoutes[i] as JSONObject).getJSONArray("legs")
                    val path: MutableList<HashMap<String, String>> = ArrayList()

                    /** Traversing all legs  */
                    for (j in 0 until jLegs.length()) {
                        jSteps = (jLegs[j] as JSONObject).getJSONArray("steps")

                        /** Traversing all steps  */
                        for (k in 0 until jSteps.length()) {
                            // Points from consecutive steps are appended to the same path, so a
                            // route becomes one continuous sequence of points.
                            val polyline = (jSteps[k] as JSONObject).get("polyline") as JSONObject
                            val encodedString = polyline.get("points") as String
                            val list = decodePoly(encodedString)

                            /** Traversing all points  */
                            for (l in list.indices) {
                                val hm = HashMap<String, String>()
                                hm["lat"] = list[l].latitude.toString()
                                hm["lng"] = list[l].longitude.toString()
                                path.add(hm)
                            }
                        }
                        // The route's path list is appended after each leg, so the outer list
                        // holds one reference per leg, all to the same list that keeps collecting
                        // points for the whole route.
                        routes.add(path)
                    }
                }
            } catch (e: Exception) {
                // Swallowed so the caller still gets whatever was parsed before the failure.
                e.printStackTrace()
            }
            return routes
        }

        // The URL is built on the calling thread before the request is enqueued on the shared
        // client.
        val url: String = getDirectionsUrl(origin, dest, this)
        val req = Request.Builder().url(url).build()
        // If client is null nothing is sent and completion never runs.
        client?.newCall(req)?.enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    completion(e.localizedMessage ?: "err", null)
                }
            }

            // The body is read on the OkHttp thread, but parsing and decoding run inside
            // runOnUiThread, so a long route is decoded on the UI thread.
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string() ?: "{}"
                runOnUiThread {
                    try {
                        val obj = JSONObject(body)
                        // An "error_message" field wins over the status, so its text is reported
                        // even when "status" is present.
                        if (obj.has("error_message")) {
                            completion(obj.optString("error_message"), null)
                        } else {
                            // Any status other than "OK", for example "ZERO_RESULTS", is passed
                            // back as the error text with no routes.
                            if (obj.optString("status") == "OK") {
                                completion(null, parseDirections(obj))
                            } else {
                                completion(obj.optString("status"), null)
                            }
                        }
                    } catch (e: JSONException) {
                        completion(e.localizedMessage ?: "err2", null)
                    }
                }
            }
        })
    }

    /**
     * Fixed user-facing texts chosen by getErrorMessage.
     */
    object NetworkError {
        const val SERVER_EXCEPTION = "Something went wrong. Please try later"
        const val TIME_OUT = "Network timeout. Retry again!"
        const val IO_EXCEPTION = "Internal Server. Retry later"
        const val DATA_EXCEPTION = "Internal Error. Retry later"
    }

    /**
     * Order matters: SocketTimeoutException is a subclass of IOException, so it must be tested
     * before the IOException branch to yield TIME_OUT. JsonSyntaxException is not an IOException
     * and gets its own text.
     */
    fun getErrorMessage(e: Throwable): String {
        when (e) {
            is JsonSyntaxException -> return NetworkError.DATA_EXCEPTION
            is SocketTimeoutException -> return NetworkError.TIME_OUT
            is IOException -> return NetworkError.IO_EXCEPTION
            else -> return NetworkError.SERVER_EXCEPTION
        }
    }

    /**
     * Stored through DefaultUtils as "ar" or "en"; the getter reports true only for "ar" and false
     * for any other value or any exception.
     */
    var isArabic: Boolean
        get() { return try {
            DefaultUtils.getLang(this) == "ar"
        } catch (e: Exception) {
            false
        } }
        set(value) { DefaultUtils.setLang(
            this,
            if (value) "ar" else "en"
        ) }
}
