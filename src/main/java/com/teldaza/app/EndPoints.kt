/*
 * Holds the request paths the app uses, grouped by backend in the nested objects Php, Node, Travel
 * and Hotels. Every value is a relative path with no host or scheme, so it has to be joined with a
 * base address wherever it is used. All of them are const val, so each is a compile-time constant
 * that is inlined at its use sites and can appear inside annotations.
 */
package com.teldaza.app

object EndPoints {

    /**
     * All of these paths start with user/. Some names map to the same path, so whatever tells
     * those requests apart lies outside this object.
     */
    object Php {

        const val sendOtp = "user/send-otp"
        /**
         * resendOtp points at user/verify, which is not verifyOtp's user/verify-otp; go by the
         * path, not the name.
         */
        const val resendOtp = "user/verify"
        const val resetPasswordOtp = "user/reset/otp"
        const val signup = "user/signup"
        const val login = "user/login"
        const val countries: String = "user/countries"
        const val privacy: String = "user/privacy"
        const val logout = "user/logout"
        const val homePage = "user/homePage"
        const val verifyOtp = "user/verify-otp"

        const val appInfo = "user/appInfo"
        /**
         * getProfile and updateProfile both resolve to user/profile.
         */
        const val getProfile = "user/profile"
        const val exploreList = "user/explore/index"
        const val checkPromo = "user/checkPromo"
        const val storesList = "user/store/list"
        /**
         * The numbered variants, such as storesList2 and storesList3, are separate paths, not
         * aliases of storesList.
         */
        const val storesList2 = "user/store/list2"
        const val storesList3 = "user/store/list3"
        const val errorReport = "user/error/report/send"
        const val addresses = "user/address"
        const val addAddress = "user/address/add"
        /**
         * This is the same path as addresses.
         */
        const val deleteAddress = "user/address"
        const val allHistoryOrder = "user/allHistoryOrder"
        const val topOrders = "user/gettoporders"
        const val setDeviceToken = "user/setDeviceToken"
        const val checkoutDirect = "user/checkoutDirect"
        const val getReasons = "user/reasons"
        const val providerImage = "user/getProviderImage"
        const val changePassword = "user/password"
        const val checkMobile = "user/checkMobile"
        const val cancelOrder = "user/order/cancel/request"
        const val storesFilterList = "user/store/filterList"
        const val bookTransport = "user/transport/send/request"
        const val getEstimate = "user/transport/estimate"
        const val notifications = "user/notification"
        const val checkPromoCode = "user/transport/checkPromoCode"
        const val forgotPassword = "user/forgot/otp"
        const val resendOtpForgotPassword = "user/resendOtpForgotPassword"
        const val cusines = "user/store/cusines"
        const val transportServices = "user/transport/services"
        const val cancelTransport = "user/transport/cancel/request"
        const val rateTransport = "user/transport/rate"
        const val updateProfile = "user/profile"
        const val checkRequests = "user/store/check/request"
        const val getOrder = "user/store/order"
        const val rateOrder = "user/store/order/rating"
        const val storeSearch = "user/order/searchShops"
        const val userPromoCodes = "user/getUserPromos"
        const val updateLang = "user/updatelanguage"
        const val activeRides = "user/transport/getActiveRides"
        const val exploreList2 = "user/explore/index2"
        const val postExplore = "user/explore"
        const val likeExplore = "user/explore/dolike"
        const val deleteExplore = "user/explore/delete"
        const val storesForExplore = "user/explore/getStores2"
        const val addExplore2 = "user/addExplore2"
        const val storeItemsSearch = "user/order/searchItems"
        const val storeInfo = "user/storeInfo"
        const val storeInfo2 = "user/storeInfo2"
        const val allHistoryOrder2 = "user/allHistoryOrder2"
        const val storeSearch2 = "user/order/searchShops2"
        const val storeItemsSearch2 = "user/order/searchItems2"
        const val rideDetails = "user/transport/getRideDetails"
        const val allHistoryRide = "user/allHistoryRide"
        const val allHistoryRide2 = "user/allHistoryRide2"
        const val changeCity = "user/city"
        const val orderDetails2 = "user/orderDetails2"
        const val storeDetails = "user/store/details"
    }

    /**
     * These paths all sit under api/ and cover custom orders, city polygons and disputes.
     */
    object Node {
        const val customOrders = "api/houseorder/userorders"
        const val checkCustomOrder = "api/houseorder/one"
        const val createCustomOrder = "api/houseorder/create"
        /**
         * This path is api/houseorderm, not under the api/houseorder/ prefix that the other
         * custom-order paths share.
         */
        const val changeStatusCustomOrder = "api/houseorderm"
        const val cityPolygons = "api/geo/city"

        // disputes
        const val disputes = "api/dispute/show"
        const val createDispute = "api/dispute/create"
    }

    /**
     * Travel paths begin with routs/. getCities ends in a slash, so anything appended to it lands
     * in a new path segment.
     */
    object Travel {
        const val getCities = "routs/api/ciudad/"
        const val booking = "routs/do_post_new"
    }

    /**
     * getHotels and getCities end with a slash while hotelDetails does not. Appending an id of 12
     * gives api/hotels/12 but api/hoteldtl12, unless the caller adds the slash itself.
     */
    object Hotels {
        const val getHotels = "api/hotels/"
        const val getCities = "api/ciudad/"
        const val hotelDetails = "api/hoteldtl"
    }
}
