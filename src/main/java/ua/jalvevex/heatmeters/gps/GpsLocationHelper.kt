package ua.jalvevex.heatmeters.gps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Only reads a location: the permission must already be granted (the Activity asks for it). Fine
 * permission uses GPS then the network provider, coarse the network provider only.
 */
object GpsLocationHelper {
    private const val CURRENT_FIX_TIMEOUT_MS = 10_000L

    /** (latitude, longitude) of a current fix, else of the freshest last known one; null when there is none. */
    suspend fun getCurrentLocation(context: Context): Pair<Double, Double>? {
        val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Without either permission the LocationManager calls would throw SecurityException, so
        // this returns early instead.
        if (!fine && !coarse) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        return try {
            val allowed = if (fine) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER) else listOf(LocationManager.NETWORK_PROVIDER)
            // Keeps the order GPS before network and drops providers that are disabled. If none
            // remain, both the fix and the fallback below are null.
            val providers = allowed.filter { it in manager.getProviders(true) }
            // Only the first remaining provider is asked for a current fix. The others supply last
            // known fixes only.
            val current = providers.firstOrNull()?.let { provider ->
                withTimeoutOrNull(CURRENT_FIX_TIMEOUT_MS) {
                    suspendCancellableCoroutine<Location?> { cont ->
                        val signal = CancellationSignal()
                        // When the 10 s timeout cancels the coroutine, the pending request is
                        // cancelled too, so the callback cannot resume it later.
                        cont.invokeOnCancellation { signal.cancel() }
                        // The executor runs the callback on the thread that delivers it. A null
                        // fix resumes with null.
                        manager.getCurrentLocation(provider, signal, { it.run() }) { cont.resume(it) }
                    }
                }
            }
            // A timeout or a null fix falls back to the most recent last known fix, compared by
            // time across every remaining provider.
            val location = current ?: providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            location?.let { it.latitude to it.longitude }
        } catch (e: SecurityException) {
            null
        }
    }
}
