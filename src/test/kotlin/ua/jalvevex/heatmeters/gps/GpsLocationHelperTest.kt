package ua.jalvevex.heatmeters.gps

import android.Manifest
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

@RunWith(RobolectricTestRunner::class)
class GpsLocationHelperTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun simulateFix() {
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.0048069
            longitude = 33.4960473
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    fun simulatedFixComesBack() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        simulateFix()
        assertEquals(48.0048069 to 33.4960473, GpsLocationHelper.getCurrentLocation(app))
    }

    @Test
    fun withoutPermissionItIsNull() = runBlocking {
        simulateFix()
        assertNull(GpsLocationHelper.getCurrentLocation(app))
    }
}
