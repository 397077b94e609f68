// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment showing a plain view in place of the map. [getMapAsync] hands its [GoogleMap] to the
 * callback from the main looper once the fragment's view exists.
 */
open class SupportMapFragment : Fragment() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val waiting = ArrayList<OnMapReadyCallback>()
    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setBackgroundColor(0xFFE8E4DC.toInt()) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { deliver(it) }
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view == null) waiting.add(callback) else deliver(callback)
    }

    private fun deliver(callback: OnMapReadyCallback) {
        mainHandler.post {
            if (view == null) {
                waiting.add(callback)
                return@post
            }
            val current = map
            val googleMap = current ?: GoogleMap(requireContext()).also { map = it }
            callback.onMapReady(googleMap)
            // A new map settles its first camera after loading, so it reports idle once.
            if (current == null) googleMap.scheduleCameraIdle()
        }
    }
}
