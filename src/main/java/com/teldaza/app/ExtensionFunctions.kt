/*
 * Shared Kotlin extension helpers for text fields, locale, navigation, colours, views, JSON
 * reading, the clipboard and date reformatting. setDefaultCode and getNextUrl cast their context
 * to MainActivity, so they throw ClassCastException when called from any other activity. The JSON
 * readers catch every exception and return a default (0, 0.0, false or null), so a missing key
 * looks the same as a real default value.
 */
package com.teldaza.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import kotlin.math.roundToInt

fun EditText.setDefaultCode(baseActivity: BaseActivity){
    this.setText((baseActivity as MainActivity).appInfo.strings.getWord("defaultCountryCode"))
}
fun EditText.getCountryCode(): String{
    // The "+" is stripped before trimming, so "+966 " becomes "966", while " +966" keeps its plus
    // sign as "+966".
    return if (text.isNullOrBlank()) "" else this.text.toString().removePrefix("+").trim()
}
/**
 * Locale.setDefault changes the locale for the whole process, but the resources only change in the
 * returned context, so callers must use that result.
 */
fun Context.setAppLocale(language: String): Context {
    val locale = Locale(language)
    Locale.setDefault(locale)

    val config = resources.configuration
    config.setLocale(locale)
    config.setLayoutDirection(locale)
    // Forcing fontScale to 1.0 ignores the user's system font size.
    config.fontScale = 1.0f

    return createConfigurationContext(config)
}
fun String.getNextUrl(context: Context): String {
    var url = this
    val sm = (context as MainActivity).sm
    // When d already contains "sampleapp", the url is returned unchanged; otherwise every url is
    // prefixed with d.
    if (!sm.d.contains("sampleapp")) {
        if (url.contains("sampleapp")) {
            url = url.substring(26) // drop the fixed-length base address prefix
        }
        url = sm.d + url
    }
    return url
}

fun NavController.customNavigate(f: BaseFragment, id: Int, bundle: Bundle? = null){
    try {
        when {
            // Arabic swaps the slide directions so screens move right-to-left.
            f.isArabic -> {
                this.navigate(
                    id,
                    bundle,
                    NavOptions.Builder()
                        .setEnterAnim(R.anim.slide_in_left)
                        .setExitAnim(R.anim.slide_out_right)
                        .setPopEnterAnim(R.anim.slide_in_right)
                        .setPopExitAnim(R.anim.slide_out_left)
                        .build()
                )
            }
            else -> {
                this.navigate(
                    id,
                    bundle,
                    NavOptions.Builder()
                        .setEnterAnim(R.anim.slide_in_right)
                        .setExitAnim(R.anim.slide_out_left)
                        .setPopEnterAnim(R.anim.slide_in_left)
                        .setPopExitAnim(R.anim.slide_out_right)
                        .build()
                )
            }
        }
    }catch (_:Exception){}
}

fun adjustAlpha(color: Int, factor: Float): Int {
    // For example, alpha 255 with factor 0.5 gives 127.5, which roundToInt turns into 128.
    val alpha = (Color.alpha(color) * factor).roundToInt()
    val red = Color.red(color)
    val green = Color.green(color)
    val blue = Color.blue(color)
    return Color.argb(alpha, red, green, blue)
}
fun Context.isDarkMode(): Boolean {
    return this.resources.getBoolean(R.bool.isDarkMode)
}

fun View.setNavTitle(t: String){
    // The view must contain titleTV, or the assignment below fails.
    val tv = findViewById<TextView>(R.id.titleTV)
    tv.text = t
}
fun View.setupBackIV(completion: () -> Unit) {
    val backIV = findViewById<ImageView>(R.id.backIV)
    backIV.visibility = View.VISIBLE
    // Setting the listener replaces any listener set by an earlier call.
    backIV.setOnClickListener {
       completion()
    }
}
fun Context.dpToPx(dp: Int): Int {
    // The result is truncated, so 3 dp at density 2.625 gives 7 px, not 8.
    return (dp * resources.displayMetrics.density).toInt()
}
fun JSONObject.getIntValue(s: String): Int{
    return try {
        getInt(s)
    }catch (e: Exception){
        try {
            getDouble(s).toInt()
        }catch (e: Exception){
            0
        }
    }
}
fun JSONObject.getDoubleValue(s: String): Double{
    return try {
        getDouble(s)
    }catch (e: Exception){
        0.0
    }
}
fun JSONObject.getDoubleOrNull(s: String): Double?{
    return try {
        // A JSON null reads back as the text "null", so both that and a stored string "null"
        // return null.
        if (getString(s) == "null") null else getDouble(s)
    }catch (e: Exception){
        null
    }
}
fun JSONObject.getStringOrNull(s: String): String?{
    return try {
        if (getString(s) == "null") null else getString(s)
    }catch (e: Exception){
        null
    }
}
fun JSONObject.getBoolValue(s: String): Boolean{
    return try {
        getBoolean(s)
    }catch (e: Exception){
        false
    }
}
fun Context.copyToClipboard(text: CharSequence) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("label", text)
    clipboard.setPrimaryClip(clip)
}

fun String.getAbbreviatedFromDateTime(
    dateFormat: String,
    outputFormat: String
): String? {
    // The input is parsed in the default locale, while the output is always English, so "MMM"
    // gives English month names on any device. An invalid pattern throws here, outside the try.
    val inputFormatter = SimpleDateFormat(dateFormat)
    val outputFormatter = SimpleDateFormat(outputFormat, Locale.ENGLISH)
    return try {
        val date = inputFormatter.parse(this)
        date?.let { outputFormatter.format(it) }
    } catch (e: ParseException) {
        e.printStackTrace()
        null
    }
}
