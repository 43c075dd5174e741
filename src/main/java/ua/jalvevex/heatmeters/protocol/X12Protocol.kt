package ua.jalvevex.heatmeters.protocol

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * X12 Protocol Implementation — Modbus RTU (слейв-адрес + FC "03" + данные + CRC16/Modbus)
 *
 * Device type: 0x1800 = X12
 *
 * Float: IEEE-754 single precision, Big-endian (ABCD)
 * Fixed64: беззнаковое 64-битное целое * 1e-6, Big-endian
 */
object X12Protocol {

    // ── X12 UNIQUE constants ──
    const val DEVICE_TYPE_X12 = 0x1800

    // ── Register addresses ──
    // Basic device info
    const val REG_DEVICE_TYPE      = 0x0000  // UINT16
    const val REG_FIRMWARE_VER     = 0x0001  // UINT16 (raw / 100)
    const val REG_INTERNAL_ID      = 0x0002  // UINT32 (2 regs)
    const val REG_SERIAL_NUMBER    = 0x0004  // UINT32 (2 regs)

    // Current readings (FLOAT32 big-endian), block starts at REG_TEMP_BASE
    const val REG_PRESS_BASE       = 0x0070  // FLOAT32 P1/P2
    const val REG_TEMP_BASE        = 0x0064  // FLOAT32 T1..T4
    const val REG_POWER_BASE       = 0x008E  // FLOAT32 POWER1/POWER2
    const val REG_FLOW_VOL_BASE    = 0x0074  // FLOAT32 QV1/QV2
    const val REG_FLOW_MASS_BASE   = 0x0080  // FLOAT32 QM1/QM2

    // Accumulated readings, block starts at REG_STOP_TIME_BASE
    const val REG_ENERGY_BASE      = 0x019C  // Fixed64 Energy
    const val REG_VOLUME_BASE      = 0x01B4  // Fixed64 Volume
    const val REG_MASS_BASE        = 0x01CC  // Fixed64 Mass

    const val REG_STOP_TIME_BASE   = 0x0190  // UINT32 stop time

    const val DEFAULT_SLAVE_ADDRESS = 0x01

    /**
     * Формирует Modbus RTU пакет для чтения holding registers (FC=0x03)
     * 
     * Frame: [SlaveAddr, FunctionCode, StartReg_HI, StartReg_LO, NumRegs_HI, NumRegs_LO, CRC_LO, CRC_HI]
     */
    fun buildReadHoldingRegisters(slaveAddress: Int, startRegister: Int, numRegisters: Int): ByteArray {
        val frame = ByteArray(8)
        frame[0] = (slaveAddress and 0xFF).toByte()
        frame[1] = 0x03.toByte()
        frame[2] = ((startRegister shr 8) and 0xFF).toByte()
        frame[3] = (startRegister and 0xFF).toByte()
        frame[4] = ((numRegisters shr 8) and 0xFF).toByte()
        frame[5] = (numRegisters and 0xFF).toByte()

        // The CRC covers only the first six bytes and is then appended low byte first, as Modbus
        // RTU requires.
        val crc = calculateCRC16(frame, 6)
        frame[6] = (crc and 0xFF).toByte()
        frame[7] = ((crc shr 8) and 0xFF).toByte()
        return frame
    }

    /**
     * CRC16/Modbus расчет контрольной суммы
     * Полином 0xA001, init=0xFFFF
     */
    fun calculateCRC16(buffer: ByteArray, length: Int): Int {
        var crc = 0xFFFF
        val polynomial = 0xA001

        for (i in 0 until length) {
            // Masking with 0xFF stops a negative byte from spreading its sign into the high CRC
            // bits.
            crc = crc xor (buffer[i].toInt() and 0xFF)
            for (j in 0 until 8) {
                crc = if ((crc and 1) != 0) {
                    (crc ushr 1) xor polynomial
                } else {
                    crc ushr 1
                }
            }
        }
        return (crc and 0xFFFF)
    }

    /**
     * Проверяет ответ Modbus RTU
     * Структура: [Addr, FC=0x03, ByteCount, ... данные ..., CRC_LO, CRC_HI]
     */
    fun verifyModbusResponse(response: ByteArray, expectedSlave: Int, expectedByteCount: Int? = null): Boolean {
        if (response.size < 5) return false
        
        // Проверка slave адреса
        if ((response[0].toInt() and 0xFF) != (expectedSlave and 0xFF)) return false
        
        // Проверка FC=0x03
        val fc = response[1].toInt() and 0xFF
        // 0x83 is the Modbus exception reply to function code 0x03 (0x03 with the top bit set); it
        // is rejected like any other function code.
        if (fc == 0x83) return false // Exception
        if (fc != 0x03) return false
        
        val byteCount = response[2].toInt() and 0xFF
        if (expectedByteCount != null && byteCount != expectedByteCount) return false
        // Five bytes of framing, namely address, function code, byte count and two CRC bytes, must
        // surround the data; this also keeps the CRC reads below in bounds.
        if (response.size < byteCount + 5) return false
        
        // CRC проверка
        val dataLen = byteCount + 3
        // The CRC is sent low byte first, unlike the big-endian data registers.
        val receivedCRC = (response[dataLen].toInt() and 0xFF) or 
                          ((response[dataLen + 1].toInt() and 0xFF) shl 8)
        val calculatedCRC = calculateCRC16(response, dataLen)
        
        return receivedCRC == calculatedCRC
    }

