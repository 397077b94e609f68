/*
 * Holds one menu entry: its display fields, two titles, sort and status values, and a nested
 * Service object.
 */
package com.teldaza.app

data class Menu(
    val id: Long,
    val bgColor: String,
    val icon: String,
    val isFeatured: Long,
    val featuredImage: String,
    val title: String,
    val admin_service: String,
    val menu_type_id: Long,
    val sortOrder: Long,
    val status: Long,
    val title_ar : String,
    val service: Service,
)
