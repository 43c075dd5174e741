/*
 * Tests ReaderViewModel without any UI: a full meter readout against a scripted M-Bus reply,
 * auto-sync after a login, settings that persist into a new view model, and login success or
 * failure. Each test points the server URL at the local server in setUp. Readouts run through
 * readMeter and wait on uiState with idleUntil. tearDown resets the scripted meter reply and stops
 * the server.
 */
package ua.jalvevex.heatmeters.ui

import com.hoho.android.usbserial.driver.SerialMeter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syncserver.SyncServer
import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.MeterFamily
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.usb.SerialConfig
import ua.jalvevex.heatmeters.usb.attachAdapter

@RunWith(RobolectricTestRunner::class)
class ReaderViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = SyncServer(File("stubs/syncserver/users.txt"), File("stubs/syncserver/catalog.json")).start()

    @Before
    fun setUp() {
        // Every run first points the server setting at the replacement server on loopback.
        SyncClient(app).setServerUrl(server.url)
    }

    @After
    fun tearDown() {
        SerialMeter.answer = { ByteArray(0) }
        server.stop()
    }

    /**
     * Sets the family and serial preset explicitly, so the read does not depend on stored
     * settings, then waits until reading has stopped and a result exists.
     */
    private fun readMeter(vm: ReaderViewModel) {
        vm.selectMeterFamily(MeterFamily.MBUS)
        vm.updateSerialConfig(SerialConfig.PRESET_SKS3_MBUS_9600_8N1)
        vm.startReading()
        idleUntil { !vm.uiState.value.isReading && vm.uiState.value.lastResult != null }
    }

    @Test
    fun readoutEndsInResultHistoryRowAndOneUnsyncedReading() {
        // With auto-sync off, the readout stays unsent and the server must receive nothing.
        SyncClient(app).setAutoSyncEnabled(false)
        attachAdapter()
        playMbusMeter()
        val vm = ReaderViewModel(app)
        readMeter(vm)

        val state = vm.uiState.value
        val result = state.lastResult!!
        assertTrue(result.errorMessage, result.success)
        assertEquals("12345678", result.serialNumber)
        assertEquals(100.0, result.readings.energyTotal, 0.001)
        assertEquals(1, state.history.size)
        // lastReadingId must point at the single new history row.
        assertEquals(state.lastReadingId, state.history.first().id)
        assertFalse(state.history.first().isSynced)
        assertEquals(1, state.unsyncedCount)
        assertTrue(state.history.first().rawLog!!.isNotEmpty())
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun withAutoSyncOnTheReadoutIsSentAndItsRowSynced() {
        val client = SyncClient(app)
        client.setAutoSyncEnabled(true)
        attachAdapter()
        playMbusMeter()
        val vm = ReaderViewModel(app)
        // Logs in and waits for it to finish before reading, so auto-sync can send right after the
        // readout is saved.
        vm.login("operator", "field2024")
        idleUntil { vm.uiState.value.isLoggedIn }
        readMeter(vm)
        // Sending follows the end of the read, so this second wait is needed before checking the
        // synced state.
        idleUntil { vm.uiState.value.history.firstOrNull()?.isSynced == true }

        assertEquals(0, vm.uiState.value.unsyncedCount)
        assertTrue(vm.uiState.value.lastReadingIsSynced)
        assertEquals(1, server.received.size)
        assertEquals("12345678", server.received.single().get("meterSerial").asString)
    }

    @Test
    fun settingsSurviveANewViewModel() {
        val vm = ReaderViewModel(app)
        vm.updateSerialConfig(SerialConfig.PRESET_COM_MULTICAL_9600_8N1)
        vm.setArchiveType(ArchiveType.HOURLY)
        vm.setArchiveDays(45)
        vm.setArchiveHours(72)
        vm.selectMeterFamily(MeterFamily.KMP)
        // Saves the server URL, auto-sync off and an operator name along with the settings changed
        // above.
        vm.saveSettings(server.url, false, "Петренко Іван")

        // A fresh view model must load back every value set above from storage.
        val again = ReaderViewModel(app).uiState.value
        assertEquals(SerialConfig.PRESET_COM_MULTICAL_9600_8N1, again.serialConfig)
        assertEquals(ArchiveType.HOURLY, again.archiveType)
        assertEquals(45, again.archiveDays)
        assertEquals(72, again.archiveHours)
        assertEquals(MeterFamily.KMP, again.selectedMeterFamily)
        assertEquals(server.url, again.serverUrl)
        assertFalse(SyncClient(app).isAutoSyncEnabled())
        assertEquals("Петренко Іван", SyncClient(app).getOperatorName())
    }

    @Test
    fun loginSetsLoggedInAndAWrongPasswordLeavesItFalseWithTheServersMessage() {
        val vm = ReaderViewModel(app)
        vm.login("operator", "wrong")
        // Waits for the server's rejection to be stored as the login error.
        idleUntil { vm.uiState.value.loginError != null }
        assertFalse(vm.uiState.value.isLoggedIn)
        assertEquals("Невірний логін або пароль", vm.uiState.value.loginError)

        vm.login("operator", "field2024")
        // Waits for both flags, so the asserts never see a half-finished login.
        idleUntil { !vm.uiState.value.isLoggingIn && vm.uiState.value.isLoggedIn }
        assertEquals("operator", vm.uiState.value.loggedInUsername)
        assertEquals("Петренко Іван (Польовий інженер)", vm.uiState.value.loggedInFullName)
        // A successful login clears the error left by the earlier failure.
        assertEquals(null, vm.uiState.value.loginError)
    }
}
