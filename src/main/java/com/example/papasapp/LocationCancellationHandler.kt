/*
 * Cleanup callback that takes an optional cause, ignores it, and always unschedules the timeout
 * runnable and stops location updates.
 */
package com.example.papasapp

import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import kotlin.jvm.internal.Ref

internal class LocationCancellationHandler(
    private val handler: Handler,
    private val timeout: Ref.ObjectRef<Runnable>,
    private val locationManager: LocationManager,
    private val locationListener: LocationListener
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The timeout is read through a shared reference and must be set before this runs;
        // otherwise an UninitializedPropertyAccessException is thrown and no cleanup happens.
        val runnable: Runnable = timeout.element
            ?: throw UninitializedPropertyAccessException("lateinit property timeout has not been initialized")
        handler.removeCallbacks(runnable)
        locationManager.removeUpdates(locationListener)
    }
}
