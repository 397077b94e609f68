package com.teldaza.app

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A saved or chosen address as the server's user/address answers carry it (parsed with Gson),
 * also used for the "current location" entry the splash sets.
 */
class AddressModel : Serializable {
    var id: Int? = null
    var title: String = ""
    var street: String? = null
    @SerializedName("flat_no")
    var flatNumber: String? = null
    var landmark: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
}
