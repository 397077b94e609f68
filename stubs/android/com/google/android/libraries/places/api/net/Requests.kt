// Stand-in for the Places SDK for Android (com.google.android.libraries.places), written for running this app without Google Play services; only what the app calls.
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place

/** Asks for the given fields of one place. */
class FetchPlaceRequest private constructor(
    val placeId: String,
    val placeFields: List<Place.Field>,
    val sessionToken: AutocompleteSessionToken?,
) {
    class Builder internal constructor(private val placeId: String, private val placeFields: List<Place.Field>) {
        private var sessionToken: AutocompleteSessionToken? = null

        fun setSessionToken(token: AutocompleteSessionToken?): Builder = apply { sessionToken = token }

        fun build(): FetchPlaceRequest = FetchPlaceRequest(placeId, placeFields.toList(), sessionToken)
    }

    companion object {
        @JvmStatic
        fun builder(placeId: String, placeFields: List<Place.Field>): Builder = Builder(placeId, placeFields)

        @JvmStatic
        fun newInstance(placeId: String, placeFields: List<Place.Field>): FetchPlaceRequest =
            builder(placeId, placeFields).build()
    }
}

class FetchPlaceResponse internal constructor(val place: Place)

/** Asks for suggestions for typed text, optionally limited to some countries (ISO 3166-1 alpha-2). */
class FindAutocompletePredictionsRequest private constructor(
    val query: String?,
    val sessionToken: AutocompleteSessionToken?,
    val countries: List<String>,
) {
    class Builder internal constructor() {
        private var query: String? = null
        private var sessionToken: AutocompleteSessionToken? = null
        private var countries: List<String> = emptyList()

        fun setQuery(query: String?): Builder = apply { this.query = query }

        fun setSessionToken(token: AutocompleteSessionToken?): Builder = apply { sessionToken = token }

        fun setCountries(countries: List<String>): Builder = apply { this.countries = countries.toList() }

        fun setCountries(vararg countries: String): Builder = apply { this.countries = countries.toList() }

        fun build(): FindAutocompletePredictionsRequest =
            FindAutocompletePredictionsRequest(query, sessionToken, countries)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()

        @JvmStatic
        fun newInstance(query: String?): FindAutocompletePredictionsRequest = builder().setQuery(query).build()
    }
}

class FindAutocompletePredictionsResponse internal constructor(
    val autocompletePredictions: List<AutocompletePrediction>,
)
