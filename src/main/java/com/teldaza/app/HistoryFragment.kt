package com.teldaza.app

import com.google.android.gms.maps.model.LatLng
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Null and unknown statuses give an empty string; in English a known status code is returned
 * unchanged.
 */
fun String?.getRideStatus(isArabic: Boolean): String {
    if (this == null)
        return ""
    return if (isArabic) {
        when (this) {
            "SCHEDULED" -> "لاحق"
            "ACCEPTED" -> "موافق عليه"
            "SEARCHING" -> "قيد الموافقة"
            "ARRIVED" -> "وصل"
            "PICKEDUP" -> "في الطريق"
            "STARTED" -> "بدء"
            "DROPPED" -> "وصل"
            "COMPLETED" -> "تم"
            "CANCELLED" -> "ملغى"
            else -> ""
        }
    } else {
        when (this) {
            "SCHEDULED" -> this
            "ACCEPTED" -> this
            "SEARCHING" -> this
            "ARRIVED" -> this
            "PICKEDUP" -> this
            "STARTED" -> this
            "DROPPED" -> this
            "COMPLETED" -> this
            "CANCELLED" -> this
            else -> ""
        }
    }
}

/**
 * Several codes share one Arabic label; null and unknown codes give an empty string.
 */
fun String?.getOrderStatus(isArabic: Boolean): String {
    if (this == null)
        return ""
    return if (isArabic) {
        when (this) {
            "ORDERED" -> "قيد الموافقة"
            "RECEIVED" -> "قيد الموافقة"
            "PROCESSING" -> "قيد الموافقة"
            "SEARCHING" -> "يتم التحضير"
            "ARRIVED" -> "وصل"
            "PICKEDUP" -> "في الطريق"
            "STARTED" -> "بدء"
            "REACHED" -> "في الطريق"
            "DELIVERED" -> "وصل"
            "COMPLETED" -> "تم"
            "STORECANCELLED" -> "ملغى"
            "PROVIDEREJECTED" -> "ملغى"
            "CANCELLED" -> "ملغى"
            else -> ""
        }
    } else {
        when (this) {
            "ORDERED" -> this
            "RECEIVED" -> this
            "PROCESSING" -> this
            "SEARCHING" -> this
            "ARRIVED" -> this
            "PICKEDUP" -> this
            "STARTED" -> this
            "REACHED" -> this
            "DELIVERED" -> this
            "COMPLETED" -> this
            "STORECANCELLED" -> this
            "PROVIDEREJECTED" -> this
            "CANCELLED" -> this
            else -> ""
        }
    }
}

// The first 8 hex characters of the id hold its creation time in seconds.
fun String.getDateFrom_id(): String {
    // Needs at least 8 hex characters, or it throws. For example, "5f5e1000" is 1600000000
    // seconds, or 1600000000000 ms. The time is formatted in the device's default time zone.
    return SimpleDateFormat(
        "yyyy-MM-dd HH:mm",
        Locale.ENGLISH
    ).format(Date(subSequence(0, 8).toString().toLong(16) * 1000))
}

// Decodes an encoded polyline string into a list of coordinates.
fun decodeOverviewPolyLinePoints(encodedString: String?): MutableList<LatLng> {
    val poly: MutableList<LatLng> = ArrayList()
    var index = 0
    val len = encodedString?.length ?: 0
    var lat = 0
    var lng = 0
    // Null or blank input gives an empty list.
    if (encodedString != null && encodedString.isNotEmpty() && encodedString.trim { it <= ' ' }.isNotEmpty()) {
        while (index < len) {
            var shift = 0
            var result = 0
            while (true) {
                // Each character carries 5 bits, offset by 63. The 0x20 bit means more chunks
                // follow. Input that ends mid-value throws, because index runs past the end.
                val b: Int = encodedString[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
                if (b < 0x20) break
            }
            // The lowest bit marks the sign. A result of 1 decodes to -1, and 2 decodes to 1.
            val dLat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            // The values are deltas from the previous point, so they are summed.
            lat += dLat
            shift = 0
            result = 0
            while (true) {
                val b: Int = encodedString[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
                if (b < 0x20) break
            }
            val dLng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dLng
            // The coordinates are stored scaled by 1E5. "A?" decodes to one point (0.00001, 0).
            val latLng = LatLng(
                lat.toDouble() / 1E5,
                lng.toDouble() / 1E5
            )
            poly.add(latLng)
        }
    }
    return poly
}

/**
 * Only codes 1 to 7 have labels; any other code gives an empty string.
 */
fun Int.getCustomOrderStatus(isArabic: Boolean): String {
    return if (isArabic) {
        when (this) {
            1 -> "قيد المعالجة"
            2 -> "في انتظار التأكيد"
            3 -> "البحث عن سائق"
            4 -> "تم تعيين سائق"
            5 -> "على الطريق"
            6 -> "تم"
            7 -> "ملغى"
            else -> ""
        }
    } else {
        when (this) {
            1 -> "Processing"
            2 -> "Waiting You Confirm"
            3 -> "Searching For Driver"
            4 -> "Driver Assigned"
            5 -> "On The Way"
            6 -> "COMPLETED"
            7 -> "CANCELED"
            else -> ""
        }
    }
}
