/*
 * Reads the device position for a sale or a delivery. getCurrentLocation answers at once with a
 * recent last-known fix when there is one; otherwise it waits for one fresh fix from an enabled
 * provider for up to timeoutMillis (CurrentLocationListener), then falls back to a recent
 * last-known fix or null (LocationTimeoutTask). Without location permission it returns null.
 */
package com.example.papasapp

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// A last-known fix older than this is not taken as the current position.
private const val LAST_KNOWN_MAX_AGE_MS = 2 * 60 * 1000L

/** The newest last-known fix of the enabled providers that is at most maxAgeMs old, or null. */
@SuppressLint("MissingPermission")
fun getRecentLastKnownLocation(locationManager: LocationManager, maxAgeMs: Long): Location? {
    val now = System.currentTimeMillis()
    return locationManager.getProviders(true)
        .mapNotNull { locationManager.getLastKnownLocation(it) }
        .filter { now - it.time <= maxAgeMs }
        .maxByOrNull { it.time }
}

/** Latitude and longitude of the device, or null when no fix is obtained in time. */
@SuppressLint("MissingPermission")
suspend fun getCurrentLocation(context: Context, timeoutMillis: Long): Pair<Double, Double>? {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (!fine && !coarse) return null
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    getRecentLastKnownLocation(locationManager, LAST_KNOWN_MAX_AGE_MS)?.let { return it.latitude to it.longitude }
    // GPS needs the fine permission; the network provider works with either.
    val providers = if (fine) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER)
    val provider = providers.firstOrNull { locationManager.isProviderEnabled(it) } ?: return null
    return withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val handler = Handler(Looper.getMainLooper())
            val timeout = Ref.ObjectRef<Runnable>()
            val listener = CurrentLocationListener(cont, handler, timeout, locationManager)
            timeout.element = LocationTimeoutTask(cont, locationManager, listener, LAST_KNOWN_MAX_AGE_MS)
            cont.invokeOnCancellation(LocationCancellationHandler(handler, timeout, locationManager, listener))
            handler.postDelayed(timeout.element, timeoutMillis)
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        }
    }
}
