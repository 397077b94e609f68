/*
 * Describes one travel car record, built either field by field or from a JSONObject, and is
 * Serializable so CarsList can carry it.
 */
package com.teldaza.app.travel

import com.teldaza.app.getDoubleValue
import com.teldaza.app.getIntValue
import com.teldaza.app.getStringValue
import org.json.JSONObject
import java.io.Serializable

data class TravelCar (
    val id : Int,
    val ciudad : Int,
    val destino : Int,
    val ciudadpr : String,
    val ciudadprEN : String,
    val bilpr : Double
    ) : Serializable{
    /**
     * Reads each property from the JSON key of the same name, in declaration order, through the
     * typed value helpers.
     */
    constructor (json : JSONObject) : this(
        json.getIntValue("id"),
        json.getIntValue("ciudad"),
        json.getIntValue("destino"),
        json.getStringValue("ciudadpr"),
        json.getStringValue("ciudadprEN"),
        json.getDoubleValue("bilpr")
    )
}
