/*
 * Shows the app's home screen: a pager of ads with a dot indicator, a list of service tiles, a
 * city picker and an optional "explore" post card, all filled from the server. The root view is
 * inflated and wired once and then reused. Each onResume calls getData, which refills adsList and
 * servicesList in place; the two nested adapters read those same lists. Tapping a tile picks a
 * destination from the menu's admin_service or id, sometimes after a server check for an active
 * order or ride. Like, share and delete actions on the explore card call the server with OkHttp,
 * then redraw the card or reload the whole page.
 */
package com.teldaza.app

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView
import com.google.gson.GsonBuilder
import com.teldaza.app.custom.CustomOrderRes
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Navigation from this fragment goes through the fragment two levels up, so every navigate call is
 * skipped when either parent is null.
 */
class HomeFragment : BaseFragment() {
    private lateinit var cityButton: LinearLayout
    private lateinit var servicesRecyclerView: RecyclerView


    lateinit var nestedScrollView: NestedScrollView
    lateinit var animationView: LottieAnimationView
    lateinit var viewPager: ViewPager2
    lateinit var adsAdapter: AdsAdapter
    lateinit var servicesAdapter: ServicesAdapter
    lateinit var wormDotsIndicator: WormDotsIndicator
    /**
     * AdsAdapter holds this same list object, so getData must clear and refill it rather than
     * assign a new list; a new list would leave the adapter showing the old items.
     */
    var adsList: MutableList<Ad> = mutableListOf()
    /**
     * Shared by reference with ServicesAdapter in the same way as adsList, and refilled in place
     * by getData.
     */
    var servicesList: MutableList<Menu> = mutableListOf()
    lateinit var cityButtonTV: TextView
    /**
     * Cached root view; onCreateView builds, binds and wires everything only while this is null,
     * and later calls return the same view with its adapters and listeners already set.
     */
    private var v: View? = null
    /**
     * Stays null until a city fetch finds at least one city in the stored country; after that
     * showCityDialog reuses it without a new request.
     */
    var cityList: List<SelectCityDialog.City>? = null
    lateinit var exploreView: View
    lateinit var titleTV: TextView
    lateinit var buttonsView: LinearLayout
    lateinit var addressesButton: MaterialCardView
    lateinit var pointsButton: MaterialCardView
    lateinit var addresses_iv: ImageView
    lateinit var addresses_tv: TextView
    lateinit var points_iv: ImageView
    lateinit var points_tv: TextView

    /**
     * Every return to this screen resets the activity's four coordinate fields to null and then
     * reloads the home page.
     */
    override fun onResume() {
        super.onResume()
        (baseActivity as MainActivity).dLat = null
        (baseActivity as MainActivity).dLng = null
        (baseActivity as MainActivity).sLat = null
        (baseActivity as MainActivity).sLng = null
        // onCreateView has already run by this point, so the lateinit views that getData touches
        // are bound.
        getData()
    }


