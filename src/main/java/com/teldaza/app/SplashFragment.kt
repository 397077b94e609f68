/*
 * Runs the splash screen's startup chain: it fetches a config from a URL decrypted at runtime,
 * then app info from the server that config names, then checks the minimum version, and finally
 * looks up the profile to choose between the main and onboarding screens. Each network step is an
 * OkHttp call enqueued off the main thread. Its callback moves to the UI thread with runOnUiThread
 * before it touches JSON, preferences or the MainActivity view model. Steps pass control forward
 * through completion lambdas. A failure shows a retry alert whose button restarts the chain from
 * the step that failed.
 */
package com.teldaza.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.scottyab.aescrypt.AESCrypt
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.security.GeneralSecurityException
import org.json.JSONException
import org.json.JSONObject

class SplashFragment : BaseFragment(false) {

    /**
     * Cached root view. onCreateView inflates only while this is null, so a returning fragment
     * reuses the same view, and the status bar is set black only on that first inflation.
     */
    var v: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (v == null) {
            v = inflater.inflate(R.layout.fragment_splash, container, false)

            (baseActivity).window.statusBarColor = Color.BLACK
        }

        return v
    }

    /** Set while a chain runs or waits on its retry alert, so a resume does not start a second. */
    private var chainRunning = false

    /**
     * This runs on resume unless an earlier chain is still running or waiting on its retry alert;
     * after the store page opened by checkUpdate the whole chain runs again. The order matters:
     * getSSS stores the server config that getColors builds its URL from, and getColors stores
     * the app info whose strings and cities getProfile reads.
     */
    override fun onResume() {
        super.onResume()
        if (chainRunning) return
        chainRunning = true

        getSSS {

            getColors {

                getProfile()
            }
        }
    }

    /**
     * On success this saves the heatmap layer and the raw JSON to preferences, publishes the
     * parsed config to viewModel.sm, and only then calls completion, so getColors can read sm.d.
     * Network failures, JSON errors and GeneralSecurityException from getSM all show a retry
     * alert. That alert reruns the fixed getSSS, getColors, getProfile chain rather than the
     * caller's completion.
     */
    fun getSSS(completion: () -> Unit) {

        Log.e("packageName", baseActivity.applicationInfo.packageName)
        // The config URL is stored encrypted, keyed by the package name
        val request = Request.Builder()
            .url(
                AESCrypt.decrypt(
                    baseActivity.applicationInfo.packageName,
                    "4eL62+PNWAkP/Q7LsxX9Bf1RLLjFsO5r9LbkzdpbT8AXHzJZmzFwXa4IpIZIkF/N5iQbheaCtwutCXbmvhC7QogQyjAr9iGa/9046XghivL+wS+iLKZ8xmNbwV/6dqj/"
                ) + "&alt=media"
            )
            .build()

        // When client is null, no request is made and completion is never called, so the chain
        // stops with nothing on screen.
        baseActivity.client?.let {

            val call = it.newCall(request)

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {

                    baseActivity.runOnUiThread {

                        val text = if (baseActivity.isArabic) "لا يوجد اتصال بالشبكة" else "No Internet Connection"
                        val buttonText = if (baseActivity.isArabic) "اعادة المحاولة" else "Try Again"
                        val link = if (baseActivity.isArabic) "" else ""
                        baseActivity.showErrorAlert(text, buttonText, link) {

                            getSSS {
                                getColors {

                                    getProfile()
                                }
                            }
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {

                    // The body is read here, on OkHttp's thread, before the switch to the UI
                    // thread. A missing body becomes "{}", and getJSONObject("map") then throws,
                    // which lands in the JSONException branch below.
                    val data = response.body?.string() ?: "{}"

                    baseActivity.runOnUiThread {

                        try {

                            val res = JSONObject(data)

                            val heatmap_layer =
                                res.getJSONObject("map").getString("heatmap_layer")

                            DefaultUtils.setAsd(baseActivity as Context, heatmap_layer)

                            // The whole response is saved as text before getSM parses it, so it
                            // stays stored even when getSM throws.
                            DefaultUtils.setSM(baseActivity.baseContext, res.toString())

                            try {

                                // getSM can throw GeneralSecurityException. It is caught by its
                                // own handler, separate from the outer JSONException catch, and
                                // shows the same retry alert.
                                val sm = baseActivity.getSM(res)

                                (baseActivity as MainActivity).viewModel.sm.value = sm

                                completion()
                            } catch (e1: GeneralSecurityException) {

                                val text = if (baseActivity.isArabic) "لا يوجد اتصال بالشبكة" else "No Internet Connection"
                                val buttonText = if (baseActivity.isArabic) "اعادة المحاولة" else "Try Again"
                                val link = if (baseActivity.isArabic) "" else ""
                                baseActivity.showErrorAlert(text, buttonText, link) {

                                    getSSS {
                                        getColors {

                                            getProfile()
                                        }
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            Log.e("JSONException", e.localizedMessage ?: "error")

                            // This code already runs on the UI thread, so this nested
                            // runOnUiThread runs the alert at once instead of posting it.
                            baseActivity.runOnUiThread {

                                val text = if (baseActivity.isArabic) "لا يوجد اتصال بالشبكة" else "No Internet Connection"
                                val buttonText = if (baseActivity.isArabic) "اعادة المحاولة" else "Try Again"
                                val link = if (baseActivity.isArabic) "" else ""
                                baseActivity.showErrorAlert(text, buttonText, link) {

                                    getSSS {
                                        getColors {

                                            getProfile()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds its URL from sm.d, so getSSS must have set sm first. On success it saves the raw
     * JSON, publishes the parsed object to viewModel.appInfo and hands min_android_v to
     * checkUpdate. Its retries rerun only getColors and then getProfile, because the config is
     * already loaded.
     */
    fun getColors(completion: () -> Unit) {

        val request = Request.Builder().url((baseActivity as MainActivity).sm.d + "/api/v1/user/appInfo")
            .build()

        baseActivity.client?.let {

            val call = it.newCall(request)

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {

                    baseActivity.runOnUiThread {

                        val text = if (baseActivity.isArabic) "لا يوجد اتصال بالشبكة" else "No Internet Connection"
                        val buttonText = if (baseActivity.isArabic) "اعادة المحاولة" else "Try Again"
                        val link = if (baseActivity.isArabic) "" else ""
                        baseActivity.showErrorAlert(text, buttonText, link) {

                            getColors {

                                getProfile()
                            }
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {

                    val data = response.body?.string() ?: "{}"

                    baseActivity.runOnUiThread {

                        try {

                            val res = JSONObject(data)

                            // The inner catch covers getAppInfo, the save, the view model write
                            // and the min_android_v read. The outer catch only sees failures
                            // parsing the body. Both report the URL with code 0 through
                            // sendErrorReport before they show the retry alert.
                            try {

                                val obj = baseActivity.getAppInfo(res)

                                DefaultUtils.setAppInfo(baseActivity, res.toString())

                                (baseActivity as MainActivity).viewModel.appInfo.value = obj

                                // completion is reached only through here. When checkUpdate shows
                                // its update dialog instead, the chain halts on the splash screen.
                                checkUpdate(res.getIntValue("min_android_v")) {

                                    completion()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()

                                baseActivity.sendErrorReport(
                                    0,
                                    (baseActivity as MainActivity).sm.d + "/api/v1/user/appInfo",
                                    e.localizedMessage ?: "JSONErr"
                                )

                                val text = if (baseActivity.isArabic) "لا يوجد اتصال بالشبكة" else "No Internet Connection"
                                val buttonText = if (baseActivity.isArabic) "اعادة المحاولة" else "Try Again"
                                val link = if (baseActivity.isArabic) "" else ""
                                baseActivity.showErrorAlert(text, buttonText, link) {

                                    getColors {

                                        getProfile()
                                    }
                                }
                            }
                        } catch (e: Exception) {

                            baseActivity.sendErrorReport(
                                0,
                                (baseActivity as MainActivity).sm.d + "/api/v1/user/appInfo",
                                e.localizedMessage ?: "JSONErr"
                            )

                            val text = if (baseActivity.isArabic) "لا يوجد اتصال بالشبكة" else "No Internet Connection"
                            val buttonText = if (baseActivity.isArabic) "اعادة المحاولة" else "Try Again"
                            val link = if (baseActivity.isArabic) "" else ""
                            baseActivity.showErrorAlert(text, buttonText, link) {

                                getColors {

                                    getProfile()
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Reads appInfo.strings, so getColors must have set appInfo first. It seeds the selected
     * address with a placeholder titled by the currentLocation string. With no saved token it goes
     * straight to onboarding. Otherwise it sends the FCM token with the profile request, then
     * either saves the user's fields and opens the main screen, or goes to onboarding on an error
     * reply.
     */
    private fun getProfile() {

        val selectedAddressObj =
            (baseActivity as MainActivity).viewModel.selectedAddress
        val addressObj = AddressModel()
        addressObj.title = appInfo.strings.getWord("currentLocation")
        selectedAddressObj.value = addressObj

        if (DefaultUtils.getToken(baseActivity) != null) {

            // A failed token task offers a retry of getProfile alone. A successful task with a
            // null result does nothing, which leaves the splash screen showing.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->

                if (!task.isSuccessful) {

                    val text = if (isArabic) "لا يوجد اتصال بالشبكة" else "No Internet Connection"
                    val buttonText = if (isArabic) "اعادة المحاولة" else "Try Again"
                    val link = if (isArabic) "" else ""
                    showErrorAlert(text, buttonText, link) {

                        getProfile()
                    }

                    return@OnCompleteListener
                }

                task.result?.let {
                    // When the reply carries neither err nor res, neither branch runs and no
                    // navigation happens.
                    pGetReq("user/profile?version=21&device_token=$it&device_type=ANDROID") {

                        if (it.err != null) {
                            // popUpTo splashFragment with inclusive set to true removes the splash
                            // screen from the back stack, so Back from onboarding does not return
                            // here.
                            findNavController().navigate(
                                R.id.action_splashFragment_to_onboardingFragment,
                                null,
                                NavOptions.Builder()
                                    .setPopUpTo(R.id.splashFragment, true)
                                    .build()
                            )
                        } else if (it.res != null) {
                            // With org.json, getInt, getString and getJSONObject throw
                            // JSONException for a missing field. The first missing field stops the
                            // writes after it and the navigation below.
                            DefaultUtils.setUserId(baseActivity, it.res.getInt("id"))
                            DefaultUtils.setCountryId(
                                baseActivity,
                                it.res.getInt("country_id")
                            )
                            DefaultUtils.setCityId(baseActivity, it.res.getInt("city_id"))
                            DefaultUtils.setCityName(
                                baseActivity,
                                it.res.getJSONObject("city").getString("city_name")
                            )
                            DefaultUtils.setFirstName(
                                baseActivity,
                                it.res.getString("first_name")
                            )
                            DefaultUtils.setLastName(
                                baseActivity,
                                it.res.getString("last_name")
                            )
                            DefaultUtils.setMobile(baseActivity, it.res.getString("mobile"))

                            // Matches city_id against appInfo.cities. With no match,
                            // getDataFromApi is skipped, but navigation to the main screen still
                            // happens.
                            val city =
                                appInfo.cities.firstOrNull { e -> e.id == it.res.getInt("city_id") }
                            city?.let { e -> (baseActivity as MainActivity).getDataFromApi(e.code) }

                            // launchWhenResumed holds the navigation until the lifecycle is at
                            // least RESUMED. A profile reply that arrives while the fragment is
                            // paused navigates only after it resumes.
                            lifecycleScope.launchWhenResumed {

                                findNavController().navigate(
                                    R.id.action_splashFragment_to_mainFragment,
                                    null,
                                    NavOptions.Builder()
                                        .setPopUpTo(R.id.splashFragment, true)
                                        .build()
                                )
                            }
                        }
                    }
                }
            }
            )
        } else {
            // The same inclusive popUpTo as the onboarding path above, used when no token is
            // saved, so the splash screen is not left on the back stack.
            findNavController().navigate(
                R.id.action_splashFragment_to_onboardingFragment,
                null,
                NavOptions.Builder()
                    .setPopUpTo(R.id.splashFragment, true)
                    .build()
            )
        }
    }

    /**
     * Any value above 21 blocks the chain with the update dialog and never calls completion. For
     * example, 22 shows the dialog, while 21 or lower calls completion at once.
     */
    fun checkUpdate(min_android_v: Int, completion: () -> Unit) {

        if (min_android_v > 21) {

            val builder = AlertDialog.Builder(baseActivity as Context)
            builder.setMessage(appInfo.strings.getWord("updateMessage"))

            builder.setPositiveButton(appInfo.strings.getWord("updateButton")) { dialog, which ->
                chainRunning = false
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=${baseActivity.packageName}")
                    )
                )
            }
            // Non-cancelable: Back and outside taps do not dismiss it, so the update button is the
            // only way to leave it.
            builder.setCancelable(false)

            val dialog = builder.create()
            dialog.show()
        } else {

            completion()
        }
    }
}
