package com.teldaza.app

import com.google.android.gms.maps.model.LatLng

/**
 Data class representing a polygon item.

 @property tag The tag associated with the polygon.
 @property name The name of the polygon.
 @property points The list of latitude and longitude points defining the polygon.

 */
data class PolygonItem(val tag: String, val name: String, val name_ar: String, val rName: String, val rName_ar: String, val points: List<LatLng>)
