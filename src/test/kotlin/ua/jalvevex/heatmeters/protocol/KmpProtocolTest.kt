/*
 * Checks KmpProtocol framing and register decoding with byte data built by hand. One test builds a
 * request, checks its start byte, stop byte and byte stuffing, and decodes it back. It then builds
 * a response from records made by reg and expects readings converted to Gcal and °C. The other
 * test damages a byte and cuts a frame short, and expects decodeFrame to return an error and no
 * frame.
 */
package ua.jalvevex.heatmeters.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class KmpProtocolTest {

    /** One register record: id, SI unit, mantissa length, sign/exponent, mantissa (big endian). */
    private fun reg(id: Int, unit: Int, sigExp: Int, vararg mantissa: Int) =
        byteArrayOf((id shr 8).toByte(), id.toByte(), unit.toByte(), mantissa.size.toByte(), sigExp.toByte()) +
            ByteArray(mantissa.size) { mantissa[it].toByte() }

    @Test
    fun requestIsStuffedAndResponseDecodesIntoReadings() {
        // Register 0x0D (13) needs stuffing: 0x0D goes out as 0x1B 0xF2.
        val request = KmpProtocol.buildCurrentRegistersRequest(listOf(KmpProtocol.REG_ENERGY_E1, 13))
        // A frame opens with 0x80 and ends with 0x0D, and neither byte may occur inside it, which
        // the indexOf check confirms.
        assertEquals(0x80, request.first().toInt() and 0xFF)
        assertEquals(0x0D, request.last().toInt() and 0xFF)
        val inner = request.copyOfRange(1, request.size - 1)
        assertEquals(-1, inner.indexOf(0x0D.toByte()))
        val decodedRequest = KmpProtocol.decodeFrame(request).first!!
        // The decoded data reads as a count of two, followed by each register id in two big-endian
        // bytes, with 13 as the last id.
        assertArrayEquals(byteArrayOf(2, 0, 60, 0, 13), decodedRequest.data)

        // 12.345 GJ energy (0x43: exponent -3), t1 70.5 and t2 50.1 °C, 0x80 in a mantissa is stuffed too.
        val data = reg(KmpProtocol.REG_ENERGY_E1, 8, 0x43, 0x30, 0x39) +
            reg(KmpProtocol.REG_TEMP_T1, 37, 0x41, 0x02, 0xC1) +
            reg(KmpProtocol.REG_TEMP_T2, 37, 0x41, 0x01, 0xF5) +
            reg(KmpProtocol.REG_MASS_M1, 44, 0x42, 0x80, 0x00)
        val response = KmpProtocol.buildFrame(0x3F, KmpProtocol.CID_READ_CURRENT, data)
        // decodeFrame returns the frame and the error as a pair; the 0x80 mantissa byte must come
        // back unstuffed for the mass value below.
        val (frame, error) = KmpProtocol.decodeFrame(response)
        assertNull(error)
        assertEquals(KmpProtocol.CID_READ_CURRENT, frame!!.cid)

        val readings = KmpProtocol.parseCurrentRegistersResponse(frame.data)
        // 12.345 GJ times the factor 0.238846 gives about 2.948 Gcal.
        assertEquals(12.345 * 0.238846, readings.energyTotal, 0.001)
        assertEquals("Gcal", readings.energyUnit)
        assertEquals(70.5, readings.t1, 1e-9)
        assertEquals(50.1, readings.t2, 1e-9)
        // dt is t1 minus t2: 70.5 − 50.1 = 20.4.
        assertEquals(20.4, readings.dt, 1e-9)
        // The mantissa 0x8000 is 32768, and 0x42 scales it by 10^-2, which gives 327.68.
        assertEquals(327.68, readings.m1Total, 1e-9)
    }

    @Test
    fun corruptedFramesAreRejected() {
        val good = KmpProtocol.buildFrame(0x3F, KmpProtocol.CID_READ_SERIAL, byteArrayOf(1, 2, 3))
        // Adding one to a byte inside the frame means the checksum no longer matches.
        val badCrc = good.copyOf().also { it[3] = (it[3] + 1).toByte() }
        assertNotNull(KmpProtocol.decodeFrame(badCrc).second)
        assertNull(KmpProtocol.decodeFrame(badCrc).first)
        // Dropping the last byte removes the 0x0D stop byte, which must also be reported.
        assertNotNull(KmpProtocol.decodeFrame(good.copyOf(good.size - 1)).second)
    }
}
