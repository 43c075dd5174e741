package ua.jalvevex.heatmeters

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syncserver.SyncServer
import ua.jalvevex.heatmeters.data.db.MeterDbHelper
import ua.jalvevex.heatmeters.protocol.ReadoutResult
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.ui.showMainActivity

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = SyncServer(File("stubs/syncserver/users.txt"), File("stubs/syncserver/catalog.json")).start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun startShowsTheScreenWithTheStartupLogAndTheUnsyncedCount() = runComposeUiTest {
        SyncClient(app).setServerUrl(server.url)
        MeterDbHelper(app).saveReadout(ReadoutResult(true, serialNumber = "5190351"), "вул. Шевченка 1")

        showMainActivity()

        onNodeWithText("Відправити (1)").assertExists()
        onNodeWithText("📜 Журнал", substring = true).performScrollTo().performClick()
        onNodeWithText("ВІДНОВЛЕННЯ НАЛАШТУВАНЬ ПІСЛЯ ЗАПУСКУ", substring = true).assertExists()
    }
}
