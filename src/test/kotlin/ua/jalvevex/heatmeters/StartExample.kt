package ua.jalvevex.heatmeters

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syncserver.SyncServer
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.ui.playMbusMeter
import ua.jalvevex.heatmeters.ui.showMainActivity
import ua.jalvevex.heatmeters.usb.attachAdapter

/**
 * The start example, not a test (the test command does not run it): the app under Robolectric, its
 * host, with the replacement sync server on loopback and an optical head on USB whose meter answers
 * M-Bus. Writes the screen at a phone's size to target/start.png and prints the startup log.
 *
 *     mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // This server is stopped only on the last line, after the screen and log are written.
        val server = SyncServer(File("stubs/syncserver/users.txt"), File("stubs/syncserver/catalog.json")).start()
        SyncClient(app).setServerUrl(server.url)
        // The adapter and the meter's M-Bus answers are set up before the activity is shown, so
        // the activity finds the head when it starts.
        attachAdapter()
        playMbusMeter()
        runDesktopComposeUiTest(width = 412, height = 915) {
            val activity = showMainActivity()
            // Lets composition and startup work settle, so the captured image and the printed log
            // show the finished startup.
            waitForIdle()
            // The start.png system property overrides the output path.
            val png = File(System.getProperty("start.png", "target/start.png"))
            ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", png)
            // The list is printed in reverse, from its last entry to its first.
            activity.viewModel.uiState.value.logs.reversed().forEach(::println)
            println("Screen written to ${png.absolutePath}; sync server at ${server.url}")
        }
        server.stop()
    }
}
