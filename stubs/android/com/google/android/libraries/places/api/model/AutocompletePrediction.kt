// Stand-in for the Places SDK for Android (com.google.android.libraries.places), written for running this app without Google Play services; only what the app calls.
package com.google.android.libraries.places.api.model

import android.text.SpannableString
import android.text.Spanned
import android.text.style.CharacterStyle

/** One autocomplete suggestion. The text getters put [CharacterStyle] spans on the matched parts. */
class AutocompletePrediction internal constructor(
    val placeId: String,
    private val fullText: String,
    private val fullMatches: List<IntRange>,
    private val primaryText: String,
    private val primaryMatches: List<IntRange>,
    private val secondaryText: String,
    private val secondaryMatches: List<IntRange>,
) {
    fun getFullText(matchStyle: CharacterStyle?): SpannableString = styled(fullText, fullMatches, matchStyle)

    fun getPrimaryText(matchStyle: CharacterStyle?): SpannableString = styled(primaryText, primaryMatches, matchStyle)

    fun getSecondaryText(matchStyle: CharacterStyle?): SpannableString =
        styled(secondaryText, secondaryMatches, matchStyle)

    override fun toString(): String = "AutocompletePrediction{placeId=$placeId, fullText=$fullText}"

    private fun styled(text: String, matches: List<IntRange>, style: CharacterStyle?): SpannableString {
        val result = SpannableString(text)
        if (style != null) {
            for (range in matches) {
                val start = range.first.coerceIn(0, text.length)
                val end = (range.last + 1).coerceIn(start, text.length)
                if (end > start) result.setSpan(CharacterStyle.wrap(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return result
    }
}
