// Stand-in for the Places SDK for Android (com.google.android.libraries.places), written for running this app without Google Play services; only what the app calls.
package com.google.android.libraries.places.api.model

import java.util.UUID

/** Groups the autocomplete requests of one search; sent as the web service's sessiontoken. */
class AutocompleteSessionToken private constructor(private val value: String) {
    override fun toString(): String = value

    override fun equals(other: Any?): Boolean = other is AutocompleteSessionToken && value == other.value

    override fun hashCode(): Int = value.hashCode()

    companion object {
        @JvmStatic
        fun newInstance(): AutocompleteSessionToken = AutocompleteSessionToken(UUID.randomUUID().toString())
    }
}
