package ua.jalvevex.heatmeters.jobs

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.hoho.android.usbserial.driver.SerialMeter
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import syncserver.SyncServer
import ua.jalvevex.heatmeters.MainActivity
import ua.jalvevex.heatmeters.data.db.MeterDbHelper
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.ui.idleUntil
import ua.jalvevex.heatmeters.ui.playMbusMeter
import ua.jalvevex.heatmeters.ui.showMainActivity
import ua.jalvevex.heatmeters.usb.attachAdapter
import ua.jalvevex.heatmeters.usb.serialAdapter

/** Jobs 2, 3, 4, 5, 9 and 19 of DESIGN.md and the readout without a device, each from MainActivity's content. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReadoutJobsTest {

    /** UsbManager that records the devices the app asks permission for (Android would show its dialog). */
    @Implements(UsbManager::class)
    class RecordingUsbManager : ShadowUsbManager() {
        /**
         * The device is recorded but not granted. The app sees no permission until the test
         * re-adds the device with permission.
         */
        @Implementation
        fun requestPermission(device: UsbDevice, pi: PendingIntent) {
            requested += device.deviceName
        }

        companion object {
            /**
             * This list is kept in the companion because Robolectric creates the shadow, so the
             * test reads it through the class.
             */
            val requested = mutableListOf<String>()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val server = SyncServer(File("stubs/syncserver/users.txt"), File("stubs/syncserver/catalog.json")).start()
    /**
     * A getter, so every use looks up the shadow of the current UsbManager.
     */
    private val usb get() = shadowOf(app.getSystemService(UsbManager::class.java))

    @After
    fun tearDown() {
        // SerialMeter.answer is set on the class and outlives the test. Resetting it to silence
        // keeps one test's meter from answering in the next.
        SerialMeter.answer = { ByteArray(0) }
        server.stop()
    }

    /** The server setting first; auto-sync off, so the saved readout stays counted as unsent. */
    private fun ComposeUiTest.start(): MainActivity {
        SyncClient(app).setServerUrl(server.url)
        SyncClient(app).setAutoSyncEnabled(false)
        return showMainActivity()
    }

    private fun ComposeUiTest.read(activity: MainActivity) {
        onNodeWithText("▶ Зчитати покази").performScrollTo().performClick()
        // Waits for the start first. Waiting only for isReading to be false could pass before the
        // readout has begun.
        idleUntil { activity.viewModel.uiState.value.isReading }
        idleUntil { !activity.viewModel.uiState.value.isReading }
        // Lets the UI recompose with the final state before the assertions.
        waitForIdle()
    }

    // Job 3: ЗЧИТАТИ reads the SKS-3 through the cable, shows its values and saves the readout.
    @Test
    fun readButtonShowsTheMetersValuesAndSavesTheReadout() = runComposeUiTest {
        // The same vendor ID is detected as the RS-232 cable in the permission test.
        attachAdapter(0x1A86)
        playMbusMeter()
        val activity = start()

        onNodeWithText("▶ Зчитати покази").performScrollTo().performClick()
        idleUntil { activity.viewModel.uiState.value.isReading }
        // The stop button is checked between the two waits, while the readout is still running.
        waitForIdle()
        onNodeWithText("⏹ Зупинити", substring = true).assertExists()
        idleUntil { !activity.viewModel.uiState.value.isReading }
        waitForIdle()

        onNodeWithText("✓ Зчитано: ", substring = true).assertExists()
        onNodeWithText("100.0 Gcal").assertExists()
        onNodeWithText("123.45 т", substring = true).assertExists()
        onNodeWithText("70.0 °C / 50.0 °C (ΔT: 20.0 °C)").assertExists()
        onNodeWithText("Відправити (1)").assertExists()
        // Exactly one readout is saved, carrying the serial of the played meter.
        assertEquals(listOf("12345678"), MeterDbHelper(app).getHistory().map { it.meterSerial })

        // The meter falls silent: the failed readout leaves no result card.
        SerialMeter.answer = { ByteArray(0) }
        // This second readout fails, and the card from the first, successful one must be gone.
        read(activity)
        onNodeWithText("Лічильник не відповів", substring = true).assertExists()
        onNodeWithText("РЕЗУЛЬТАТ ЗЧИТУВАННЯ:").assertDoesNotExist()
    }

    // Job 4: the result card's archive button lists the records; a row opens the record's five cards.
    @Test
    fun archiveDialogListsTheRecordsAndOpensARecordsDetails() = runComposeUiTest {
        attachAdapter(0x1A86)
        playMbusMeter()
        val activity = start()
        read(activity)

        onNodeWithText("ДОБОВИЙ АРХІВ", substring = true).performScrollTo().performClick()
        waitForIdle()
        onNodeWithText("📊 Добовий архів", substring = true).assertExists()
        // The test expects the played meter's archive to hold a record dated the day before the
        // run. The row label is zero-padded day and month: day 5 of month 3 reads 05.03.
        val yesterday = LocalDate.now().minusDays(1)
        onNodeWithText("%02d.%02d".format(yesterday.dayOfMonth, yesterday.monthValue)).performClick()
        onNodeWithText("Добовий запис").assertExists()
        onNodeWithText("🔥 ТЕПЛОВА ЕНЕРГІЯ:").assertExists()
        onNodeWithText(yesterday.toString()).assertExists()
    }

    /** The mode dialog's SKM-1 M-Bus preset, then its port settings dialog. */
    private fun ComposeUiTest.openPortSettingsOfAPreset() {
        onNodeWithText("🤖 АВТО: Оптоголовка (Автовизначення)").performScrollTo().performClick()
        // The list is lazy, so an item far down exists only after scrolling to it.
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText("🔦 Оптоголовка СКМ-1 / Katra (4800 8E1)"))
        onNodeWithText("🔦 Оптоголовка СКМ-1 / Katra (4800 8E1)").performClick()
        onNodeWithText("🔦 СКМ-1 / Katra M-Bus (4800 8E1)").performScrollTo().performClick()
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Налаштування порту"))
        onNodeWithText("Налаштування порту").performClick()
    }

    // Job 9: a preset from the mode dialog, then the port dialog's manual baud, is what the next readout opens the port with.
    @Test
    fun modeAndPortDialogsSaveAManualConfigTheNextReadoutUses() = runComposeUiTest {
        // The default adapter here, not the one with the vendor ID the other tests pass.
        attachAdapter()
        playMbusMeter()
        val activity = start()

        openPortSettingsOfAPreset()
        // 2400 replaces the preset's 4800. Both the raw log and the evidence below must show it.
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText("2400"))
        onNodeWithText("2400").performClick()
        onNodeWithText("Зберегти").performClick()
        read(activity)

        val saved = MeterDbHelper(app).getHistory().single()
        // The raw log is the failure message, so a mismatch shows what the readout did log.
        assertTrue(saved.rawLog, saved.rawLog!!.contains("Зчитування: MBUS: 2400 8E1 (DTR=0, RTS=1); "))
        assertTrue(activity.viewModel.uiState.value.lastResult!!.sourceEvidence!!.contains("\"baudRate\":2400"))
    }

    // Job 9's probe: the port dialog's Тест sends the preset's request and the log dialog shows the meter's answer.
    @Test
    fun portDialogsTestShowsTheMetersAnswerInTheLog() = runComposeUiTest {
        attachAdapter()
        playMbusMeter()
        val activity = start()

        openPortSettingsOfAPreset()
        onNodeWithText("Тест").performClick()
        idleUntil { activity.viewModel.uiState.value.isReading }
        idleUntil { !activity.viewModel.uiState.value.isReading }
        waitForIdle()

        onNodeWithText("Отримано ", substring = true).assertExists()
    }

    // Job 2: a cable without permission is detected, auto follows it, Підключити asks Android; once granted its type shows.
    @Test
    @Config(shadows = [RecordingUsbManager::class])
    fun attachedCableIsDetectedAutoFollowsItAndPermissionIsAsked() = runComposeUiTest {
        val activity = start()
        val cable = serialAdapter(0x1A86)
        // Added without permission, so Підключити has to ask Android.
        usb.addOrUpdateUsbDevice(cable, false)

        onNodeWithText("Підключити").performScrollTo().performClick()
        idleUntil { activity.viewModel.uiState.value.isUsbConnected }
        waitForIdle()
        onNodeWithText("🤖 АВТО: Шнур (COM-кабель RS-232)").assertExists()
        onNodeWithText("⚠️ Потрібен дозвіл на USB!", substring = true).assertExists()
        // Exactly one request, and it is for this cable.
        assertEquals(listOf(cable.deviceName), RecordingUsbManager.requested)

        // Re-adding the device with true is how the test grants the permission.
        usb.addOrUpdateUsbDevice(cable, true)
        onNodeWithText("🤖 АВТО: Шнур (COM-кабель RS-232)").performScrollTo().performClick()
        onNodeWithText("Закрити").performClick()
        // The ready status is checked only after the mode dialog has been opened and closed again.
        onNodeWithText("🟢 🔌 ШНУР (COM-кабель RS-232) готовий. Режим: АВТО-ШНУР. Тисніть ЗЧИТАТИ.").assertExists()
    }

    // Job 5: archive type, days (preset, then the custom dialog, which keeps them within 730) and hours are kept for the next MainActivity.
    @Test
    fun archiveSettingsAreKeptAcrossANewMainActivity() {
        // Two separate sessions, so the second one gets a new MainActivity and can only see
        // settings that were persisted.
        runComposeUiTest {
            start()
            onNodeWithText("180").performScrollTo().performClick()
            onNodeWithText("✏️ Вручну").performScrollTo().performClick()
            // 1000 is over the limit. The second session expects it stored as 730.
            onNode(hasText("180") and hasSetTextAction()).performTextReplacement("1000")
            onNodeWithText("Застосувати").performClick()
            onNodeWithText("⏱️ Погодинний").performScrollTo().performClick()
            onNodeWithText("72 год").performScrollTo().performClick()
        }
        runComposeUiTest {
            start()
            onNodeWithText("⏱️ Погодинний").assertIsSelected()
            onNodeWithText("72 год").assertIsSelected()
            // The day setting is checked under the daily type, so the test switches back to it
            // first.
            onNodeWithText("📊 Добовий").performScrollTo().performClick()
            onNodeWithText("✏️ Вручну: 730 дн.").assertIsSelected()
        }
    }

    // Job 19: the status card's header opens the raw panel with the readout's lines and closes it.
    @Test
    fun rawBytesPanelTogglesAndShowsTheReadoutsLines() = runComposeUiTest {
        attachAdapter(0x1A86)
        playMbusMeter()
        val activity = start()
        read(activity)

        onNodeWithText("сирий лог скорочений", substring = true).performScrollTo().performClick()
        onNodeWithText("M-Bus RX (", substring = true).assertExists()
        // Clicking the header a second time closes the panel that the first click opened.
        onNodeWithText("лічильник готовий до зчитування").performClick()
        onNodeWithText("M-Bus RX (", substring = true).assertDoesNotExist()
    }

    // The harmless mistake: the adapter is pulled out before ЗЧИТАТИ; the message shows and nothing is saved.
    @Test
    fun readoutWithTheDeviceGoneShowsTheMessageAndSavesNothing() = runComposeUiTest {
        val cable = serialAdapter(0x1A86)
        // The cable is present and permitted at start and removed before the click. The check must
        // therefore happen when ЗЧИТАТИ is pressed.
        usb.addOrUpdateUsbDevice(cable, true)
        start()
        usb.removeUsbDevice(cable)

        onNodeWithText("▶ Зчитати покази").performScrollTo().performClick()
        waitForIdle()

        onNodeWithText("USB-оптоголовка або кабель не підключені до телефону!").assertExists()
        // With nothing saved, the send button shows nothing left to send.
        onNodeWithText("Усе відправлено").assertExists()
        assertTrue(MeterDbHelper(app).getHistory().isEmpty())
    }
}
