// Stand-in for Google Play services fused location (play-services-location), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

/**
 * Location from Android's LocationManager: the GPS and network providers together stand for the
 * fused provider.
 */
class FusedLocationProviderClient internal constructor(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val locationManager: LocationManager
        get() = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The LocationManager listeners of each callback. */
    private val registrations = HashMap<LocationCallback, List<LocationListener>>()

    /** Locations go to [callback] on [looper] (the calling thread's looper when null) until removed. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        if (!hasLocationPermission()) return Tasks.forException(missingPermission())
        val deliveryLooper = looper ?: Looper.myLooper()
            ?: return Tasks.forException(IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()"))
        return try {
            removeListeners(callback)
            val listeners = providers().map { provider ->
                val listener = LocationListener { location ->
                    callback.onLocationResult(LocationResult.create(listOf(location)))
                }
                // Updates here are paced only by fastestInterval and smallestDisplacement, and the
                // request's interval and priority are never read; the Play services client aims
                // for interval at the requested priority.
                locationManager.requestLocationUpdates(
                    provider, request.fastestInterval, request.smallestDisplacement, listener, deliveryLooper
                )
                listener
            }
            synchronized(registrations) { registrations[callback] = listeners }
            Tasks.forResult(null)
        } catch (e: RuntimeException) {
            removeListeners(callback)
            Tasks.forException(e)
        }
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        removeListeners(callback)
        return Tasks.forResult(null)
    }

    /** The newest last known location of the providers; null when there is none. */
    @get:SuppressLint("MissingPermission")
    val lastLocation: Task<Location>
        get() {
            if (!hasLocationPermission()) return Tasks.forException(missingPermission())
            return try {
                Tasks.forResult(newestLastKnown())
            } catch (e: RuntimeException) {
                Tasks.forException(e)
            }
        }

    /**
     * The last known location when there is one, otherwise the first new one from any provider.
     * Null when no provider is enabled. [cancellationToken] cancels the wait.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location> {
        if (!hasLocationPermission()) return Tasks.forException(missingPermission())
        try {
            // priority is never read, and any last known location is returned however old; the
            // Play services client uses priority to choose accuracy and gets a fresh fix when no
            // recent one is cached.
            newestLastKnown()?.let { return Tasks.forResult(it) }
            val enabled = providers().filter { locationManager.isProviderEnabled(it) }
            if (enabled.isEmpty()) return Tasks.forResult(null)
            val source = if (cancellationToken != null) TaskCompletionSource<Location>(cancellationToken)
            else TaskCompletionSource<Location>()
            val listeners = ArrayList<LocationListener>()
            val stop = { listeners.forEach { locationManager.removeUpdates(it) } }
            enabled.forEach { provider ->
                val listener = LocationListener { location ->
                    stop()
                    source.trySetResult(location)
                }
                listeners.add(listener)
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            }
            cancellationToken?.onCanceledRequested { stop() }
            return source.task
        } catch (e: RuntimeException) {
            return Tasks.forException(e)
        }
    }

    @SuppressLint("MissingPermission")
    private fun newestLastKnown(): Location? =
        providers().mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxWithOrNull(compareBy<Location>({ it.elapsedRealtimeNanos }, { it.time }))

    private fun providers(): List<String> {
        val all = locationManager.allProviders
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in all }
    }

    private fun removeListeners(callback: LocationCallback) {
        val old = synchronized(registrations) { registrations.remove(callback) } ?: return
        old.forEach { locationManager.removeUpdates(it) }
    }

    private fun hasLocationPermission(): Boolean =
        appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun missingPermission() =
        SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.")
}
