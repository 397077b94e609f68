/*
 * Holds one custom order together with its delivery address and an optional provider, all as Java
 * Serializable values so the whole record can be serialized as a single object.
 */
package com.teldaza.app.custom

/**
 * Only audio and status are var and can change on an existing instance; every other field is fixed
 * at construction.
 */
data class CustomOrder (
        val _id: String,
        val user: String,
        val client_id : Int,
        val order_dtl: String?,
        var audio: String?,
        var status: Int,
        val address: Address,
        val order_subtotal: Double?,
        val order_total: Double?,
        val order_fees:Double?,
        val admin_note:String?,
        val provider_id: Int?,
        val provider: Provider?
):java.io.Serializable {
        /**
         * Address implements Serializable because serializing CustomOrder also serializes this
         * field, which would otherwise throw NotSerializableException.
         */
        data class Address(
                val flat_no: String,
                val longitude: Double,
                val address_type: String,
                val landmark: String,
                val id: Int,
                val additional_information: String,
                val street: String,
                val latitude: Double,
                val title: String)
                : java.io.Serializable

        /**
         * Provider is nullable on the order, and its name and mobile fields may each be null too.
         */
        data class Provider(
                val _id: String,
                val id: Int,
                val city_id: Int,
                val first_name: String?,
                val last_name: String?,
                val mobile: String?)
                : java.io.Serializable
}
