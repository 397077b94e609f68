/*
 * Vehicle option with an optional estimated time; isSelected is the only mutable field and tracks
 * the current choice.
 */
package com.teldaza.app.taxi

import java.io.Serializable

data class ServiceElement(
    val id: Int,
    val vehicle_name: String,
    val vehicle_image: String,
    val estimated_time : String? = null,
    var isSelected: Boolean = false
) : Serializable
