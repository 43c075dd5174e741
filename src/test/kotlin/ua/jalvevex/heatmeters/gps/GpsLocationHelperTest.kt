/*
 * Checks GpsLocationHelper.getCurrentLocation against a GPS fix simulated through Robolectric's
 * LocationManager shadow. With fine-location permission granted it returns the coordinates as a
 * pair. Without the grant it returns null, even though a fix exists.
 */
package ua.jalvevex.heatmeters.gps

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Enables the GPS provider and gives it a fresh fix at lat/lon. */
fun simulateFix(app: Context, lat: Double, lon: Double) {
    val manager = app.getSystemService(LocationManager::class.java)
    // The provider is turned on before the fix is pushed.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        // Both the wall-clock and boot-relative timestamps are set to now, so the fix has no age
        // by either clock.
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

@RunWith(RobolectricTestRunner::class)
class GpsLocationHelperTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun simulatedFixComesBack() = runBlocking {
        // The permission is granted before the fix is simulated.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        simulateFix(app, 48.0048069, 33.4960473)
        // The expected value is an exact latitude-longitude Pair.
        assertEquals(48.0048069 to 33.4960473, GpsLocationHelper.getCurrentLocation(app))
    }

    @Test
    fun withoutPermissionItIsNull() = runBlocking {
        // The fix is the same as in the test above, but with no grant. Robolectric gives each test
        // a fresh application, so no permission carries over.
        simulateFix(app, 48.0048069, 33.4960473)
        assertNull(GpsLocationHelper.getCurrentLocation(app))
    }
}
