/*
 * Wraps a possibly null list of custom orders in one serializable response.
 */
package com.teldaza.app.custom

import java.io.Serializable

data class CustomOrderRes(
    val order: List<CustomOrder>?
) : Serializable
