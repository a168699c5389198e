/*
 * Resumes a suspended coroutine with the first location fix as a latitude/longitude pair. Before
 * resuming, it cancels the pending timeout runnable on the handler and unregisters itself from the
 * location manager.
 */
package com.example.papasapp

import android.location.Location
import android.location.LocationManager
import android.os.Handler
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class CurrentLocationListener(
    private val cont: CancellableContinuation<Pair<Double, Double>?>,
    private val handler: Handler,
    private val timeout: Ref.ObjectRef<java.lang.Runnable>,
    private val locationManager: LocationManager
) : android.location.LocationListener {

    override fun onLocationChanged(location: Location) {
        // Checking isActive keeps a fix that arrives after the continuation has finished from
        // resuming it again.
        if (cont.isActive) {
            // The timeout runnable must be stored before any fix arrives, or this throws
            // UninitializedPropertyAccessException.
            handler.removeCallbacks(
                timeout.element
                    ?: throw UninitializedPropertyAccessException("lateinit property timeout has not been initialized")
            )
            locationManager.removeUpdates(this)
            cont.resume(location.latitude to location.longitude)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