    /**
     * UINT16 big-endian (2 bytes)
     */
    fun parseUint16(data: ByteArray, offset: Int): Int {
        // A short buffer yields 0 instead of throwing, so a truncated frame reads as zeros;
        // parseUint32 and parseFloat32 follow the same rule.
        if (offset + 1 >= data.size) return 0
        return ((data[offset].toInt() and 0xFF) shl 8) or
               (data[offset + 1].toInt() and 0xFF)
    }

    /**
     * Версия прошивки: UINT16 / 100 (xx.yy)
     */
    fun parseVersion(data: ByteArray, offset: Int): Double {
        val raw = parseUint16(data, offset)
        // For example, a raw value of 123 gives version 1.23.
        return raw / 100.0
    }

    /**
     * UINT32 big-endian (4 bytes)
     */
    fun parseUint32(data: ByteArray, offset: Int): Long {
        if (offset + 3 >= data.size) return 0L
        return ((data[offset].toLong() and 0xFF) shl 24) or
               ((data[offset + 1].toLong() and 0xFF) shl 16) or
               ((data[offset + 2].toLong() and 0xFF) shl 8) or
               (data[offset + 3].toLong() and 0xFF)
    }

    /**
     * FLOAT32 IEEE-754, Big-endian (ABCD)
     */
    fun parseFloat32(data: ByteArray, offset: Int): Double {
        if (offset + 3 >= data.size) return 0.0
        val bb = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.BIG_ENDIAN)
        val value = bb.float.toDouble()
        // A NaN or infinite register value is reported as 0.0, so callers cannot tell it apart
        // from a real zero reading.
        return if (value.isNaN() || value.isInfinite()) 0.0 else value
    }

    /**
     * Fixed64: беззнаковое 64-битное целое, масштаб 1e-6, big-endian
     */
    fun parseFixed64(data: ByteArray, offset: Int): Double {
        // Bounds are checked as offset > size - 8 rather than offset + 8 > size, so a large offset
        // cannot overflow the Int sum.
        if (offset < 0 || offset > data.size - 8) return 0.0
        val bytes = data.copyOfRange(offset, offset + 8)
        // Signum 1 makes the 8 bytes unsigned, so a top bit of 1 stays positive; for example a raw
        // value of 1 500 000 gives 1.5.
        val value = BigInteger(1, bytes)
        return value.toDouble() / 1e6
    }

    // ══════════════════════════════════════
    // Парсеры ответов
    // ══════════════════════════════════════

    data class X12DeviceInfo(
        val deviceType: Int,
        val version: Double,
        val internalId: Long,
        val serialNumber: Long,
    )

    /**
     * Парсит базовую информацию устройства (12 байт данных, регистры 0x0000..0x0005).
     */
    fun parseDeviceInfoResponse(response: ByteArray): X12DeviceInfo? {
        if (response.isEmpty()) return null
        /**
         * Any slave address is accepted, since the expected address is taken from the response's
         * own first byte, so only the function code, the byte count and the CRC are really checked
         * here.
         */
        if (!verifyModbusResponse(response, response[0].toInt() and 0xFF, 12)) return null
        
        // Данные начинаются после 3-байтного заголовка [Addr, FC, ByteCount]
        val dataOffset = 3
        val deviceType = parseUint16(response, dataOffset + 0)           // Reg 0x0000
        val version = parseVersion(response, dataOffset + 2)               // Reg 0x0001
        val internalId = parseUint32(response, dataOffset + 4)             // Reg 0x0002-0x0003
        val serialNumber = parseUint32(response, dataOffset + 8)           // Reg 0x0004-0x0005
        
        return X12DeviceInfo(deviceType, version, internalId, serialNumber)
    }

    data class X12CurrentReadings(
        val t1: Double = 0.0, val t2: Double = 0.0, val t3: Double = 0.0, val t4: Double = 0.0,
        val p1: Double = 0.0, val p2: Double = 0.0,
        val qv1: Double = 0.0, val qv2: Double = 0.0,
        val qm1: Double = 0.0, val qm2: Double = 0.0,
        val power1: Double = 0.0, val power2: Double = 0.0,
    )

    /**
     * Парсит текущие показания из блока, начинающегося с REG_TEMP_BASE (54 регистра = 108 байт)
     * Используются FLOAT32 big-endian для датчиков
     */
    fun parseCurrentReadingsResponse(response: ByteArray): X12CurrentReadings? {
        if (response.isEmpty()) return null
        /**
         * 108 bytes is 54 registers from 0x0064 through 0x0099, so a reply for any other register
         * count is rejected before any float is read.
         */
        if (!verifyModbusResponse(response, response[0].toInt() and 0xFF, 108)) return null
        
        val dataOffset = 3  // пропускаем [Addr, FC, ByteCount]

        /**
         * The data offset is (register - 0x0064) * 2; for example P1 at 0x0070 gives 24 and POWER1
         * at 0x008E gives 84.
         */
        val t1 = parseFloat32(response, dataOffset + 0)        // Reg 0x0064
        val t2 = parseFloat32(response, dataOffset + 4)        // Reg 0x0066
        val t3 = parseFloat32(response, dataOffset + 8)        // Reg 0x0068
        val t4 = parseFloat32(response, dataOffset + 12)       // Reg 0x006A
        val p1 = parseFloat32(response, dataOffset + 24)      // Reg 0x0070
        val p2 = parseFloat32(response, dataOffset + 28)      // Reg 0x0072
        val qv1 = parseFloat32(response, dataOffset + 32)     // Reg 0x0074
        val qv2 = parseFloat32(response, dataOffset + 36)     // Reg 0x0076
        val qm1 = parseFloat32(response, dataOffset + 56)     // Reg 0x0080
        val qm2 = parseFloat32(response, dataOffset + 60)     // Reg 0x0082
        val power1 = parseFloat32(response, dataOffset + 84)  // Reg 0x008E
        val power2 = parseFloat32(response, dataOffset + 88)  // Reg 0x0090

        return X12CurrentReadings(t1, t2, t3, t4, p1, p2, qv1, qv2, qm1, qm2, power1, power2)
    }

    data class X12AccumulatedReadings(
        val stopTime1Sec: Long = 0,
        val stopTime2Sec: Long = 0,
        val energy1Gcal: Double = 0.0,
        val energy2Gcal: Double = 0.0,
        val volume1M3: Double = 0.0,
        val volume2M3: Double = 0.0,
        val mass1Tons: Double = 0.0,
        val mass2Tons: Double = 0.0,
    )

    /**
     * Парсит накопленные показания из блока, начинающегося с REG_STOP_TIME_BASE (84 регистра = 168 байт)
     * Использует UINT32 big-endian для времени останова и Fixed64 big-endian для энергии, объёма и массы
     */
    fun parseAccumulatedReadingsResponse(response: ByteArray): X12AccumulatedReadings? {
        if (response.isEmpty()) return null
        /**
         * 168 bytes is 84 registers from 0x0190; mass 2 at data offset 128 ends at byte 136,
         * inside the block.
         */
        if (!verifyModbusResponse(response, response[0].toInt() and 0xFF, 168)) return null

        val dataOffset = 3  // пропускаем [Addr, FC, ByteCount]

        val stopTime1 = parseUint32(response, dataOffset + 0)    // Reg 0x0190
        val stopTime2 = parseUint32(response, dataOffset + 4)    // Reg 0x0192

        /**
         * The data offset is (register - 0x0190) * 2, so 0x019C gives 24; the second channel of
         * each Fixed64 pair sits 4 registers (8 bytes) later.
         */
        val e1 = parseFixed64(response, dataOffset + 24)         // Reg 0x019C
        val e2 = parseFixed64(response, dataOffset + 32)         // Reg 0x01A0

        val v1 = parseFixed64(response, dataOffset + 72)         // Reg 0x01B4
        val v2 = parseFixed64(response, dataOffset + 80)         // Reg 0x01B8

        val m1 = parseFixed64(response, dataOffset + 120)        // Reg 0x01CC
        val m2 = parseFixed64(response, dataOffset + 128)        // Reg 0x01D0

        return X12AccumulatedReadings(stopTime1, stopTime2, e1, e2, v1, v2, m1, m2)
    }

    data class X12FullReadout(
        val info: X12DeviceInfo,
        val current: X12CurrentReadings,
        val accum: X12AccumulatedReadings,
        val timestamp: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
    ) {
        /**
         * Конвертирует в MeterReadings
         */
        fun toMeterReadings(): MeterReadings {
            // The temperature difference and flow terms are computed only when both values are
            // positive; otherwise 0.0 is reported. A zero from a failed parse therefore never
            // produces a spurious difference.
            val dt = if (current.t1 > 0 && current.t2 > 0) {
                current.t1 - current.t2
            } else 0.0

            // The mass difference follows the same rule: if either mass is zero or negative, dm is
            // 0.0.
            val dm = if (accum.mass1Tons > 0 && accum.mass2Tons > 0) {
                accum.mass1Tons - accum.mass2Tons
            } else 0.0

            return MeterReadings(
                accum.energy1Gcal,
                "Gcal",
                accum.mass1Tons,
                accum.mass2Tons,
                dm,
                current.t1,
                current.t2,
                dt,
                if (current.qm1 > 0) current.qm1 else current.qv1,
                current.power1,
                0.0,
                0,
                timestamp,
            )
        }
    }
}
