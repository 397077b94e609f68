/*
 * Keeps the app's persisted settings and signed-in user data in one private SharedPreferences file
 * named after the package plus "_preferences". Each getter and setter opens that file itself, so
 * callers need no shared instance and no call order beyond writing before reading. Getters accept
 * a null Context and then return null, except getLang, which falls back to "ar". The token and
 * user id are stored as AESCrypt ciphertext with the application package name as password, while
 * other values are stored plain. resetUserData removes the user keys together in one edit.
 */
package com.teldaza.app

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.scottyab.aescrypt.AESCrypt
import java.security.GeneralSecurityException

object DefaultUtils {


    /**
     * Both coordinates must be present and parse as doubles; a missing or malformed half makes the
     * whole result null.
     */
    fun getLastLocation(context: Context?): LatLng? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        val lat = sh.getString("lastLat", null)?.toDoubleOrNull()
        val lon = sh.getString("lastLon", null)?.toDoubleOrNull()
        return if (lat != null && lon != null) LatLng(lat, lon) else null
    }
    fun setLastLocation(context: Context, value: LatLng) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putString("lastLat", value.latitude.toString()).apply()
        sh.edit().putString("lastLon", value.longitude.toString()).apply()
    }

    /**
     * Returns null when nothing is stored or the Context is null; otherwise it returns the
     * decrypted token, or the raw stored text when decryption fails.
     */
    fun getToken(context: Context?): String? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        // The key is checked first so that a missing token returns null instead of reaching
        // decrypt.
        if (sh.getString("token", null) == null) return null
        try {
            return AESCrypt.decrypt(context.applicationInfo.packageName, sh.getString("token", null))
        } catch (e: Exception){
            // Stored value could not be decrypted: store it again encrypted and return it as is
            try {
                // A stored value that fails to decrypt is passed to setToken, which encrypts it
                // and stores it again; the value read before that is returned.
                val token = sh.getString("token", null)
                setToken(context, token)
                return token
            } catch (e: Exception){
                // If re-encrypting throws as well, the token is reported as absent.
                return null
            }
        }
    }
    fun setToken(context: Context, value: String?) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        // A null value deletes the key, so a later getToken returns null.
        if (value == null) sh.edit().remove("token").apply()
        else sh.edit()
            .putString("token", AESCrypt.encrypt(context.applicationInfo.packageName, value))
            .apply()
    }

    /**
     * Returns 0, not null, when no country id was stored; null comes only from a null Context.
     */
    fun getCountryId(context: Context?): Int? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        return sh.getInt("country_id", 0)
    }
    fun setCountryId(context: Context, value: Int) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putInt("country_id", value).apply()
    }

    /**
     * The stored ciphertext is decrypted and parsed as Int; a decryption error and non-numeric
     * text both yield null. Example: setUserId(ctx, 42) stores the encryption of "42", and this
     * returns 42.
     */
    fun getUserId(context: Context?): Int? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        if (sh.getString("user_id", null) == null) return null
        return try {
            AESCrypt.decrypt(context.applicationInfo.packageName, sh.getString("user_id",null)).toInt()
        } catch (e: Exception){
            return null
        }
    }
    /**
     * AESCrypt.encrypt declares GeneralSecurityException, which this method passes on to its
     * caller.
     */
    @Throws(GeneralSecurityException::class)
    fun setUserId(context: Context, value: Int) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putString("user_id", AESCrypt.encrypt(context.applicationInfo.packageName, value.toString())).apply()
    }

    /**
     * Like getCountryId, this returns 0 when unset and null only for a null Context.
     */
    fun getCityId(context: Context?): Int? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        return sh.getInt("city_id", 0)
    }
    fun setCityId(context: Context, value: Int) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putInt("city_id", value).apply()
    }

    fun getFirstName(context: Context?): String? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        return sh.getString("first_name", null)
    }
    fun setFirstName(context: Context, value: String) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putString("first_name", value).apply()
    }

    /**
     * Returns whatever string setAppInfo was given, unparsed; null when unset.
     */
    fun getAppInfo(context: Context?): String? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        return sh.getString("app_info", null)
    }
    fun setAppInfo(context: Context, value: String) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putString("app_info", value).apply()
    }

    /**
     * Plain string under key "sm", stored without encryption; null when unset.
     */
    fun getSM(context: Context?): String? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        return sh.getString("sm", null)
    }
    fun setSM(context: Context, value: String) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putString("sm", value).apply()
    }

    fun getAsd(context: Context?): String? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        return sh.getString("asd", null)
    }
    fun setAsd(context: Context, value: String) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putString("asd", value).apply()
    }

    fun getLastName(context: Context?): String? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        return sh.getString("last_name", null)
    }
    fun setLastName(context: Context, value: String) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putString("last_name", value).apply()
    }

    fun getMobile(context: Context?): String? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        return sh.getString("mobile", null)
    }
    fun setMobile(context: Context, value: String) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putString("mobile", value).apply()
    }

    fun getCityName(context: Context?): String? {
        if (context == null) return null
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        return sh.getString("city_name", null)
    }
    fun setCityName(context: Context, value: String) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putString("city_name", value).apply()
    }

    /**
     * Never returns null even though the type allows it: a null Context and a missing key both
     * give "ar".
     */
    fun getLang(context: Context?): String? {
        if (context == null) return "ar"
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        return sh.getString("lang", null) ?: "ar"
    }
    /** Clears the signed-in user's token, ids, names, mobile, city and country. */
    fun resetUserData(context: Context) {
        // lang, app_info, sm, asd and the last location are kept; all removals are committed in a
        // single apply.
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE).edit()
            .remove("token").remove("user_id").remove("first_name").remove("last_name").remove("mobile")
            .remove("city_id").remove("city_name").remove("country_id").apply()
    }
    /**
     * getLang sees the new value right away in this process, since apply updates the in-memory
     * preferences before writing to disk.
     */
    fun setLang(context: Context, value: String) {
        val sh = context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        sh.edit().putString("lang", value).apply()
    }

}
