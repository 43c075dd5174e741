/*
 * Drives MainActivity's Compose content under Robolectric against a local SyncServer loaded from
 * the stub users and catalog files, with one scenario per test. Each test first points
 * SyncClient's server URL at that server. It then arranges device state, such as the USB adapter,
 * a scripted meter reply, a location fix, saved readouts or preferences, before calling
 * showMainActivity, since the activity picks them up when it starts. Tests click through dialogs
 * by their visible labels and check both the screen and the view model's uiState. They use
 * idleUntil to wait for background work such as the catalog download.
 */
package ua.jalvevex.heatmeters.jobs

import android.Manifest
import android.content.ClipboardManager
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.hoho.android.usbserial.driver.SerialMeter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import syncserver.SyncServer
import ua.jalvevex.heatmeters.data.db.MeterDbHelper
import ua.jalvevex.heatmeters.gps.simulateFix
import ua.jalvevex.heatmeters.protocol.MeterFamily
import ua.jalvevex.heatmeters.protocol.ReadoutResult
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.ui.idleUntil
import ua.jalvevex.heatmeters.ui.playMbusMeter
import ua.jalvevex.heatmeters.ui.showMainActivity
import ua.jalvevex.heatmeters.usb.attachAdapter

/** Jobs 6, 7, 8, 17 and 18 of DESIGN.md, each from MainActivity's content against the replacement server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly started
     * server, which tearDown stops again.
     */
    private val server = SyncServer(File("stubs/syncserver/users.txt"), File("stubs/syncserver/catalog.json")).start()

    @After
    fun tearDown() {
        server.stop()
        // The meter reply is stored on a shared object that outlives this instance; resetting it
        // to an empty reply stops one test's scripted meter from answering in the next test.
        SerialMeter.answer = { ByteArray(0) }
    }

    // --- Building and meter family (jobs 6, 7) ---

    @Test
    fun buildingChosenInTheAddressDialogIsReadWithItsFamilyAndTheFamilyChipIsKept() = runComposeUiTest {
        SyncClient(app).setServerUrl(server.url)
        attachAdapter()
        playMbusMeter()
        val activity = showMainActivity()
        // Waits for the catalog to arrive from the server, because the address dialog lists
        // catalog buildings and the building clicked below comes from that list.
        idleUntil { activity.viewModel.uiState.value.logs.any { "каталог з сервера" in it } }

        onNodeWithText("Будинок не обрано", substring = true).performScrollTo().performClick()
        onNodeWithText("пр-т Університетський, 14 (пр-т Гагаріна)").performClick()
        // A different family chip is picked after the building: the asserts below expect this chip
        // choice to be stored in preferences while the readout itself runs with the building's own
        // family, MBUS.
        onNodeWithText(MeterFamily.ERGOMERA.title).performScrollTo().performClick()
        onNodeWithText("▶ Зчитати покази").performScrollTo().performClick()
        // lastReadingId is set only once the readout has been saved, so it marks the end of the
        // whole read.
        idleUntil { activity.viewModel.uiState.value.lastReadingId != null }
        waitForIdle()

        assertEquals("ERGOMERA", app.getSharedPreferences("heat_meter_prefs", 0).getString("pref_meter_family", null))
        onNodeWithText("пр-т Університетський, 14 (пр-т Гагаріна)").assertExists()
        assertTrue(activity.viewModel.uiState.value.logs.any { "▶ Зчитування: ${MeterFamily.MBUS.title}" in it })
        assertEquals("пр-т Університетський, 14 (пр-т Гагаріна)", activity.viewModel.uiState.value.history.first().address)
    }

    @Test
    fun gpsPromptConfirmsTheNearestCatalogBuilding() = runComposeUiTest {
        SyncClient(app).setServerUrl(server.url)
        // Permission and a simulated fix are set up before the activity starts, so the GPS lookup
        // has a position to compare with the catalog coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        simulateFix(app, 47.9387, 33.4094)
        val activity = showMainActivity()
        idleUntil { activity.viewModel.uiState.value.logs.any { "каталог з сервера" in it } }

        onNodeWithText("Будинок не обрано", substring = true).performScrollTo().performClick()
        onNodeWithText("📍 Найближчий будинок (GPS)").performClick()
        idleUntil { activity.viewModel.uiState.value.showGpsPrompt }
        waitForIdle()
        onNodeWithText("Ви поруч з будинком", substring = true).assertExists()
        // The building name can appear in more than one node; hasClickAction narrows the match to
        // the clickable entry in the prompt.
        onNode(hasText("вул. Володимира Великого, 18") and hasClickAction()).performScrollTo().performClick()

        // Confirming closes the prompt and leaves the chosen building shown as the selection.
        onNodeWithText("Ви поруч з будинком", substring = true).assertDoesNotExist()
        onNodeWithText("вул. Володимира Великого, 18").assertExists()
    }

    // --- Map (job 8) ---

    /** Robolectric's WebView shadow that also keeps the last one that loaded a page, for the map dialog's WebView. */
    @Implements(WebView::class)
    class LastWebView : ShadowWebView() {
        /**
         * Runs the normal shadow load first and then records this instance, because the test has
         * no other handle on the WebView created inside the dialog.
         */
        @Implementation
        override fun loadUrl(url: String) {
            super.loadUrl(url)
            last = this
        }

        companion object {
            /**
             * Static, so the test method can read it after Compose has created the WebView; it
             * keeps its value until another load replaces it.
             */
            var last: LastWebView? = null
        }
    }

    @Test
    @Config(shadows = [LastWebView::class])
    fun mapDialogLoadsTheServersMapPage() = runComposeUiTest {
        SyncClient(app).setServerUrl(server.url)
        showMainActivity()
        onNodeWithText("Карта").performClick()
        waitForIdle()
        // The dialog must load the configured server URL with /map appended.
        assertEquals("${server.url}/map", LastWebView.last?.lastLoadedUrl)
    }

    // --- Logs (job 17) ---

    @Test
    fun logsDialogCopiesAndClearsAndAReadoutsRawLogOpens() = runComposeUiTest {
        SyncClient(app).setServerUrl(server.url)
        // The readout is saved with a raw protocol log before start, so it appears in history; the
        // helper is closed right after its one use.
        MeterDbHelper(app).run { saveReadout(ReadoutResult(true, serialNumber = "5190351"), "вул. Шевченка 1", "> 10 5B FE 59 16\n< E5"); close() }
        showMainActivity()

        onNodeWithText("📜 Журнал", substring = true).performScrollTo().performClick()
        onNodeWithContentDescription("Копіювати журнал").performClick()
        // Reads back what the copy button put on the system clipboard; the header checked below
        // must be part of the copied log.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, "ВІДНОВЛЕННЯ НАЛАШТУВАНЬ ПІСЛЯ ЗАПУСКУ" in clip)
        onNodeWithContentDescription("Очистити журнал").performClick()
        // After clearing, the old entry is gone and the log holds only the cleared notice.
        onNodeWithText("ВІДНОВЛЕННЯ НАЛАШТУВАНЬ ПІСЛЯ ЗАПУСКУ", substring = true).assertDoesNotExist()
        onNodeWithText("Журнал очищено", substring = true).assertExists()
        onNodeWithText("Закрити").performClick()

        onNodeWithText("📋 Історія зчитувань").performScrollTo().performClick()
        onNodeWithText("📜 Лог").performClick()
        // The raw-log dialog's title combines the saved address and serial, and its body shows the
        // request line saved with the readout.
        onNodeWithText("Протокол: вул. Шевченка 1 (№ 5190351)").assertExists()
        onNodeWithText("> 10 5B FE 59 16").assertExists()
    }

    // --- Theme (job 18) ---

    @Test
    fun themeSwitchFlipsAndIsKeptForTheNextStart() = runComposeUiTest {
        SyncClient(app).setServerUrl(server.url)
        val prefs = app.getSharedPreferences("reader_appearance", 0)
        // commit() writes synchronously, so the dark setting is stored before the activity reads
        // it.
        prefs.edit().putBoolean("dark", true).commit()
        showMainActivity()
        // The sun icon shows while dark is on; tapping it switches to light, and the icon becomes
        // the moon.
        onNodeWithText("☀").performClick()
        onNodeWithText("🌙").assertExists()
        // The default of true means this passes only if the switch actually wrote false.
        assertFalse(prefs.getBoolean("dark", true))
    }
}
