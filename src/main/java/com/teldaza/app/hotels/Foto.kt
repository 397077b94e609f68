/*
 * Serializable record of one uploaded hotel photo: id, path, upload time and hotel number.
 */
package com.teldaza.app.hotels

import java.io.Serializable

data class Foto(
    val id: Int,
    val path: String,
    val uploaded_at: String,
    val hotel: Int,
) : Serializable
