/*
 * Immutable record of one advertisement; equality and copy use all nine fields.
 */
package com.teldaza.app

data class Ad(
    val id: Long,
    val picture: String,
    val type: String,
    val serviceID: Long,
    val website: String,
    val createdAt: String,
    val updatedAt: String,
    val typeShop: String,
    val city: String,
)