    /**
     * Runs completion only when the activity reports true; on false nothing happens, so the
     * caller's request is never sent.
     */
    private fun getLocation(completion:(()->Unit)) {
        (baseActivity as MainActivity).getCurrentLocation {
            if (it) completion.invoke()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Guard that makes the binding and listener setup below run once per fragment instance,
        // even if the view is requested again.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_home, container, false)
            // The value is read here only to be printed.
            val sm = (baseActivity as MainActivity).viewModel.sm.value
            println(sm)
            v?.apply {
                nestedScrollView = findViewById(R.id.nestedScrollView)
                animationView = findViewById(R.id.animationView)
                viewPager = findViewById(R.id.viewPager)
                wormDotsIndicator = findViewById(R.id.worm_dots_indicator)
                servicesRecyclerView = findViewById(R.id.servicesRecyclerView)
                cityButton = findViewById(R.id.cityButton)
                cityButtonTV = findViewById(R.id.cityButtonTV)
                titleTV = findViewById(R.id.titleTV)
                exploreView = findViewById(R.id.exploreView)
                buttonsView = findViewById(R.id.buttonsView)
                addressesButton = findViewById(R.id.addressesButton)
                addresses_iv = findViewById(R.id.addresses_iv)
                addresses_tv = findViewById(R.id.addresses_tv)
                pointsButton = findViewById(R.id.pointsButton)
                points_iv = findViewById(R.id.points_iv)
                points_tv = findViewById(R.id.points_tv)

            }
            // The explore card and title start hidden; getData decides later whether the explore
            // card appears.
            exploreView.visibility = View.GONE
            titleTV.visibility = View.GONE

            cityButton.visibility = View.VISIBLE

            // The adapter is built over adsList by reference, so later in-place updates plus
            // notifyDataSetChanged are enough to refresh the pager.
            adsAdapter = AdsAdapter(adsList)
            viewPager.adapter = adsAdapter
            // navigation runs through the host fragment two levels up
            servicesAdapter = ServicesAdapter(servicesList, isArabic) { menu ->
                fun storeCheck(res: BaseActivity.ReqRes) {
                    // A null res.res does nothing. A non-empty "data" array opens the order screen
                    // with the first entry's id, and an empty array opens the store listing with
                    // menu_type_id and the title in the current language. A JSONException while
                    // reading the id is swallowed, so no navigation happens.
                    if (res.res != null) {
                        val array = res.res.getJSONArray("data")
                        if (array.length() > 0) {
                            try {
                                val order = array.getJSONObject(0).getInt("id")
                                this.parentFragment?.parentFragment?.let {
                                    it.findNavController().customNavigate(
                                        this,
                                        R.id.action_mainFragment_to_orderFragment,
                                        bundleOf("order_id" to order)
                                    )
                                }

                            } catch (ex: JSONException) {

                            }
                        } else {
                            this.parentFragment?.parentFragment?.let {
                                it.findNavController().customNavigate(
                                    this,
                                    R.id.action_mainFragment_to_foodieMainFragment2,
                                    bundleOf(
                                        "storeType" to menu.menu_type_id,
                                        "title" to if (isArabic) menu.title_ar else menu.title
                                    )
                                )
                            }
                        }
                    }
                }
                // Matches admin_service without regard to case, so "order" and "ORDER" both take
                // this path; this branch is checked before any id branch.
                if (menu.admin_service.equals("order", true)) {

                    // With no stored last location, the store check waits for getLocation and is
                    // never sent if the location lookup reports false.
                    if (DefaultUtils.getLastLocation(baseActivity) == null) {
                        getLocation {
                            pGetReq("user/store/check/request", false, true, ::storeCheck)
                        }
                    } else {
                        pGetReq("user/store/check/request", false, true, ::storeCheck)
                    }

                } else if (menu.id == 61L) {

                    // A tile with id 61 opens its destination directly, with no request and no
                    // arguments.
                    this.parentFragment?.parentFragment?.let {
                        it.findNavController().customNavigate(
                            this,
                            R.id.action_mainFragment_to_hotelsCityFragment)
                    }

                } else if (menu.admin_service.equals("transport", true)) {
                    // On error only the no-internet alert shows. If a ride comes back, the first
                    // ride's id opens the taxi order screen; otherwise address selection opens
                    // with menu_type_id passed as a string.
                    pGetReq("user/transport/getActiveRides", true, true) { res ->
                        if (res.err != null) {
                            showNoInternetAlert()
                        } else {
                            if (res.resArr != null && res.resArr.length() > 0) {
                                this.parentFragment?.parentFragment?.let {
                                    val id = res.resArr.getJSONObject(0).getInt("id")
                                    it.findNavController().customNavigate(
                                        this, R.id.action_mainFragment_to_taxiOrderFragment,
                                        bundleOf("reqID" to id)
                                    )
                                }

                            } else {
                                this.parentFragment?.parentFragment?.let {
                                    it.findNavController().customNavigate(
                                        this, R.id.action_mainFragment_to_taxiSelectAddressFragment,
                                        bundleOf("serviceType" to menu.menu_type_id.toString())
                                    )
                                }

                            }
                        }
                    }
                } else if (menu.id == 69L) {

                    // Logs the exact URL that the request below is built with.
                    Log.e(
                        "custom",
                        "${(baseActivity as MainActivity).sm.nd}/api/houseorder/userorders?user_id=${
                            DefaultUtils.getUserId(
                                baseActivity
                            )
                        }&isactive=true"
                    )
                    // The user id goes both into the query string and into the "id" header. When
                    // no token is stored, an empty "token" header is sent.
                    val request: Request = Request.Builder().url(
                        "${(baseActivity as MainActivity).sm.nd}/api/houseorder/userorders?user_id=${
                            DefaultUtils.getUserId(
                                baseActivity
                            )
                        }&isactive=true"
                    ).addHeader(
                        "id",
                        DefaultUtils.getUserId(baseActivity).toString()
                    ).addHeader(
                        "token",
                        DefaultUtils.getToken(baseActivity) ?: ""
                    ).build()

                    // Captured once so the OkHttp callbacks, which run off the main thread, show
                    // and dismiss the dialog on the same activity.
                    val activity = baseActivity
                    activity.loadingDialog?.show()

                    activity.client?.newCall(request)?.enqueue(object : Callback {

                        // A network failure only dismisses the loading dialog; no message is
                        // shown.
                        override fun onFailure(call: Call, e: IOException) {

                            activity.runOnUiThread {
                                activity.loadingDialog?.dismiss()

                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            try {
                                // Gson parses the body on the callback thread. If the result or
                                // its order list is null, the dialog is dismissed and nothing
                                // navigates; any exception goes to the catch below.
                                val res = GsonBuilder().create().fromJson(response.body?.string(), CustomOrderRes::class.java)
                                activity.runOnUiThread {
                                    activity.loadingDialog?.dismiss()

                                    // An empty order list opens the creation screen, and a
                                    // non-empty one opens the first order for editing.
                                    res?.order?.let { orders ->
                                        if (orders.isEmpty()) {
                                            // create
                                            this@HomeFragment.parentFragment?.parentFragment?.let {
                                                it.findNavController().customNavigate(
                                                    this@HomeFragment,
                                                    R.id.action_mainFragment_to_createCustomOrderFragment
                                                )
                                            }

                                        } else {
                                            // go edit
                                            val order = orders.first()
                                            this@HomeFragment.parentFragment?.parentFragment?.let {
                                                it.findNavController().customNavigate(
                                                    this@HomeFragment,
                                                    R.id.action_mainFragment_to_customOrderFragment,
                                                    bundleOf("order" to order)
                                                )
                                            }

                                        }

                                    }

                                }
                            } catch (ex: Exception) {
                                // Parse errors still dismiss the dialog on the UI thread, so it
                                // never stays on screen, and the message is logged.
                                activity.runOnUiThread {
                                    activity.loadingDialog?.dismiss()

                                }
                                Log.e("jsonErr", ex.localizedMessage ?: "")
                            }


                        }


                    })

                } else if (menu.id == 57L) {
                    // A tile with id 57 opens its destination directly, with no request.
                    this.parentFragment?.parentFragment?.let {
                        it.findNavController().customNavigate(
                            this, R.id.action_mainFragment_to_travelCityFromFragment)
                    }
                }
            }
            servicesRecyclerView.adapter = servicesAdapter
            // The indicator is attached after the pager already has its adapter.
            wormDotsIndicator.setViewPager2(viewPager)
            cityButton.setOnClickListener {
                showCityDialog(isArabic)
            }

            // The stored city name is shown in the current language; with no stored name the
            // button text is cleared.
            val cityName = DefaultUtils.getCityName(baseActivity)
            cityButtonTV.text = if (cityName != null) cityName.getTransCountryCityName(isArabic) else null



            // The filled and stroked dots both take the app's primary color.
            wormDotsIndicator.setDotIndicatorColor(appInfo.colors.primary)
            wormDotsIndicator.setStrokeDotsIndicatorColor(appInfo.colors.primary)

            // In dark mode both shortcut cards lose their outline; in light mode they keep the
            // stroke width from the layout.
            if (baseActivity.isDarkMode()) {
                addressesButton.strokeWidth = 0
                pointsButton.strokeWidth = 0
            }

            // The icons and labels of both shortcut cards are tinted with the primary color.
            addresses_iv.imageTintList = ColorStateList.valueOf(appInfo.colors.primary)
            addresses_tv.setTextColor(appInfo.colors.primary)

            points_iv.imageTintList = ColorStateList.valueOf(appInfo.colors.primary)
            points_tv.setTextColor(appInfo.colors.primary)

            // Labels come from the app's runtime string table instead of Android resources.
            addresses_tv.text = appInfo.strings.getWord("homeAddresses")
            points_tv.text = appInfo.strings.getWord("homePoints")

            // Opens the addresses screen through the grandparent fragment's nav controller.
            addressesButton.setOnClickListener {
                this.parentFragment?.parentFragment?.let {
                    it.findNavController().customNavigate(
                        this,
                        R.id.action_mainFragment_to_addressesFragment
                    )
                }
            }
            // Opens the promo codes screen the same way.
            pointsButton.setOnClickListener {
                this.parentFragment?.parentFragment?.let {
                    it.findNavController().customNavigate(
                        this,
                        R.id.action_mainFragment_to_promoCodesFragment
                    )
                }
            }

        }
        return v
    }

    /**
     * The first call fetches countries and builds the city list; later calls show the cached list
     * right away.
     */
    private fun showCityDialog(isArabic: Boolean) {
        if (cityList == null) {
            val array = mutableListOf<SelectCityDialog.City>()
            // Parses every country's "city" array and keeps only cities whose country_id equals
            // the stored country id. For example, cities {id 1, country 2} and {id 3, country 5}
            // with stored country 2 keep only city 1.
            fun complete(res: BaseActivity.ReqRes) {
                try {
                    // A missing array returns from complete before the dialog code, so no dialog
                    // appears and the next tap tries again.
                    val countries = res.resArr ?: return
                    for (i in 0 until countries.length()) {
                        val cities = countries.getJSONObject(i).getJSONArray("city")
                        for (j in 0 until cities.length()) {
                            val city = cities.getJSONObject(j)

                            // Names are converted to the current language here, when the City
                            // objects are built.
                            val c = SelectCityDialog.City(
                                city.getInt("id"),
                                city.getString("city_name").getTransCountryCityName(
                                    isArabic
                                ),
                                city.getInt("country_id")
                            )
                            if (c.country_id ==
                                DefaultUtils.getCountryId(getActivity())
                            ) {
                                array.add(c)
                            }


                        }
                    }


                } catch (ex: JSONException) {
                    // keep the cities parsed so far
                }
                // If no city matched, cityList stays null and no dialog is shown, so the next tap
                // sends the request again.
                if (array.size > 0) {
                    cityList = array
                    SelectCityDialog(
                        isArabic, cityList ?: return, ::changeCity
                    ).show(baseActivity.supportFragmentManager, "city")
                }
            }


            // A fixed salt_key is the only parameter of the countries request.
            val params = mapOf(
                "salt_key" to "MQ=="
            )
            // On error the alert shows and complete is skipped, so nothing is cached.
            pPostReq("user/countries", params, true) { res ->
                if (res.err != null) {
                    showNoInternetAlert()
                    return@pPostReq
                }
                complete(res)
            }
        } else {
            SelectCityDialog(
                isArabic, cityList ?: return, ::changeCity
            ).show(baseActivity.supportFragmentManager, "city")
        }
    }

    /**
     * Selecting the city that is already stored sends nothing. Otherwise the server must accept
     * the change before anything is stored locally.
     */
    fun changeCity(city: SelectCityDialog.City) {
        // On success this stores the city id and translated name, updates the button, reloads the
        // page, clears polygonItemList and, when appInfo.cities has an entry with the same id,
        // loads that entry's data by its code. On error the stored city stays unchanged.
        fun complete(res: BaseActivity.ReqRes) {
            if (res.err != null) {
                showNoInternetAlert()
                return
            }

            DefaultUtils.setCityId(baseActivity, city.id)
            DefaultUtils.setCityName(
                baseActivity, city.name.getTransCountryCityName(isArabic)
            )
            cityButtonTV.text = city.name.getTransCountryCityName(isArabic)
            getData()
            (baseActivity as MainActivity).viewModel.polygonItemList.value =
                arrayListOf()
            appInfo.cities.firstOrNull { it.id == city.id }?.let {
                (baseActivity as MainActivity).getDataFromApi(it.code)
            }

        }

        val id = city.id
        val cityId = DefaultUtils.getCityId(baseActivity)
        // A null stored id counts as a change, so the first selection is always sent.
        if (cityId == null || id != cityId) {
            val params = mapOf(
                "city_id" to city.id
            )
            pPostReq("user/city", params, true, true, ::complete)
        }
    }


    /**
     * The content stays hidden while the animation plays. On error, or when res.res is null, it
     * stays hidden after the animation stops.
     */
    fun getData() {
        nestedScrollView.visibility = View.GONE
        animationView.visibility = View.VISIBLE
        pGetReq("user/homePage") { res ->
            animationView.visibility = View.GONE
            if (res.err != null) {
                showNoInternetAlert()
            } else {
                if (res.res != null) {

                    // The content becomes visible before parsing, so a Gson failure leaves the
                    // previous ads and services on screen and only logs the error.
                    nestedScrollView.visibility = View.VISIBLE
                    try {
                        val data =
                            GsonBuilder().create()
                                .fromJson(
                                    res.res.toString(),
                                    HomeData::class.java
                                )

                        // With zero ads the whole pager is hidden.
                        if (data.ads.isNotEmpty()) {
                            viewPager.visibility = View.VISIBLE
                        } else {
                            viewPager.visibility = View.GONE
                        }
                        // The lists are refilled in place so both adapters see the new data; each
                        // adapter is notified right after its list changes.
                        adsList.clear()
                        adsList.addAll(data.ads)
                        adsAdapter.notifyDataSetChanged()
                        servicesList.clear()
                        servicesList.addAll(data.menus)
                        servicesAdapter.notifyDataSetChanged()
                        wormDotsIndicator.visibility = View.VISIBLE
                        // The dots show only for two or more ads; for example, with one ad the
                        // indicator is hidden because there is nothing to page through.
                        if (data.ads.size < 2) {
                            wormDotsIndicator.visibility = View.GONE
                        }

                        // The explore card appears only when the "showFirstExplore" flag is true
                        // and the response has a firstExplore; in every other case it is hidden.
                        if (appInfo.bools.getBool("showFirstExplore")) {
                            if (data.firstExplore != null) {
                                exploreView.visibility = View.VISIBLE
                                updateExplore(data.firstExplore)
                            } else {
                                exploreView.visibility = View.GONE
                            }
                        } else {
                            exploreView.visibility = View.GONE
                        }
                    } catch (ex: Exception) {
                        Log.e("Exception", ex.localizedMessage ?: "GsonBuilderError")
                    }
                }

            }
        }

    }

    /**
     * Looks up the card's child views on every call. makeLike calls it again to redraw the card,
     * and each call replaces the click listeners with ones bound to the given explore.
     */
    private fun updateExplore(explore: Explore) {
        exploreView.apply {
            val userNameTV = findViewById<TextView>(R.id.userNameTV)
            val userImageView = findViewById<ImageView>(R.id.userImageView)
            val storeNameTV = findViewById<TextView>(R.id.storeNameTV)
            val storeImageView = findViewById<ImageView>(R.id.storeImageView)
            val postImageView = findViewById<NodeIV>(R.id.postImageView)
            val ratingPriceBar = findViewById<RatingBar>(R.id.ratingPriceBar)
            val ratingQualityBar = findViewById<RatingBar>(R.id.ratingQualityBar)
            val bodyTV = findViewById<TextView>(R.id.bodyTV)
            val likeTV = findViewById<ImageView>(R.id.likeTV)
            val shareTV = findViewById<ImageView>(R.id.shareTV)
            val dateTV = findViewById<TextView>(R.id.dateTV)
            val processingTV = findViewById<TextView>(R.id.processingTV)
            val ratingPriceTV = findViewById<TextView>(R.id.ratingPriceTV)
            val ratingQualityTV = findViewById<TextView>(R.id.ratingQualityTV)
            val likeCount = findViewById<TextView>(R.id.likeCount)
            val deleteButton = findViewById<ImageView>(R.id.deleteButton)
            val likeLL = findViewById<LinearLayout>(R.id.likeLL)
            val primary = appInfo.colors.primary

            // mutate() gives each rating bar its own drawable state, so the tint does not reach
            // other views that share the drawable.
            ratingPriceBar.progressDrawable.mutate().setTint(primary)
            ratingQualityBar.progressDrawable.mutate().setTint(primary)
            shareTV.imageTintList = ColorStateList.valueOf(primary)
            likeCount.setTextColor(primary)
            likeTV.imageTintList = ColorStateList.valueOf(primary)


            // The store name follows the current language; the user's first name has only one
            // version.
            if (isArabic) {
                storeNameTV.text = explore.store.store_name_ar
            } else {
                storeNameTV.text = explore.store.store_name
            }

            ratingPriceTV.text = appInfo.strings.getWord("explorePrice")
            ratingQualityTV.text = appInfo.strings.getWord("exploreQuality")
            processingTV.text = appInfo.strings.getWord("exploreProcessing")
            userNameTV.text = explore.user.first_name
            baseActivity.showImage(explore.picture, postImageView, true)
            baseActivity.showImage(explore.store.picture, storeImageView)
            baseActivity.showImage(explore.user.picture, userImageView, R.drawable.logo)
            // Both ratings are converted to Float because RatingBar takes a float rating.
            ratingPriceBar.rating = explore.rating_price.toFloat()
            ratingQualityBar.rating = explore.rating_quality.toFloat()

            bodyTV.text = explore.note
            likeCount.text = explore.likes.toString()


            // The two icons show the current liked state; makeLike flips isLiked and then redraws
            // through this method.
            if (explore.isLiked) {
                likeTV.setImageResource(R.drawable.like)
            } else {
                likeTV.setImageResource(R.drawable.like2)
            }
            // A tap anywhere on the like row toggles the like for this explore.
            likeLL.setOnClickListener {
                makeLike(explore)
            }
            shareTV.setOnClickListener {

                // The shared text puts the store name, the note and two link strings from the
                // string table on separate lines, with the app name as the subject.
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, baseActivity.getString(R.string.app_name))
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    explore.store.store_name + "\n"
                            + explore.note + "\n"
                            + appInfo.strings.getWord("googlePlayLink") + "\n"
                            + appInfo.strings.getWord("appStoreLike")
                )

                // The system chooser lets the user pick the target app each time.
                baseActivity.startActivity(Intent.createChooser(shareIntent, "Share"))

            }

            // A post still in processing cannot be shared but can be deleted; a finished post
            // shows share and hides both the processing label and delete.
            if (explore.is_inprosses) {
                shareTV.visibility = View.GONE
                processingTV.visibility = View.VISIBLE
                deleteButton.visibility = View.VISIBLE
            } else {
                shareTV.visibility = View.VISIBLE
                processingTV.visibility = View.GONE
                deleteButton.visibility = View.GONE
            }

            // The timestamp is re-formatted from "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd HH:mm",
            // which drops the seconds.
            dateTV.text = explore.created_at.getAbbreviatedFromDateTime(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm"
            )

            deleteButton.setOnClickListener {
                deleteExplore(explore.id)
            }
        }

    }

    /**
     * Runs only after the user confirms. A statusCode of "200" reloads the whole page through
     * getData; a network failure, any other status or an unparseable body shows the no-internet
     * message.
     */
    private fun deleteExplore(id: Int) {
        baseActivity.showConfirmAlert(
            appInfo.strings.getWord("AreYouSure")
        ) {
            // Sends a DELETE with a small form body and a Bearer token to the sm.d host, with the
            // explore id in the path.
            val request: Request = Request.Builder().url(
                "${(baseActivity as MainActivity).sm.d}/api/v1/user/explore/delete/${id}"
            ).delete(
                FormBody.Builder().add("asd", "asd").build()
            ).addHeader(
                "Authorization", "Bearer " + DefaultUtils.getToken(baseActivity)
            ).build()

            // Captured so the callbacks dismiss the dialog on the same activity that showed it.
            val activity = baseActivity
            activity.loadingDialog?.show()

            activity.client?.newCall(request)?.enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    activity.runOnUiThread {
                        activity.loadingDialog?.dismiss()
                        activity.showErrorAlert(
                            appInfo.strings.getWord(
                                "noInternetConnection"
                            )
                        )
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read on the OkHttp thread, because the stream can be read only
                    // once, and is then parsed on the UI thread.
                    val body = response.body?.string()
                    Log.e("e", body ?: "")
                    activity.runOnUiThread {
                        activity.loadingDialog?.dismiss()
                        try {
                            val data = JSONObject(body)
                            // The status is compared as text; org.json's getString also turns a
                            // numeric 200 into "200".
                            if (data.getString("statusCode") == "200") {
                                getData()
                            } else {
                                activity.showErrorAlert(
                                    appInfo.strings.getWord(
                                        "noInternetConnection"
                                    )
                                )
                            }

                        } catch (ex: Exception) {
                            activity.showErrorAlert(
                                appInfo.strings.getWord(
                                    "noInternetConnection"
                                )
                            )
                        }
                    }

                }
            })

        }
    }

    private fun makeLike(explore: Explore) {
        // Sends the opposite of the current state: "0" to unlike a liked post and "1" to like one
        // that is not liked.
        val like = if (explore.isLiked) "0" else "1"
        // The loading dialog is shown before the request is built and is dismissed in every
        // callback path below.
        baseActivity.loadingDialog?.show()
        val activity = baseActivity
        val form = FormBody.Builder()
        form.add("like", like)
        form.add("store_explore_id", explore.id.toString())

        val request: Request = Request.Builder().url(
            "${(baseActivity as MainActivity).sm.d}/api/v1/user/explore/dolike"
        ).post(
            form.build()
        ).addHeader(
            "Authorization", "Bearer " + DefaultUtils.getToken(baseActivity)
        ).build()

        // Posts the like flag and explore id as a form to the sm.d host with a Bearer token.
        baseActivity.client?.newCall(request)?.enqueue(object : Callback {

            // A network failure dismisses the dialog and shows the no-internet alert; the card is
            // left as it was.
            override fun onFailure(call: Call, e: IOException) {
                baseActivity.runOnUiThread {
                    baseActivity.loadingDialog?.dismiss()
                    activity.showNoInternetAlert()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A null body becomes "{}"; reading statusCode from it then throws a
                // JSONException, which shows the no-internet alert.
                val body = response.body?.string() ?: "{}"
                Log.e("body", body)
                try {
                    val data = JSONObject(body)
                    // Any status other than "200" only dismisses the dialog and leaves the card
                    // unchanged.
                    val status = data.getString("statusCode")
                    baseActivity.runOnUiThread {
                        baseActivity.loadingDialog?.dismiss()
                        if (status == "200") {
                            // Updates the local copy to match the server instead of reloading. For
                            // example, liked with 5 likes sends "0" and becomes not liked with 4;
                            // not liked with 5 sends "1" and becomes liked with 6.
                            if (like == "0") {
                                explore.isLiked = false
                                explore.likes = explore.likes - 1
                            } else {
                                explore.isLiked = true
                                explore.likes = explore.likes + 1
                            }
                            updateExplore(explore)
                        }
                    }
                } catch (ex: JSONException) {
                    baseActivity.runOnUiThread {
                        baseActivity.loadingDialog?.dismiss()
                        activity.showNoInternetAlert()
                    }

                }


            }
        })

    }

    /**
     * Builds one tile per menu from a list held by reference, and sends each tapped menu to
     * completion, which holds the fragment's routing logic.
     */
    class ServicesAdapter(
        private val menuList: List<Menu>,
        private val isArabic: Boolean,
        val completion: (Menu) -> Unit
    ) :
        RecyclerView.Adapter<ServicesAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.cell_servie, parent, false)
            return VH(view)
        }

        override fun getItemCount(): Int {
            return menuList.size
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val menu = menuList[position]
            val card = holder.card

            // The tile colors come from appInfo after casting the item's context to MainActivity,
            // so this adapter only works inside that activity.
            card.setCardBackgroundColor(

                (holder.itemView.context as MainActivity).appInfo.colors.primary
            )
            // The title follows the language flag fixed when the adapter was built; a language
            // change needs a new adapter.
            holder.textView.text = if (isArabic) menu.title_ar else menu.title
            val textColor = (holder.itemView.context as MainActivity).appInfo.colors.textOnPrimary
            holder.iv.imageTintList =
                ColorStateList.valueOf(textColor)
            holder.textView.setTextColor(textColor)

            holder.itemView.context.showImage(menu.icon, holder.iv)

            // The listener is set again on every bind, so a recycled holder always reports the
            // menu at its current position.
            holder.itemView.setOnClickListener {
                completion.invoke(menu)
            }
        }

        /**
         * Looks up the tile's views once when the holder is created, so binding only sets values.
         */
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val iv: ImageView = itemView.findViewById(R.id.iv)
            val textView: TextView = itemView.findViewById(R.id.textView)
            val card: CardView = itemView.findViewById(R.id.card)


        }
    }

    /**
     * One page per ad. The list is held by reference, so it changes whenever getData refills
     * adsList.
     */
    class AdsAdapter(private var list: List<Ad>) :
        RecyclerView.Adapter<AdsAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.cell_ads, parent, false)
            return VH(view)
        }

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * Only the ad's picture is bound; the page has no click handling.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val ad = list[position]

            holder.itemView.context.showImage(ad.picture, holder.iv)

        }

        /**
         * Holds the single image view of an ad page, looked up once when the holder is created.
         */
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val iv: ImageView = itemView.findViewById(R.id.iv)

        }
    }

}
