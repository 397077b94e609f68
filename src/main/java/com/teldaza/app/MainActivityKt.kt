/*
 * Lenient JSONObject lookups: a missing or wrongly typed key gives an empty string or null instead
 * of throwing.
 */
@file:JvmName("MainActivityKt")

package com.teldaza.app

import org.json.JSONObject

fun JSONObject.getStringValue(s: String): String {
    try {
     return    getString(s)
    }
    catch (e:Exception){
        return ""
    }

}
fun JSONObject.getJSONObjectOrNull(s:String): JSONObject? {
    return  try{
        getJSONObject(s)
    }catch (e:Exception){
        null
    }
}
