package com.teldaza.app.taxi

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polygon
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil

fun Location.toLatLng(): LatLng {
    return LatLng(latitude, longitude)
}

// Returns the bounds center if it lies inside the polygon, otherwise probes
// points stepping outward from the center in the four compass directions.
fun Polygon.getApproximateCenter(): LatLng {
    // A polygon with no points makes build() throw.
    val builder = LatLngBounds.builder()
    for (point in points) builder.include(point)
    val bounds = builder.build()
    val center = bounds.center
    // Geodesic test, so edges follow great circles.
    if (PolyUtil.containsLocation(center, points, true))
        return center
    val northEast = bounds.northeast
    val southWest = bounds.southwest
    val northWest = LatLng(northEast.latitude, southWest.longitude)
    val southWestToNorthWest =
        SphericalUtil.computeDistanceBetween(northWest, southWest)
    val northWestToNorthEast =
        SphericalUtil.computeDistanceBetween(northWest, northEast)
    val latStep = 10
    val lngStep = 10
    val latCountMax: Int = latStep
    val lngCountMax: Int = lngStep
    var latCount = 1
    var candidate: LatLng
    while (true) {
        // Round k moves k/10 of the bounds height north and south and k/10 of the width east and
        // west. For example, with 5 km tall bounds, round 3 probes 1.5 km away.
        val latStepPoint = southWestToNorthWest / latCountMax * latCount
        val lngStepPoint = northWestToNorthEast / lngCountMax * latCount
        candidate = SphericalUtil.computeOffset(center, latStepPoint, 0.0)
        if (PolyUtil.containsLocation(candidate, points, true)) return candidate
        candidate = SphericalUtil.computeOffset(center, lngStepPoint, 90.0)
        if (PolyUtil.containsLocation(candidate, points, true)) return candidate
        candidate = SphericalUtil.computeOffset(center, latStepPoint, 180.0)
        if (PolyUtil.containsLocation(candidate, points, true)) return candidate
        candidate = SphericalUtil.computeOffset(center, lngStepPoint, 270.0)
        if (PolyUtil.containsLocation(candidate, points, true)) return candidate
        // Ten rounds reach the full height or width from the center.
        if (latCount == latCountMax) break
        latCount++
    }
    // If no probe lands inside, the last west probe is returned.
    return candidate
}
