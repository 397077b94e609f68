/*
 * Holds a service's id, names, base URL and numeric status.
 */
package com.teldaza.app

data class Service(
    val id: Long,
    val adminService: String,
    val displayName: String,
    val baseURL: String,
    val status: Long,
    val adminServiceAr: String
)
