/*
 * Holds one page of Store objects and the next page's URL, which may be null.
 */
package com.teldaza.app.foodie

import java.io.Serializable

data class StoresData(
    val data: List<Store>,
    val next_page_url: String?
) : Serializable
