/*
 * Holds app configuration tables (cities, per-theme colors, per-language strings, flags, numeric
 * values, encrypted keys, and tab, delivery and payment options) that other code fills into these
 * mutable maps and lists. Each reader looks up an entry by key and returns a fixed fallback on a
 * miss: false, 0.0, "XXXXX" or a bundled color resource. Color and string lookups are resolved on
 * every read against the current dark-mode state and the language from DefaultUtils.getLang, so
 * results follow theme or language changes without refilling. The maps must be filled before reads
 * return real values.
 */
package com.teldaza.app

import android.content.Context
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import com.scottyab.aescrypt.AESCrypt

class AppInfo(val context: Context) {
    val isDarkMode get() = context.isDarkMode()

    /**
     * Maps a key name to its encrypted value; getKey looks it up and decrypts it again on every
     * call.
     */
    class ConstKeys {
        var constKeys: MutableMap<String, String> = mutableMapOf()
        fun getKey(key: String): String {
            val text = constKeys[key] ?: ""
            // Stored values are AES-encrypted with the package name as password
            return AESCrypt.decrypt("com.teldaza.app", text)
        }
    }

    data class City(val id: Int, val name: String, val name_ar: String, val code: String)

    /**
     * Maps a color name to a "dark"/"light" pair of color strings, e.g. colors["primary"]["dark"]
     * = "#112233". A missing name or theme entry falls back to a resource color, but a malformed
     * string makes Color.parseColor throw.
     */
    class Colors(val context: Context) {
        var colors: MutableMap<String, MutableMap<String, String>> = mutableMapOf()
        val polyline: Int
            get() = colors["polyline"]?.get(
                if (context.isDarkMode()) "dark" else "light"
            )?.let { Color.parseColor(it) } ?: ResourcesCompat.getColor(context.resources, R.color.blue, null)
        val primary: Int
            get() = colors["primary"]
                ?.get(if (context.isDarkMode()) "dark" else "light")
                ?.let { Color.parseColor(it) } ?: ResourcesCompat.getColor(context.resources, R.color.blue, null)

        val background: Int
            get() = colors["background"]
                ?.get(if (context.isDarkMode()) "dark" else "light")
                ?.let { Color.parseColor(it) } ?: ResourcesCompat.getColor(context.resources, R.color.blue, null)

        val textColor: Int
            get() = colors["text"]
                ?.get(if (context.isDarkMode()) "dark" else "light")
                ?.let { Color.parseColor(it) }
                ?: ResourcesCompat.getColor(context.resources, R.color.textColor, null)
        val textOnPrimary: Int
            get() = colors["textOnPrimary"]
                ?.get(if (context.isDarkMode()) "dark" else "light")
                ?.let { Color.parseColor(it) } ?: ResourcesCompat.getColor(context.resources, android.R.color.white, null)

        /**
         * Passes the "mapPolygonAlpha" entry of the MainActivity's appInfo, as a float, to
         * adjustAlpha, so this getter requires the context to be a MainActivity. An unset alpha
         * arrives as 0.0.
         */
        val mapPolygon: Int
            get() = colors["mapPolygon"]?.get(
                if (context.isDarkMode()) "dark" else "light"
            )?.let { adjustAlpha(Color.parseColor(it),
                (context as MainActivity).appInfo.values.getDouble("mapPolygonAlpha").toFloat()
            ) } ?: ResourcesCompat.getColor(context.resources, android.R.color.holo_red_dark, null)

        val mapPolygonStroke: Int
            get() = colors["mapPolygonStroke"]?.get(
                if (context.isDarkMode()) "dark" else "light"
            )?.let { Color.parseColor(it) } ?: ResourcesCompat.getColor(context.resources, R.color.textColor, null)
    }

    /**
     * Stores the label per language code, and cities lists City ids. getText returns the label for
     * the current language, or "XXXXX" when that language has no entry.
     */
    data class HistoryTab(
        val name: String,
        val cities: List<Int>,
        val map: Map<String, String>
    ) {
        fun getText(context: Context): String {
            val language = DefaultUtils.getLang(context)
            return map[language] ?: "XXXXX"
        }
    }

    /**
     * Uses the same per-language lookup and "XXXXX" fallback as HistoryTab.
     */
    data class OrderDeliveryType(
        val name: String,
        val cities: List<Int>,
        val map: Map<String, String>
    ) {
        fun getText(context: Context): String {
            val language = DefaultUtils.getLang(context)
            return map[language] ?: "XXXXX"
        }
    }

    /**
     * Uses the same per-language lookup and "XXXXX" fallback as HistoryTab.
     */
    data class OrderPaymentMode(
        val name: String,
        val cities: List<Int>,
        val map: Map<String, String>
    ) {
        fun getText(context: Context): String {
            val language = DefaultUtils.getLang(context)
            return map[language] ?: "XXXXX"
        }
    }

    data class Language(val code: String, val name: String)
    var imagesPrefix = ""
    var cities: MutableList<City> = mutableListOf()
    /**
     * Colors and Strings keep this context and read theme and language from it at lookup time.
     */
    var colors = Colors(context)
    var strings = Strings(context)
    var languages: MutableList<Language> = mutableListOf()
    var historyTabs: MutableList<HistoryTab> = mutableListOf()
    var orderDeliveryTypes: MutableList<OrderDeliveryType> = mutableListOf()
    var orderPaymentModes: MutableList<OrderPaymentMode> = mutableListOf()
    /**
     * Bools, Values and ConstKeys start empty, so every lookup returns its fallback until loaded.
     */
    var bools: Bools = Bools()
    var values: Values = Values()
    var constKeys: ConstKeys = ConstKeys()

    /**
     * getBool treats an absent key as false, so an unloaded flag reads as disabled.
     */
    class Bools() {
        var bools: MutableMap<String, Boolean> = mutableMapOf()
        fun getBool(key: String): Boolean {
            return bools[key] ?: false
        }
    }

    /**
     * getDouble returns 0.0 for an absent key.
     */
    class Values() {
        var values: MutableMap<String, Double> = mutableMapOf()
        fun getDouble(key: String): Double {
            return values[key] ?: 0.0
        }
    }

    /**
     * Maps a string key to language code to text, e.g. strings["historyPageTitle"]["ar"].
     */
    class Strings(val context: Context) {
        var strings: MutableMap<String, MutableMap<String, String>> = mutableMapOf()
        fun getWord(key: String): String {
            val language = DefaultUtils.getLang(context)
            return strings[key]?.get(language) ?: "XXXXX"
        }

        val historyPageTitle: String
            get() {
                val language = DefaultUtils.getLang(context)
                return strings["historyPageTitle"]?.get(language) ?: "XXXXX"
            }

        /**
         * Decrypts the current language's "googleMapKey" entry with the runtime package name as
         * password, whereas ConstKeys uses the literal "com.teldaza.app". The two passwords agree
         * only while the package name equals that literal.
         */
        val GAK: String
            get() = AESCrypt.decrypt(
                context.applicationInfo.packageName,
                strings["googleMapKey"]?.get(
                    DefaultUtils.getLang(context)
                ) ?: "XXXXX"
            )
    }
}
