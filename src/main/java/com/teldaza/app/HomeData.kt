/*
 * Groups menus, news items and ads with an optional Explore that defaults to null.
 */
package com.teldaza.app

data class HomeData(
    val menus: List<Menu>,
    @Suppress("MemberVisibilityCanBePrivate")
    val news: List<Any>,
    @Suppress("MemberVisibilityCanBePrivate")
    val ads: List<Ad>,
    val firstExplore: Explore? = null
)
