/*
 * Serves as the timeout step of a suspended location request and finishes it with whatever
 * fallback position is available.
 */
package com.example.papasapp

import android.location.LocationListener
import android.location.LocationManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// On timeout, stops listening and falls back to a recent last-known location (or null).
internal class LocationTimeoutTask(
    private val continuation: CancellableContinuation<Pair<Double, Double>?>,
    private val locationManager: LocationManager,
    private val locationListener: LocationListener,
    private val maxAgeMs: Long
) : Runnable {
    override fun run() {
        // This check makes the task a no-op if the continuation has already resumed or been
        // cancelled, so it never resumes it a second time.
        if (continuation.isActive) {
            locationManager.removeUpdates(locationListener)
            val lastKnown = getRecentLastKnownLocation(locationManager, maxAgeMs)
                ?.let { Pair(it.latitude, it.longitude) }
            continuation.resume(lastKnown)
        }
    }
}
