/*
 * Serializable promo code record with id, code, service, percentage and maximum amount.
 */
package com.teldaza.app.foodie

import java.io.Serializable

data class PromoCode(
    val id: Int,
    val promo_code: String,
    val service: String,
    val percentage: Double,
    val max_amount: Double
) : Serializable {}
