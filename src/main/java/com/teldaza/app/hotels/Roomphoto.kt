/*
 * Photo path and id; Room holds a list of these, so it is Serializable too.
 */
package com.teldaza.app.hotels

import java.io.Serializable

data class Roomphoto(
    val path: String,
    val id: Int,
) : Serializable
