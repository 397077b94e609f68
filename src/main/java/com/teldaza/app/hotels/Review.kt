/*
 * Serializable hotel review; every field is nullable.
 */
package com.teldaza.app.hotels

import java.io.Serializable

data class Review(
    val id: Int?, val username: String?, val comment: String?, val rating: Int?, val status: Int?
): Serializable
