/*
 * Maps a fixed set of English country and city names to Arabic strings when asked, and gives a
 * fixed map position for a set of city names. Names outside these sets pass through unchanged or
 * yield null.
 */
package com.teldaza.app

import com.google.android.gms.maps.model.LatLng

/**
 * Matching is exact and case-sensitive; with isArabic false, or with a name not listed, the
 * receiver is returned as is.
 */
fun String.getTransCountryName(isArabic: Boolean) : String{
    var cName = this
    if (isArabic){
        if (cName == "Jordan") cName ="الاردن"
        else if (cName == "Syria") cName = "سورية"
        else if (cName == "United Arab Emirates") cName = "الامارات العربية المتحدة"
    }
    return cName
}
fun String.getTransCountryCityName(isArabic: Boolean) : String{
    var cName = this
    if (isArabic){
        if (cName == "Damascus") cName ="دمشق"
        else if (cName == "Aleppo") cName = "حلب"
        else if (cName == "Hama") cName = "حماه"
        else if (cName == "Homs") cName = "حمص"
        else if (cName == "Latakia") cName = "الاذقية"
        else if (cName == "Tartus") cName = "طرطوس"
        else if (cName == "Amman") cName = "عمان"
        else if (cName == "Dubai") cName = "دبي"
    }
    return cName
}

/**
 * Only the six names below have a position; "Amman" and "Dubai", though translated above, fall to
 * null here, as does any other spelling such as "damascus".
 */
fun getDefaultLocation(cityName : String) : LatLng?{
    return when (cityName){
        "Damascus" -> {
            LatLng(33.51561402834033, 36.29078957198007)
        }
        "Aleppo" -> {
            LatLng(36.216667, 37.166668)
        }
        "Hama" -> {
            LatLng(35.14030218343989, 36.75701782740774)
        }
        "Homs" -> {
            LatLng(34.73170346404478, 36.71879547117585)
        }
        "Latakia" -> {
            LatLng(35.52607963823549, 35.78051444976728)
        }
        "Tartus" -> {
            LatLng(34.89368161105767, 35.88844157029145)
        }
        else -> {
            null
        }
    }
}
