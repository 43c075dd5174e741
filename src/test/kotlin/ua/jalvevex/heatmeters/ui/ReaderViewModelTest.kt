package ua.jalvevex.heatmeters.ui

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.hoho.android.usbserial.driver.SerialMeter
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import syncserver.SyncServer
import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.MeterFamily
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.usb.SerialConfig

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

    /** Runs the main looper until done() holds; the ViewModel's coroutines resume there. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** An FTDI adapter on Android's UsbManager, permission granted. */
    private fun attachAdapter() {
        val serialReader = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?): String = "A10K5T2Q"
        }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART", "6.00",
            arrayOf<UsbConfiguration>(), "A10K5T2Q", false, false, false, false, false).build(serialReader)
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    }

    /** M-Bus type G date: day and the year's low 3 bits in the first byte, month and its high 4 bits in the second. */
    private fun typeG(date: LocalDate): List<Int> {
        val y = date.year - 2000
        return listOf(date.dayOfMonth or ((y and 0x07) shl 5), date.monthValue or ((y shr 3) shl 4))
    }

    /**
     * An SKS-3 answering M-Bus: E5 to SND_NKE and SND_UD, and to REQ_UD2 a long RSP_UD frame (CI 0x72)
     * of meter 12345678: 100.0 Gcal (116300 kWh), 123.45 m3, T1 70.0, T2 50.0, today's date, and
     * storage 1 dated yesterday.
     */
    private fun playMbusMeter() {
        val today = LocalDate.now()
        val body = listOf(0x08, 0x00, 0x72, 0x78, 0x56, 0x34, 0x12, 0x2C, 0x2D, 0x01, 0x04, 0x01, 0x00, 0x00, 0x00) +
            listOf(0x0C, 0x06, 0x00, 0x63, 0x11, 0x00) +
            listOf(0x0C, 0x14, 0x45, 0x23, 0x01, 0x00) +
            listOf(0x0A, 0x5A, 0x00, 0x07) +
            listOf(0x0A, 0x5E, 0x00, 0x05) +
            listOf(0x02, 0x6C) + typeG(today) +
            listOf(0x42, 0x6C) + typeG(today.minusDays(1)) +
            listOf(0x4C, 0x06, 0x00, 0x62, 0x11, 0x00)
        val frame = (listOf(0x68, body.size, body.size, 0x68) + body + listOf(body.sum() and 0xFF, 0x16))
            .map { it.toByte() }.toByteArray()
        SerialMeter.answer = { written ->
            val first = written.firstOrNull()?.toInt()?.and(0xFF)
            val c = written.getOrNull(if (first == 0x68) 4 else 1)?.toInt()?.and(0xFF)
            when {
                first == 0x10 && (c == 0x5B || c == 0x7B) -> frame
                first == 0x10 || first == 0x68 -> byteArrayOf(0xE5.toByte())
                else -> ByteArray(0)
            }
        }
    }

    private fun readMeter(vm: ReaderViewModel) {
        vm.selectMeterFamily(MeterFamily.MBUS)
        vm.updateSerialConfig(SerialConfig.PRESET_SKS3_MBUS_9600_8N1)
        vm.startReading()
        idleUntil { !vm.uiState.value.isReading && vm.uiState.value.lastResult != null }
    }

    @Test
    fun readoutEndsInResultHistoryRowAndOneUnsyncedReading() {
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
        vm.login("operator", "field2024")
        idleUntil { vm.uiState.value.isLoggedIn }
        readMeter(vm)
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
        vm.saveSettings(server.url, false, "Петренко Іван")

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
        idleUntil { vm.uiState.value.loginError != null }
        assertFalse(vm.uiState.value.isLoggedIn)
        assertEquals("Невірний логін або пароль", vm.uiState.value.loginError)

        vm.login("operator", "field2024")
        idleUntil { !vm.uiState.value.isLoggingIn && vm.uiState.value.isLoggedIn }
        assertEquals("operator", vm.uiState.value.loggedInUsername)
        assertEquals("Петренко Іван (Польовий інженер)", vm.uiState.value.loggedInFullName)
        assertEquals(null, vm.uiState.value.loginError)
    }
}
