/*
 * Renders ReaderScreen directly from a ReaderViewModel, without MainActivity, and checks the read
 * button while no USB adapter is attached. The application is provided as LocalContext for the
 * composable. The server URL is set to the local server before the view model is created.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syncserver.SyncServer
import ua.jalvevex.heatmeters.sync.SyncClient

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = SyncServer(File("stubs/syncserver/users.txt"), File("stubs/syncserver/catalog.json")).start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun readButtonIsDisabledWhileNoUsbDeviceIsAttached() = runComposeUiTest {
        SyncClient(app).setServerUrl(server.url)
        val viewModel = ReaderViewModel(app)
        setContent { CompositionLocalProvider(LocalContext provides app) { ReaderScreen(viewModel) } }

        // The same text might also appear outside the button; requiring Role.Button picks the
        // button itself, which must be disabled.
        onNode(hasText("USB не підключено") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
            .assertIsNotEnabled()
    }
}
