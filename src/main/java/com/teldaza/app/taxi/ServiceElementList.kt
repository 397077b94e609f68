/*
 * Serializable wrapper so a list of ServiceElement travels as one value.
 */
package com.teldaza.app.taxi

import java.io.Serializable

data class ServiceElementList(
    val list: List<ServiceElement>,
) : Serializable
