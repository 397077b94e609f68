/*
 * Holds one hotel's details as an immutable value, with its room, photo and review lists, and
 * implements Serializable.
 */
package com.teldaza.app.hotels

import java.io.Serializable

/**
 * Java serialization of a Hotel fails unless every Room, Foto and Review in its lists is
 * serializable too.
 */
data class Hotel(
    val id: Int,
    val country: String?,
    val city: String?,
    val tax: String?,
    val nombreht: String?,
    val nombrehtAR: String?,
    val describ: String?,
    val describAR: String?,
    val stars: Double?,
    val lon: String?,
    val lat: String?,
    val cancelplcy: String,
    val latchkout: String,
    val roomamenit: String,
    val roomdescrip: String,
    val checkntime: String?,
    val checkoutime: String?,
    val Payfrm: String,
    val photo: String?,
    val roomsdata: List<Room>,
    val fotos: List<Foto>,
    val rating:Double?,
    val reviews:List<Review>
):Serializable
