/*
 * Serializable order record; only status and payable change after construction, and rating may be
 * null.
 */
package com.teldaza.app

import java.io.Serializable

data class Order (
    val id: Int,
    val store_name: String,
    val store_name_ar: String,
    val picture: String,
    val created_at: String,
    var status: String,
    var payable: Double,
    val rating: Double?
) : Serializable
