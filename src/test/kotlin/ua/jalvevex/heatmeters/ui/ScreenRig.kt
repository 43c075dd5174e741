package ua.jalvevex.heatmeters.ui

import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import com.hoho.android.usbserial.driver.SerialMeter
import java.time.LocalDate
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ua.jalvevex.heatmeters.MainActivity

/** Runs the main looper until done() holds; the ViewModel's coroutines resume there. */
fun idleUntil(done: () -> Boolean) {
    // A 30-second limit makes a condition that never holds fail with "timed out" instead of
    // hanging.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle() runs what is queued on the main looper; the sleep gives other threads time to
        // post results.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Builds MainActivity through Robolectric and shows the content it set, as the device would. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showMainActivity(): MainActivity {
    // setup() takes the activity through create, start and resume.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // content!! fails if MainActivity has not set its content by the end of setup.
    setContent { activity.content!!() }
    return activity
}

/** M-Bus type G date: day and the year's low 3 bits in the first byte, month and its high 4 bits in the second. */
private fun typeG(date: LocalDate): List<Int> {
    // Years count from 2000; e.g. 2026 gives 26: low bits 26 and 7 = 2, high bits 26 shr 3 = 3, so
    // 2026-12-11 is 11 or 0x40 = 0x4B and 12 or 0x30 = 0x3C.
    val y = date.year - 2000
    return listOf(date.dayOfMonth or ((y and 0x07) shl 5), date.monthValue or ((y shr 3) shl 4))
}

/**
 * An SKS-3 answering M-Bus: E5 to SND_NKE and SND_UD, and to REQ_UD2 a long RSP_UD frame (CI 0x72)
 * of meter 12345678: 100.0 Gcal (116300 kWh), 123.45 m3, T1 70.0, T2 50.0, today's date, and
 * storage 1 dated yesterday.
 */
fun playMbusMeter() {
    val today = LocalDate.now()
    val body = listOf(0x08, 0x00, 0x72, 0x78, 0x56, 0x34, 0x12, 0x2C, 0x2D, 0x01, 0x04, 0x01, 0x00, 0x00, 0x00) +
        listOf(0x0C, 0x06, 0x00, 0x63, 0x11, 0x00) +
        listOf(0x0C, 0x14, 0x45, 0x23, 0x01, 0x00) +
        listOf(0x0A, 0x5A, 0x00, 0x07) +
        listOf(0x0A, 0x5E, 0x00, 0x05) +
        listOf(0x02, 0x6C) + typeG(today) +
        listOf(0x42, 0x6C) + typeG(today.minusDays(1)) +
        listOf(0x4C, 0x06, 0x00, 0x62, 0x11, 0x00)
    // Long frame: 68, the length twice, 68, the body, then the low byte of the body sum as
    // checksum and the stop byte 16.
    val frame = (listOf(0x68, body.size, body.size, 0x68) + body + listOf(body.sum() and 0xFF, 0x16))
        .map { it.toByte() }.toByteArray()
    // c is the control field: byte 4 of a long frame, byte 1 of a short frame starting with 0x10.
    SerialMeter.answer = { written ->
        val first = written.firstOrNull()?.toInt()?.and(0xFF)
        val c = written.getOrNull(if (first == 0x68) 4 else 1)?.toInt()?.and(0xFF)
        when {
            // The two REQ_UD2 control codes, with FCB clear or set, both get the data frame.
            first == 0x10 && (c == 0x5B || c == 0x7B) -> frame
            // Any other short or long frame gets the single-byte E5 acknowledgement; unknown bytes
            // get nothing.
            first == 0x10 || first == 0x68 -> byteArrayOf(0xE5.toByte())
            else -> ByteArray(0)
        }
    }
}
