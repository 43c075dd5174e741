package ua.jalvevex.heatmeters

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ua.jalvevex.heatmeters.ui.ReaderScreen
import ua.jalvevex.heatmeters.ui.ReaderViewModel

class MainActivity : ComponentActivity() {

    /**
     * Lazy, so it is built on first access in onCreate or later. While the Activity is being
     * constructed, application is not yet set.
     */
    val viewModel by lazy { ReaderViewModel(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The GPS search of the nearest building needs the location permission.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The user may grant only the coarse permission. GpsLocationHelper then falls back to
            // the network provider alone.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        }
        setContent { ReaderScreen(viewModel) }
    }
}
