/*
 * Plain data model pairing a Store and a User with a picture, a note, quality and price ratings
 * and a like count; likes and isLiked are its only mutable fields.
 */
package com.teldaza.app

import java.io.Serializable

data class Explore(
    val id: Int,
    val picture: String,
    val store: Store,
    val rating_quality: Int,
    var likes: Int,
    val created_at: String,
    val user: User,
    val note: String,
    val rating_price: Int,
    var isLiked: Boolean,
    val is_inprosses : Boolean
):Serializable
{
    data class Store(
        val id: Int,
        val store_name: String,
        val store_name_ar: String,
        val picture: String
    ):Serializable

    // picture is the only nullable field across these classes, so user images need a null check
    // while store pictures do not.
    data class User(
        val id: Int,
        val first_name: String,
        val picture: String?,
        val last_name: String
    ):Serializable

}
