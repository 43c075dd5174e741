package ua.jalvevex.heatmeters.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.time.format.DateTimeFormatter
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ua.jalvevex.heatmeters.protocol.ArchiveType
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord
import ua.jalvevex.heatmeters.protocol.ErgomeraProtocol
import ua.jalvevex.heatmeters.protocol.Fort04Protocol
import ua.jalvevex.heatmeters.protocol.Iec62056Protocol
import ua.jalvevex.heatmeters.protocol.KmpProtocol
import ua.jalvevex.heatmeters.protocol.LiveStreamItem
import ua.jalvevex.heatmeters.protocol.MBusProtocol
import ua.jalvevex.heatmeters.protocol.MeterFamily
import ua.jalvevex.heatmeters.protocol.MeterReadings
import ua.jalvevex.heatmeters.protocol.Multical66Protocol
import ua.jalvevex.heatmeters.protocol.ReadoutResult
import ua.jalvevex.heatmeters.protocol.SempalProtocol
import ua.jalvevex.heatmeters.protocol.X12Protocol

/**
 * Знаходить USB-адаптер оптоголовки або COM-кабелю через UsbManager і драйвер usb-serial,
 * відкриває його порт у [EvidenceSerialPort] з [WireEvidence] і веде зчитування лічильника
 * об'єктами protocol/.
 */
class UsbSerialManager(private val context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * One evidence session per readout, begun and finished by performReadout; outside a readout
     * (probe, optical test) its events are ignored.
     */
    private val evidence = WireEvidence(context)

    /**
     * requestStop is called from the UI thread while the readout runs on Dispatchers.IO.
     */
    @Volatile
    private var stopRequested = false

    /**
     * Each of these calls probes the USB bus again, so their answers follow plugging and
     * unplugging.
     */
    fun isDeviceConnected(): Boolean = findDriver() != null

    fun getConnectedDeviceName(): String? = findDriver()?.device?.let { it.productName ?: it.deviceName }

    fun hasUsbPermission(): Boolean = findDriver()?.let { usbManager.hasPermission(it.device) } ?: false

    /**
     * Android answers with its own dialog and the answer comes later, so callers check
     * hasUsbPermission() again afterwards.
     */
    fun requestUsbPermission() {
        val driver = findDriver() ?: return
        // Naming the package makes the broadcast explicit, which Android requires for a mutable
        // PendingIntent.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // The intent is mutable so UsbManager can add the device and the granted flag to it.
        usbManager.requestPermission(driver.device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
    }

    fun getHardwareType(): UsbHardwareType? = findDriver()?.let { hardwareTypeOf(it.device) }

    /**
     * Checked between requests and inside every wait, so a readout ends within one read slice and
     * keeps the archive records already received.
     */
    fun requestStop() {
        stopRequested = true
    }

    /**
     * Sends one request of the config's protocol with the config's exact line settings and shows
     * the answer in hex. The result contains "Отримано" only when bytes came back.
     */
    suspend fun probeWithConfig(config: SerialConfig, onProgress: (String) -> Unit): String = withContext(Dispatchers.IO) {
        // Every operation clears the flag first, so a stop left over from an earlier one cannot
        // cancel it.
        stopRequested = false
        val (request, hexByte) = probeRequest(config)
        try {
            openPort("PROBE", config.baudRate, config.dataBits, config.stopBits, config.parity, config.dtr, config.rts, config.iecAddress).use { port ->
                onProgress("Запит (${config.getSummary()}): ${request.joinToString(" ", transform = hexByte)}")
                port.write(request, WRITE_TIMEOUT_MS)
                val answer = readReply(port, PROBE_TIMEOUT_MS)
                // An empty answer means nothing came back within PROBE_TIMEOUT_MS.
                if (answer.isEmpty()) "Немає відповіді за $PROBE_TIMEOUT_MS мс (${config.getSummary()})"
                else "Отримано ${answer.size} байт: ${answer.joinToString(" ", transform = HexByteFormatter)}"
            }
        } catch (e: IOException) {
            "Помилка порту: ${e.message}"
        }.also(onProgress)
    }

    /**
     * Makes the head's infrared LED flash so it can be seen through a phone camera: bursts of zero
     * bytes at 300 baud. A zero byte keeps the line in its space state, which lights the LED, for 9
     * of its 10 bits.
     */
    suspend fun testOpticalHead(onProgress: (String) -> Unit): String = withContext(Dispatchers.IO) {
        stopRequested = false
        try {
            openPort("TEST", 300, 8, 1, 0, true, true).use { port ->
                var bursts = 0
                while (bursts < OPTICAL_TEST_BURSTS && !stopRequested) {
                    bursts++
                    onProgress("Імпульс $bursts/$OPTICAL_TEST_BURSTS: ІЧ-світлодіод має блимати")
                    // 30 zero bytes at 300 baud, 10 bits each, keep the LED flashing for about one
                    // second per burst.
                    port.write(ByteArray(OPTICAL_TEST_BURST_BYTES), WRITE_TIMEOUT_MS)
                    // The pause separates the bursts so each one shows as a distinct flash.
                    Thread.sleep(OPTICAL_TEST_PAUSE_MS)
                }
                "Тест оптоголовки завершено: $bursts імпульсів"
            }
        } catch (e: IOException) {
            "Помилка порту: ${e.message}"
        }.also(onProgress)
    }

    /**
     * Reads the meter. A manual config names its protocol; otherwise a chosen family names it, and
     * plain AUTO tries the families getModeDetails names for the optical head or the cable. Every
     * try is recorded in one evidence session, returned as sourceEvidence. Exceptions (a lost USB
     * device, a parser that throws) end the readout with a failed result instead of escaping.
     */
    suspend fun performReadout(
        config: SerialConfig,
        family: MeterFamily,
        meterSerial: String,
        archiveType: ArchiveType,
        archiveDepth: Int,
        onLog: (String) -> Unit,
        onStreamItem: (LiveStreamItem) -> Unit,
        onPhaseChange: (String) -> Unit,
    ): ReadoutResult = withContext(Dispatchers.IO) {
        stopRequested = false
        val usb = findDriver() ?: return@withContext ReadoutResult(false, errorMessage = "USB-адаптер не підключено до телефону")
        if (!usbManager.hasPermission(usb.device)) {
            // The answer to Android's dialog comes later, so this readout fails now and the user
            // starts it again.
            requestUsbPermission()
            return@withContext ReadoutResult(false, errorMessage = "Немає дозволу на USB: підтвердіть запит Android і повторіть зчитування")
        }
        // A config marked as cable AUTO forces the cable lists even when the adapter chip looks
        // like an optical head.
        val cable = config.isCableAuto || hardwareTypeOf(usb.device).isCable
        // A manual config beats the family, and the family beats AUTO. A family with no entry in
        // FAMILY_PROTOCOLS gives an empty list and the "no protocol chosen" failure.
        val protocols = when {
            !config.isAuto -> listOf(config.protocol)
            family != MeterFamily.ALL -> listOfNotNull(FAMILY_PROTOCOLS[family])
            cable -> CABLE_AUTO_PROTOCOLS
            else -> OPTICAL_AUTO_PROTOCOLS
        }
        onLog("Зчитування: ${config.getSummary()}; ${family.title}; протоколи ${protocols.joinToString()}; ${archiveType.title} архів, $archiveDepth")
        // The session opens before the first try, so every protocol and line setting tried lands
        // in this one evidence.
        evidence.begin(mapOf(
            "mode" to config.getSummary(),
            "protocols" to protocols,
            "family" to family.name,
            "meterSerial" to meterSerial,
            "archiveType" to archiveType.name,
            "archiveDepth" to archiveDepth,
            "device" to (usb.device.productName ?: usb.device.deviceName),
        ))
        // Every exception becomes a failed result, so evidence.finish below always closes the
        // session that begin opened.
        var result = try {
            readWithProtocols(protocols, config, cable, meterSerial, archiveType, archiveDepth, onLog, onStreamItem, onPhaseChange)
        } catch (e: Exception) {
            ReadoutResult(false, errorMessage = "Помилка під час зчитування: ${e.message ?: e.javaClass.simpleName}")
        }
        // A stop replaces the message only on failure; a readout that succeeded after a stop keeps
        // its records.
        if (!result.success && stopRequested) result = result.copy(errorMessage = "Зчитування зупинено користувачем")
        onLog(if (result.success) "Зчитано лічильник № ${result.serialNumber}: архів ${result.archiveRecords.size} записів" else "${result.errorMessage}")
        result.copy(sourceEvidence = evidence.finish(mapOf(
            "success" to result.success,
            "serialNumber" to result.serialNumber,
            "errorMessage" to result.errorMessage,
            "archiveRecords" to result.archiveRecords.size,
        )))
    }

    /**
     * Protocols are tried in order and the first success wins; with several (AUTO) a summary error
     * replaces the last protocol's own.
     */
    private suspend fun readWithProtocols(
        protocols: List<String>, config: SerialConfig, cable: Boolean, meterSerial: String, archiveType: ArchiveType, archiveDepth: Int,
        onLog: (String) -> Unit, onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit,
    ): ReadoutResult {
        // This message is returned only when the protocol list is empty.
        var result = ReadoutResult(false, errorMessage = "Протокол зчитування не вибрано")
        for (protocol in protocols) {
            if (stopRequested) break
            result = when (protocol) {
                "KMP" -> performKmpReadoutConfigs(config, cable, archiveType, archiveDepth, onLog, onStreamItem, onPhaseChange)
                "MBUS" -> performMBusReadoutConfigs(config, cable, archiveType, archiveDepth, onLog, onStreamItem, onPhaseChange)
                "IEC" -> trySerialConfigs("IEC 62056-21", presetsFor("IEC", config, cable), onLog, "Лічильник IEC 62056-21 не відповів на запит ідентифікації") {
                    performIecReadoutSingle(it, archiveType, archiveDepth, onStreamItem, onPhaseChange, onLog)
                }
                "MC66" -> trySerialConfigs("MULTICAL 66-C", presetsFor("MC66", config, cable), onLog, "Лічильник MULTICAL 66-C не відповів на команди /#2, /#1") {
                    performMc66ReadoutSingle(it, archiveType, archiveDepth, onStreamItem, onPhaseChange, onLog)
                }
                "ERG" -> trySerialConfigs("Ергомера-125", presetsFor("ERG", config, cable), onLog, "Лічильник Ергомера-125 не відповів") {
                    performErgomeraReadoutSingle(it, meterSerial, archiveType, archiveDepth, onStreamItem, onPhaseChange, onLog)
                }
                "FORT" -> performFort04ReadoutConfigs(onLog, meterSerial, archiveType, archiveDepth, onStreamItem, onPhaseChange)
                "X12" -> X12ReadoutSearch(onLog, this, meterSerial, archiveType, archiveDepth, onStreamItem, onPhaseChange).read()
                "SEMPAL" -> performSempalReadoutBauds(onLog, meterSerial, archiveType, archiveDepth, onStreamItem, onPhaseChange)
                else -> ReadoutResult(false, errorMessage = "Протокол $protocol не підтримується")
            }
            if (result.success) return result
        }
        // With several protocols a summary names them all, because the last protocol's own error
        // would point at just one of them.
        if (protocols.size > 1) {
            return ReadoutResult(false, errorMessage = "Лічильник не відповів жодним протоколом автопідбору (${protocols.joinToString()})")
        }
        return result
    }

    // ── MULTICAL KMP ─────────────────────────────────────────────────────────

    private suspend fun performKmpReadoutConfigs(
        config: SerialConfig, cable: Boolean, archiveType: ArchiveType, archiveDepth: Int,
        onLog: (String) -> Unit, onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit,
    ): ReadoutResult {
        // KMP always uses 8 data bits and no parity. distinct merges presets that differ only in
        // fields KmpCfg leaves out.
        val configs = presetsFor("KMP", config, cable)
            .map { KmpCfg(it.baudRate, it.stopBits, it.dtr, it.rts, lineDesc(it.baudRate, 8, 0, it.stopBits)) }
            .distinct()
        for (cfg in configs) {
            if (stopRequested) break
            onLog("MULTICAL KMP: Спроба зв'язку ${cfg.desc} (DTR=${cfg.dtr.bit}, RTS=${cfg.rts.bit})...")
            val res = performKmpReadoutSingle(cfg, archiveType, archiveDepth, onStreamItem, onPhaseChange, onLog)
            if (res.success) return res
        }
        // Settings that differ only in DTR/RTS share a description and are named once.
        return ReadoutResult(false, errorMessage = "Лічильник MULTICAL 601/602 не відповів на запити KMP (перевірено ${configs.map { it.desc }.distinct().joinToString()})")
    }

    /**
     * Serial number (CID 2), current registers (CID 16, at most 8 per request), then the day or
     * hour logger.
     */
    private suspend fun performKmpReadoutSingle(
        cfg: KmpCfg, archiveType: ArchiveType, archiveDepth: Int,
        onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit, onLog: (String) -> Unit,
    ): ReadoutResult = openPort("KMP", cfg.baud, 8, cfg.stopBits, 0, cfg.dtr, cfg.rts, "0x3F", archiveType, archiveDepth).use { port ->
        onPhaseChange("KMP: серійний номер")
        val serialFrame = kmpRequest(port, "Серійний номер (CID 2)", KmpProtocol.buildFrame(KMP_ADDRESS, KmpProtocol.CID_READ_SERIAL), onLog)
            ?: return ReadoutResult(false, errorMessage = "MULTICAL KMP: немає відповіді (${cfg.desc})")
        // The serial number is an unsigned 32-bit integer, high byte first.
        val serial = serialFrame.data.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }.toString()
        onPhaseChange("KMP: поточні показники")
        val registers = mutableMapOf<Int, KmpProtocol.ParsedRegister>()
        // The 12 current registers go out as two requests, of 8 and 4. A request without an answer
        // is skipped, and the readout fails only when no register arrives at all.
        for (chunk in KMP_CURRENT_REGISTERS.chunked(8)) {
            val frame = kmpRequest(port, "Поточні регістри $chunk (CID 16)", KmpProtocol.buildCurrentRegistersRequest(chunk), onLog) ?: continue
            registers += KmpProtocol.parseRegisters(frame.data)
        }
        if (registers.isEmpty()) return ReadoutResult(false, errorMessage = "MULTICAL KMP: лічильник № $serial не передав поточні значення")
        val readings = KmpProtocol.buildReadingsFromRegisters(registers)
        // The meter's clock is logged only and does not go into the readings.
        KmpProtocol.parseMeterClock(registers)?.let { onLog("MULTICAL KMP: годинник лічильника ${"%tF %<tT".format(it)}") }
        val records = readKmpArchive(port, archiveType, archiveDepth, onStreamItem, onPhaseChange, onLog)
        ReadoutResult(
            true, serial, MeterFamily.KMP.title, "KMP",
            readings = readings,
            archiveRecords = KmpProtocol.buildArchiveFromMeter(readings, records, archiveDepth, archiveType == ArchiveType.HOURLY),
            archiveType = archiveType,
        )
    }

    /**
     * Reads the day logger (CID 102) or hour logger (CID 99) in batches, one register per request:
     * the logged date (and time, for hours), E1, M1, M2, t1, t2 and the operating hours. KMP has no
     * month logger, so a monthly archive stays empty.
     */
    private fun readKmpArchive(
        port: UsbSerialPort, archiveType: ArchiveType, depth: Int,
        onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit, onLog: (String) -> Unit,
    ): List<DailyArchiveRecord> {
        if (archiveType == ArchiveType.MONTHLY) {
            onLog("MULTICAL KMP: місячного архіву в протоколі KMP немає")
            return emptyList()
        }
        val hourly = archiveType == ArchiveType.HOURLY
        // The hour logger also needs the clock register for each record's time. REG_HOURS is left
        // out here so that the completeness check below does not demand it.
        val registers = (if (hourly) listOf(KmpProtocol.REG_DATE, KmpProtocol.REG_CLOCK) else listOf(KmpProtocol.REG_DATE)) + KMP_ARCHIVE_REGISTERS
        val records = mutableListOf<DailyArchiveRecord>()
        var start = 0
        while (start < depth && !stopRequested) {
            // Batches are at most KMP_ARCHIVE_BATCH records. A depth of 25 asks for 10, 10 and
            // then 5.
            val count = minOf(KMP_ARCHIVE_BATCH, depth - start)
            onPhaseChange("KMP: архів ${records.size}/$depth")
            val values = mutableMapOf<Int, List<Double>>()
            // REG_HOURS is asked last, so an unanswered hours register costs only that value and
            // no other register of the batch.
            for (reg in registers + KmpProtocol.REG_HOURS) {
                val request = if (hourly) KmpProtocol.buildHistHourRequest(reg, start, count) else KmpProtocol.buildHistDayRequest(reg, start, count)
                // The first register without an answer ends the batch; the registers after it are
                // not asked for.
                val frame = kmpRequest(port, "Архів регістра $reg, записи $start..${start + count - 1}", request, onLog) ?: break
                values[reg] = KmpProtocol.parseHistValuesResponse(frame.data, reg, hourly, count)
            }
            val dates = values[KmpProtocol.REG_DATE].orEmpty()
            val energies = values[KmpProtocol.REG_ENERGY_E1].orEmpty()
            // A batch whose registers did not all arrive adds no days. Only the operating hours may
            // be missing, when the meter leaves that register unanswered rather than a stop ending it.
            if (dates.size != count || energies.size != count || !values.keys.containsAll(registers)) break
            if (stopRequested && KmpProtocol.REG_HOURS !in values) break
            for (i in 0 until count) {
                // A record whose date does not decode is skipped, so the archive can hold fewer
                // records than the depth.
                val at = KmpProtocol.decodeDecimalDateTime(dates[i], values[KmpProtocol.REG_CLOCK]?.getOrNull(i)) ?: continue
                // Masses are rounded to two decimals (12.3467 gives 12.35), temperatures to one
                // and energy to three.
                val m1 = Math.round((values[KmpProtocol.REG_MASS_M1]?.getOrNull(i) ?: 0.0) * 100.0) / 100.0
                val m2 = Math.round((values[KmpProtocol.REG_MASS_M2]?.getOrNull(i) ?: 0.0) * 100.0) / 100.0
                val t1 = Math.round((values[KmpProtocol.REG_TEMP_T1]?.getOrNull(i) ?: 0.0) * 10.0) / 10.0
                val t2 = Math.round((values[KmpProtocol.REG_TEMP_T2]?.getOrNull(i) ?: 0.0) * 10.0) / 10.0
                // dm and dt are taken from the already rounded values. energyDay stays 0 until the
                // oldest-first pass below fills it in.
                val record = DailyArchiveRecord(
                    date = if (hourly) at.format(HOUR_FORMAT) else at.toLocalDate().toString(),
                    energyTotal = Math.round(energies[i] * 1000.0) / 1000.0,
                    energyDay = 0.0,
                    m1Total = m1,
                    m2Total = m2,
                    dm = Math.round((m1 - m2) * 100.0) / 100.0,
                    t1 = t1,
                    t2 = t2,
                    dt = Math.round((t1 - t2) * 10.0) / 10.0,
                    hoursWork = values[KmpProtocol.REG_HOURS]?.getOrNull(i) ?: 0.0,
                    recordType = archiveType.name,
                )
                records += record
                onStreamItem(streamItem(records.size, depth, record))
            }
            start += count
        }
        // The logger keeps running totals (hoursWork holds the hour counter until here), so a
        // record's own day (or hour) is its total minus the record before it; the oldest record has
        // nothing to subtract and keeps 0.
        val oldestFirst = records.sortedBy { it.date }
        return oldestFirst.mapIndexed { i, r ->
            val before = oldestFirst.getOrNull(i - 1) ?: return@mapIndexed r.copy(hoursWork = 0.0)
            r.copy(
                energyDay = increase(r.energyTotal, before.energyTotal),
                m1Day = increase(r.m1Total, before.m1Total),
                m2Day = increase(r.m2Total, before.m2Total),
                hoursWork = increase(r.hoursWork, before.hoursWork),
            )
        }
    }

    /**
     * Sends a KMP frame and decodes the meter's answer; null when nothing valid came back. The
     * answer starts with 0x40, so an optical head's echo of the request (0x80 ...) is skipped.
     */
    private fun kmpRequest(port: UsbSerialPort, description: String, frame: ByteArray, onLog: (String) -> Unit): KmpProtocol.DecodedFrame? {
        send(port, "KMP", description, frame, onLog)
        val raw = readReply(port, KMP_TIMEOUT_MS) { kmpAnswer(it) != null }
        logAnswer("KMP", raw, onLog)
        val answer = kmpAnswer(raw) ?: return null
        // Any decode error is logged, and decodeFrame's own frame value is returned as it is.
        val (decoded, error) = KmpProtocol.decodeFrame(answer)
        if (error != null) onLog("MULTICAL KMP: $error")
        return decoded
    }

    private fun kmpAnswer(raw: ByteArray): ByteArray? {
        // The answer runs from the first 0x40 to the first CR after it, both included. It stays
        // null until the CR arrives, which keeps readReply reading.
        val start = raw.indexOf(0x40.toByte())
        if (start < 0) return null
        val end = (start + 1 until raw.size).firstOrNull { raw[it] == 0x0D.toByte() } ?: return null
        return raw.copyOfRange(start, end + 1)
    }

    // ── M-Bus ────────────────────────────────────────────────────────────────

    private suspend fun performMBusReadoutConfigs(
        config: SerialConfig, cable: Boolean, archiveType: ArchiveType, archiveDepth: Int,
        onLog: (String) -> Unit, onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit,
    ): ReadoutResult {
        // The presets carry address "254", the broadcast address, which AUTO uses too.
        val address = config.iecAddress.toIntOrNull() ?: MBusProtocol.ADDRESS_BROADCAST
        // M-Bus always uses 8 data bits and 1 stop bit; only speed, parity and the control lines
        // vary between tries.
        val configs = presetsFor("MBUS", config, cable)
            .map { MBusCfg(it.baudRate, it.parity, it.dtr, it.rts, lineDesc(it.baudRate, 8, it.parity, 1)) }
            .distinct()
        for (cfg in configs) {
            if (stopRequested) break
            onLog("M-Bus: Спроба зв'язку ${cfg.desc} (DTR=${cfg.dtr.bit}, RTS=${cfg.rts.bit}), адреса $address...")
            val res = performMBusReadoutSingle(cfg, address, archiveType, archiveDepth, onStreamItem, onPhaseChange, onLog)
            if (res.success) return res
        }
        return ReadoutResult(false, errorMessage = "Лічильник M-Bus не відповів (адреса $address, перевірено ${configs.map { it.desc }.distinct().joinToString()})")
    }

    /**
     * SND_NKE, the SKS-3 subtelegram for the archive type, then REQ_UD2 with the FCB toggled for
     * each further telegram until one brings no new archive date or the depth is reached.
     */
    private suspend fun performMBusReadoutSingle(
        cfg: MBusCfg, address: Int, archiveType: ArchiveType, archiveDepth: Int,
        onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit, onLog: (String) -> Unit,
    ): ReadoutResult = openPort("M-Bus", cfg.baud, 8, 1, cfg.parity, cfg.dtr, cfg.rts, address.toString(), archiveType, archiveDepth).use { port ->
        val hourly = archiveType == ArchiveType.HOURLY
        onPhaseChange("M-Bus: ініціалізація")
        send(port, "M-Bus", "SND_NKE", MBusProtocol.buildSndNke(address), onLog)
        // The ACK only ends the wait early; the sequence goes on whether or not it arrives.
        logAnswer("M-Bus", readReply(port, MBUS_ACK_TIMEOUT_MS) { MBusProtocol.ACK_BYTE in it }, onLog)
        val subtelegram = when (archiveType) {
            ArchiveType.DAILY -> MBusProtocol.SUB_SKS3_DAILY
            ArchiveType.HOURLY -> MBusProtocol.SUB_SKS3_HOURLY
            ArchiveType.MONTHLY -> MBusProtocol.SUB_SKS3_CURRENT
        }
        // After SND_NKE the first frame carries FCB=1; each later frame toggles it.
        var fcb = true
        send(port, "M-Bus", "Вибір підтелеграми СКС-3 0x${HexByteFormatter(subtelegram)}", MBusProtocol.buildSks3SelectSubtelegram(address, subtelegram, fcb), onLog)
        logAnswer("M-Bus", readReply(port, MBUS_ACK_TIMEOUT_MS) { MBusProtocol.ACK_BYTE in it }, onLog)
        var readings: MeterReadings? = null
        var serial: String? = null
        var error: String? = null
        val records = mutableListOf<DailyArchiveRecord>()
        for (telegram in 1..MBUS_MAX_TELEGRAMS) {
            if (stopRequested) break
            onPhaseChange("M-Bus: телеграма $telegram")
            // The toggle comes before each send, so after the FCB=1 selection the first REQ_UD2
            // carries FCB=0, the second FCB=1, and so on.
            fcb = !fcb
            send(port, "M-Bus", "REQ_UD2 (FCB=${fcb.bit})", MBusProtocol.buildReqUd2(address, fcb), onLog)
            val raw = readReply(port, MBUS_TIMEOUT_MS) { MBusProtocol.extractLongFrame(it) != null }
            logAnswer("M-Bus", raw, onLog)
            // A telegram that is not a long frame ends the loop and keeps what earlier telegrams
            // brought.
            val frame = MBusProtocol.extractLongFrame(raw) ?: break
            val (current, archive, err) = MBusProtocol.parseMBusWithArchive(frame, hourly)
            // A telegram that fails to parse ends the loop. Its error becomes the failure message
            // only when no earlier telegram parsed.
            if (current == null) {
                error = err
                break
            }
            // Current readings and the serial number come from the first parsed telegram only.
            if (readings == null) {
                readings = current
                serial = MBusProtocol.extractSerialNumber(frame)
            }
            // Only dates not yet collected count as fresh. A telegram that repeats known dates
            // therefore ends the loop at the check below.
            val fresh = archive.filter { rec -> records.none { it.date == rec.date } }.sortedWith(DailyRecordByDateDesc())
            for (rec in fresh) {
                records += rec
                onStreamItem(streamItem(records.size, archiveDepth, rec))
            }
            if (fresh.isEmpty() || records.size >= archiveDepth) break
        }
        val current = readings ?: return ReadoutResult(false, errorMessage = error ?: "M-Bus: немає відповіді на REQ_UD2 (${cfg.desc})")
        // The last telegram can overshoot the depth: with depth 30 and 12 records per telegram, 36
        // are collected and the 30 newest kept.
        val archive = records.distinctBy { it.date }.sortedWith(DailyRecordByDateDesc()).take(archiveDepth)
        ReadoutResult(
            true, serial ?: "", MeterFamily.MBUS.title, "MBUS",
            readings = current,
            archiveRecords = MBusProtocol.buildArchiveFromMeter(current, archive, archiveDepth, hourly),
            archiveType = archiveType,
        )
    }

    /**
     * Tries the line settings in turn, logging each try the way the FORT, X-12 and Sempal loops do;
     * the first success wins, and the failure names every setting tried.
     */
    private suspend fun trySerialConfigs(
        name: String, configs: List<SerialConfig>, onLog: (String) -> Unit, failure: String, single: suspend (SerialConfig) -> ReadoutResult,
    ): ReadoutResult {
        for (cfg in configs) {
            if (stopRequested) break
            onLog("$name: Спроба зв'язку ${lineDesc(cfg.baudRate, cfg.dataBits, cfg.parity, cfg.stopBits)} (DTR=${cfg.dtr.bit}, RTS=${cfg.rts.bit})...")
            val res = single(cfg)
            if (res.success) return res
        }
        return ReadoutResult(false, errorMessage = "$failure (перевірено ${configs.map { lineDesc(it.baudRate, it.dataBits, it.parity, it.stopBits) }.distinct().joinToString()})")
    }

    // ── IEC 62056-21 ─────────────────────────────────────────────────────────

    /**
     * Mode C: sign-on, identification, acknowledge with the identification's baud character, the
     * speed switch, then the data block up to ETX and its BCC, which parseDataset gets whole.
     */
    private suspend fun performIecReadoutSingle(
        cfg: SerialConfig, archiveType: ArchiveType, archiveDepth: Int,
        onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit, onLog: (String) -> Unit,
    ): ReadoutResult = openPort("IEC", cfg.baudRate, cfg.dataBits, cfg.stopBits, cfg.parity, cfg.dtr, cfg.rts, cfg.iecAddress, archiveType, archiveDepth).use { port ->
        onPhaseChange("IEC: ідентифікація")
        val signon = Iec62056Protocol.buildSignon(cfg.iecAddress)
        send(port, "IEC", "Запит ідентифікації", signon, onLog)
        // An optical head may echo the sign-on, which also starts with '/': it is cut off first.
        val echo = String(signon, Charsets.US_ASCII)
        // The read completes only when, after the echo is removed, a '/' has arrived followed by
        // CRLF. With no '/' yet, substringAfter gives an empty string.
        val raw = readReply(port, IEC_TIMEOUT_MS) { iecText(it).removePrefix(echo).substringAfter('/', "").contains("\r\n") }
        logAnswer("IEC", raw, onLog)
        val reply = iecText(raw).removePrefix(echo)
        if ('/' !in reply) return ReadoutResult(false, errorMessage = "IEC: немає ідентифікації (${lineDesc(cfg.baudRate, cfg.dataBits, cfg.parity, cfg.stopBits)})")
        // The identification runs from the first '/' to the CRLF after it.
        val ident = "/" + reply.substringAfter('/').substringBefore("\r\n").trim()
        val baudRate = Iec62056Protocol.parseIdentBaudrate(ident)
        onLog("IEC: ідентифікація $ident, швидкість $baudRate")
        // The baud character sits after '/' and three identification characters. An identification
        // shorter than five characters falls back to '0'.
        val ack = Iec62056Protocol.buildAck(ident.getOrElse(4) { '0' })
        send(port, "IEC", "Підтвердження, $baudRate бод", ack, onLog)
        if (baudRate != cfg.baudRate) {
            // The acknowledge has to leave the line at the old speed before the switch.
            Thread.sleep(txMillis(ack.size, cfg.baudRate))
            port.setParameters(baudRate, cfg.dataBits, cfg.stopBits, cfg.parity)
        }
        onPhaseChange("IEC: набір даних")
        // The data block is complete once ETX has arrived with at least one more byte (the BCC)
        // after it. Otherwise it ends after IEC_IDLE_MS of silence.
        val data = readReply(port, IEC_TIMEOUT_MS, IEC_IDLE_MS) { it.indexOf(ETX).let { etx -> etx >= 0 && it.size > etx + 1 } }
        logAnswer("IEC", data, onLog)
        if (data.isEmpty()) return ReadoutResult(false, errorMessage = "IEC: лічильник не передав набір даних")
        val result = Iec62056Protocol.parseDataset(iecText(data), ident, archiveType, archiveDepth)
        result.archiveRecords.forEachIndexed { i, rec -> onStreamItem(streamItem(i + 1, result.archiveRecords.size, rec)) }
        result
    }

    /** IEC and MULTICAL 66 text is 7-bit ASCII: a parity bit the port left in place is dropped. */
    private fun iecText(raw: ByteArray) = String(ByteArray(raw.size) { (raw[it].toInt() and 0x7F).toByte() }, Charsets.US_ASCII)

    /** Time the bytes take on the line, at most 11 bits each, plus a margin. */
    private fun txMillis(bytes: Int, baudRate: Int) = bytes * 11_000L / baudRate + 20

    // ── MULTICAL 66-C ────────────────────────────────────────────────────────

    /**
     * Native commands: /#2 serial number, /#1 current values, then /#6 (days) or /#5 (months); the
     * meter keeps no hour archive.
     */
    private suspend fun performMc66ReadoutSingle(
        cfg: SerialConfig, archiveType: ArchiveType, archiveDepth: Int,
        onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit, onLog: (String) -> Unit,
    ): ReadoutResult = openPort("MC66", cfg.baudRate, cfg.dataBits, cfg.stopBits, cfg.parity, cfg.dtr, cfg.rts, "", archiveType, archiveDepth).use { port ->
        onPhaseChange("MULTICAL 66-C: серійний номер")
        val serial = Multical66Protocol.parseDat2(mc66Command(port, cfg, Multical66Protocol.CMD_DAT2, onLog))
        if (serial.isEmpty()) return ReadoutResult(false, errorMessage = "MULTICAL 66-C: немає відповіді на /#2 (${lineDesc(cfg.baudRate, cfg.dataBits, cfg.parity, cfg.stopBits)})")
        onPhaseChange("MULTICAL 66-C: поточні показники")
        val readings = Multical66Protocol.parseDat1(mc66Command(port, cfg, Multical66Protocol.CMD_DAT1, onLog))
            ?: return ReadoutResult(false, errorMessage = "MULTICAL 66-C: лічильник № $serial не передав поточні значення")
        onPhaseChange("MULTICAL 66-C: архів")
        val archive = when (archiveType) {
            ArchiveType.DAILY -> Multical66Protocol.parseDat6(
                mc66Command(port, cfg, Multical66Protocol.CMD_DAT6, onLog), archiveDepth, readings.energyTotal, readings.m1Total,
            )
            ArchiveType.MONTHLY -> Multical66Protocol.parseDat5(mc66Command(port, cfg, Multical66Protocol.CMD_DAT5, onLog), archiveDepth)
            ArchiveType.HOURLY -> emptyList<DailyArchiveRecord>().also { onLog("MULTICAL 66-C: погодинного архіву в лічильнику немає") }
        }.sortedWith(DailyRecordByDateDesc())
        archive.forEachIndexed { i, rec -> onStreamItem(streamItem(i + 1, archive.size, rec)) }
        ReadoutResult(true, serial, MeterFamily.MC66.title, "MC66", readings = readings, archiveRecords = archive, archiveType = archiveType)
    }

    /**
     * The command goes out at the preset speed (300) and the answer comes at 1200, the "300 TX /
     * 1200 RX" of the MULTICAL 66-C preset. /#1 and /#2 answer one line; the archives run until
     * the line falls quiet.
     */
    private fun mc66Command(port: UsbSerialPort, cfg: SerialConfig, command: String, onLog: (String) -> Unit): String {
        val request = Multical66Protocol.buildCommand(command)
        // The speed is set back to the sending rate for every command, because the previous
        // command left the port at MC66_ANSWER_BAUD.
        port.setParameters(cfg.baudRate, cfg.dataBits, cfg.stopBits, cfg.parity)
        send(port, "MC66", command, request, onLog)
        // The request has to leave the line at the sending speed before the port switches to the
        // answer speed.
        Thread.sleep(txMillis(request.size, cfg.baudRate))
        port.setParameters(MC66_ANSWER_BAUD, cfg.dataBits, cfg.stopBits, cfg.parity)
        // Only /#1 and /#2 end at a line break. For the archives complete always returns false, so
        // they end after MC66_IDLE_MS of quiet.
        val oneLine = command == Multical66Protocol.CMD_DAT1 || command == Multical66Protocol.CMD_DAT2
        val raw = readReply(port, MC66_TIMEOUT_MS, MC66_IDLE_MS) { answer ->
            oneLine && iecText(answer).let { it.isNotBlank() && it.last() in "\r\n" }
        }
        logAnswer("MC66", raw, onLog)
        return iecText(raw)
    }

    // ── Ергомера-125 ─────────────────────────────────────────────────────────

    /**
     * In ErgomeraProtocol's order: TSZ wake-up, EMS settings (257 bytes), EMC current block,
     * EM from the start date and EM-next until the end marker or the depth, EMZ close. The meter is
     * addressed by its serial number.
     */
    private suspend fun performErgomeraReadoutSingle(
        cfg: SerialConfig, meterSerial: String, archiveType: ArchiveType, archiveDepth: Int,
        onStreamItem: (LiveStreamItem) -> Unit, onPhaseChange: (String) -> Unit, onLog: (String) -> Unit,
    ): ReadoutResult = openPort("ERG", cfg.baudRate, cfg.dataBits, cfg.stopBits, cfg.parity, cfg.dtr, cfg.rts, meterSerial, archiveType, archiveDepth).use { port ->
        val serial = meterSerial.filter { it.isDigit() }.toIntOrNull() ?: 0
        onPhaseChange("Ергомера: пробудження")
        send(port, "ERG", "TSZ", ErgomeraProtocol.buildWakeup(serial), onLog)
        // The wake-up reply is only logged. With no completion test, the read waits until
        // ERG_WAKE_MS passes without a byte.
        logAnswer("ERG", readReply(port, ERG_WAKE_MS), onLog)
        onPhaseChange("Ергомера: налаштування")
        send(port, "ERG", "EMS", ErgomeraProtocol.buildReadSettings(serial), onLog)
        val settingsBlock = readReply(port, ERG_TIMEOUT_MS) { it.size >= ERG_SETTINGS_BYTES }
        logAnswer("ERG", settingsBlock, onLog)
        val settings = ErgomeraProtocol.parseSettings(settingsBlock)
            ?: return ReadoutResult(false, errorMessage = "Ергомера: немає блоку налаштувань (${lineDesc(cfg.baudRate, cfg.dataBits, cfg.parity, cfg.stopBits)})")
        onLog("Ергомера: № ${settings.serialNumber}, ${settings.schemeName}, прошивка ${settings.firmwareVersion}")
        // The record block size depends on the firmware generation reported in the settings block.
        val blockBytes = if (settings.isV4) ERG_V4_BLOCK_BYTES else ERG_BLOCK_BYTES
        onPhaseChange("Ергомера: поточні показники")
        send(port, "ERG", "EMC", ErgomeraProtocol.buildReadCurrent(serial), onLog)
        // The current block is always parsed as a daily record, whatever archive type was asked
        // for.
        val current = ErgomeraProtocol.parseArchiveRecord(readReply(port, ERG_TIMEOUT_MS) { it.size >= blockBytes }, settings.isV4, ArchiveType.DAILY)
        if (current == null || current.isEndOfArchive) return ReadoutResult(false, errorMessage = "Ергомера: лічильник № ${settings.serialNumber} не передав поточні значення")
        onPhaseChange("Ергомера: архів")
        // The archive starts archiveDepth units before now: a daily depth of 30 starts 30 days
        // back, an hourly one 30 hours back.
        val start = Calendar.getInstance().apply {
            add(when (archiveType) { ArchiveType.DAILY -> Calendar.DAY_OF_MONTH; ArchiveType.HOURLY -> Calendar.HOUR_OF_DAY; ArchiveType.MONTHLY -> Calendar.MONTH }, -archiveDepth)
        }
        val records = mutableListOf<ErgomeraProtocol.ErgomeraRecord>()
        // Only the first request carries the start date; every later record is asked for with the
        // read-next command.
        var request = ErgomeraProtocol.buildReadArchive(serial, archiveType, start)
        while (records.size < archiveDepth && !stopRequested) {
            send(port, "ERG", "EM", request, onLog)
            val record = ErgomeraProtocol.parseArchiveRecord(readReply(port, ERG_TIMEOUT_MS) { it.size >= blockBytes }, settings.isV4, archiveType)
            if (record == null || record.isEndOfArchive) break
            records += record
            // The streamed volume is M1 when it is positive, otherwise V1.
            onStreamItem(LiveStreamItem(index = records.size, total = archiveDepth, date = record.date, hour = record.hour,
                energy = record.q1, volume = if (record.m1 > 0.0) record.m1 else record.v1, t1 = record.t1, t2 = record.t2))
            request = ErgomeraProtocol.buildReadNext(serial)
        }
        send(port, "ERG", "EMZ", ErgomeraProtocol.buildClose(serial), onLog)
        ReadoutResult(
            true, settings.serialNumber.toString(), MeterFamily.ERGOMERA.title, "ERG",
            readings = ErgomeraProtocol.buildReadingsFromRecord(current),
            archiveRecords = ErgomeraProtocol.convertToDailyArchiveRecords(records, archiveType),
            archiveType = archiveType,
        )
    }

    // ── ФОРТ-04, Х-12, СВТУ (each has its own loop over line settings) ───────

    /**
     * Reads the whole TRM file (records and footer) from the meter's memory in blocks. Fort04Protocol
     * gives the command framing ([0x14, cmd]) and the nibble coding; a block request is the read
     * command followed by the nibble-coded address (high, low byte) and byte count, and every byte
     * comes back as two nibble characters and the 0x1A acknowledge.
     */
    internal suspend fun performFort04ReadoutSingle(
        baudRate: Int, dataBits: Int, stopBits: Int, parity: Int, dtr: Boolean, rts: Boolean,
        meterSerial: String?, archiveType: ArchiveType?, archiveDepth: Int,
        onStreamItem: ((LiveStreamItem) -> Unit)?, onPhaseChange: ((String) -> Unit)?, onLog: (String) -> Unit,
    ): ReadoutResult = openPort("FORT", baudRate, dataBits, stopBits, parity, dtr, rts, "", archiveType, archiveDepth).use { port ->
        val type = archiveType ?: ArchiveType.DAILY
        onPhaseChange?.invoke("ФОРТ: архів TRM 0%")
        val file = ByteArrayOutputStream()
        while (file.size() < Fort04Protocol.TRM_FILE_SIZE) {
            // A stop discards the partly read file, because parseTrmFile needs the whole file.
            if (stopRequested) return ReadoutResult(false, errorMessage = "ФОРТ: зчитування зупинено")
            val address = file.size()
            // The last block is shortened so the file never grows past TRM_FILE_SIZE.
            val count = minOf(FORT_BLOCK_BYTES, Fort04Protocol.TRM_FILE_SIZE - address)
            // The address goes high byte first, then low byte; address 384 (0x0180) is sent as
            // 0x01 and then 0x80.
            val request = Fort04Protocol.buildCommand(Fort04Protocol.CMD_READ_ROM) + Fort04Protocol.encodeNibbles(address shr 8) +
                Fort04Protocol.encodeNibbles(address) + Fort04Protocol.encodeNibbles(count)
            // Only the first block request goes to the log; later blocks are recorded in the
            // evidence alone, so the log keeps one line per readout.
            if (address == 0) send(port, "FORT", "Читання пам'яті з 0x0000", request, onLog)
            else {
                evidence.command("FORT", "Читання пам'яті з 0x%04X, %d байт".format(address, count), request)
                port.write(request, WRITE_TIMEOUT_MS)
            }
            // Every memory byte comes back as three bytes (two nibble characters and the
            // acknowledge), so a 128-byte block needs 384 reply bytes.
            val reply = readReply(port, FORT_TIMEOUT_MS) { it.size >= count * 3 }
            for (i in 0 until count) {
                // A reply cut short gives null for the first byte it lacks, and the readout fails
                // naming that exact address.
                val value = if (reply.size < i * 3 + 3) null
                    else Fort04Protocol.decodeReadResponse(reply[i * 3].toInt() and 0xFF, reply[i * 3 + 1].toInt() and 0xFF, reply[i * 3 + 2].toInt() and 0xFF)
                if (value == null) {
                    // The raw reply is logged only when the very first byte of the file fails,
                    // meaning the meter gave no usable answer at all.
                    if (address == 0 && i == 0) logAnswer("FORT", reply, onLog)
                    return ReadoutResult(false, errorMessage = if (address == 0 && i == 0) "ФОРТ: немає відповіді" else "ФОРТ: збій відповіді за адресою 0x%04X".format(address + i))
                }
                file.write(value)
            }
            // Progress is reported only when a block crosses a tenth of the file. With a 1000-byte
            // file, the block 128..256 moves the tenth from 1 to 2 and shows 25%.
            if ((address + count) * 10 / Fort04Protocol.TRM_FILE_SIZE != address * 10 / Fort04Protocol.TRM_FILE_SIZE) {
                onPhaseChange?.invoke("ФОРТ: архів TRM ${(address + count) * 100 / Fort04Protocol.TRM_FILE_SIZE}%")
            }
        }
        val (metadata, records) = Fort04Protocol.parseTrmFile(file.toByteArray())
        if (records.isEmpty()) return ReadoutResult(false, errorMessage = "ФОРТ: в архіві TRM немає записів")
        onLog("ФОРТ: № ${metadata?.serialNumber}, ${records.size} записів, ${if (metadata?.isDailyMode == true) "добовий" else "погодинний"} режим")
        // parseTrmFile sorts oldest first: the newest record gives the current values.
        val archive = records.takeLast(archiveDepth).map { Fort04Protocol.toDailyArchiveRecord(it, type) }.sortedWith(DailyRecordByDateDesc())
        archive.forEachIndexed { i, rec -> onStreamItem?.invoke(streamItem(i + 1, archive.size, rec)) }
        ReadoutResult(
            true, metadata?.serialNumber ?: "", MeterFamily.FORT04.title, "FORT",
            readings = Fort04Protocol.toMeterReadings(records.last()),
            archiveRecords = archive,
            archiveType = type,
        )
    }

    /**
     * Three Modbus RTU FC03 reads: device info, current and accumulated values. X12Protocol has no
     * archive parser, so the archive stays empty.
     */
    internal suspend fun performX12ReadoutSingle(
        baudRate: Int, dataBits: Int, stopBits: Int, parity: Int, dtr: Boolean, rts: Boolean,
        meterSerial: String?, archiveType: ArchiveType?, archiveDepth: Int,
        onStreamItem: ((LiveStreamItem) -> Unit)?, onPhaseChange: ((String) -> Unit)?, onLog: (String) -> Unit,
    ): ReadoutResult = openPort("X12", baudRate, dataBits, stopBits, parity, dtr, rts, X12Protocol.DEFAULT_SLAVE_ADDRESS.toString(), archiveType, archiveDepth).use { port ->
        onPhaseChange?.invoke("Х-12: інформація про прилад")
        val info = X12Protocol.parseDeviceInfoResponse(x12Request(port, "Інформація про прилад", X12Protocol.REG_DEVICE_TYPE, 6, onLog))
            ?: return ReadoutResult(false, errorMessage = "Х-12: немає відповіді Modbus (${lineDesc(baudRate, dataBits, parity, stopBits)})")
        // A Modbus answer from another device type is turned away here, so the next line setting
        // or protocol gets its try.
        if (info.deviceType != X12Protocol.DEVICE_TYPE_X12) {
            return ReadoutResult(false, errorMessage = "Прилад відповів, але це не Х-12 (тип 0x%04X)".format(info.deviceType))
        }
        onPhaseChange?.invoke("Х-12: поточні показники")
        val current = X12Protocol.parseCurrentReadingsResponse(x12Request(port, "Поточні показники", X12Protocol.REG_TEMP_BASE, 54, onLog))
            ?: return ReadoutResult(false, errorMessage = "Х-12: немає поточних показників")
        val accum = X12Protocol.parseAccumulatedReadingsResponse(x12Request(port, "Накопичені показники", X12Protocol.REG_STOP_TIME_BASE, 84, onLog))
            ?: return ReadoutResult(false, errorMessage = "Х-12: немає накопичених показників")
        onLog("Х-12: № ${info.serialNumber}, версія ${info.version}; архів цим протоколом не зчитується")
        ReadoutResult(
            true, info.serialNumber.toString(), MeterFamily.X12.title, "X12",
            readings = X12Protocol.X12FullReadout(info, current, accum).toMeterReadings(),
            archiveType = archiveType ?: ArchiveType.DAILY,
        )
    }

    /** The answer is address, 0x03, byte count, data and CRC, or a 5-byte exception (0x83). */
    private fun x12Request(port: UsbSerialPort, description: String, start: Int, count: Int, onLog: (String) -> Unit): ByteArray {
        send(port, "X12", description, X12Protocol.buildReadHoldingRegisters(X12Protocol.DEFAULT_SLAVE_ADDRESS, start, count), onLog)
        // A normal answer is complete at 5 bytes plus its byte count: 6 registers give 12 data
        // bytes, 17 in all. An exception answer is complete at 5 bytes, with 0x83 in second place.
        val answer = readReply(port, X12_TIMEOUT_MS) { it.size >= 5 && (it[1] == 0x83.toByte() || it.size >= 5 + (it[2].toInt() and 0xFF)) }
        logAnswer("X12", answer, onLog)
        return answer
    }

    /** Wakes the calculator with a prompt, asks for the text report and reads it until the line falls quiet. */
    internal suspend fun performSempalReadoutSingle(
        baudRate: Int, dataBits: Int, stopBits: Int, parity: Int, dtr: Boolean, rts: Boolean,
        meterSerial: String?, archiveType: ArchiveType?, archiveDepth: Int,
        onStreamItem: ((LiveStreamItem) -> Unit)?, onPhaseChange: ((String) -> Unit)?, onLog: (String) -> Unit,
    ): ReadoutResult = openPort("SEMPAL", baudRate, dataBits, stopBits, parity, dtr, rts, "", archiveType, archiveDepth).use { port ->
        onPhaseChange?.invoke("СВТУ: запит звіту")
        send(port, "SEMPAL", "Запрошення <CR><LF>", SempalProtocol.CMD_PROMPT, onLog)
        // The prompt's answer is only logged; the report request follows in any case.
        logAnswer("SEMPAL", readReply(port, SEMPAL_PROMPT_MS), onLog)
        send(port, "SEMPAL", "Звіт <CR>R<CR>", SempalProtocol.CMD_READ_REPORT, onLog)
        // The report gets SEMPAL_REPORT_MS for its first byte and ends after SEMPAL_IDLE_MS of
        // quiet.
        val raw = readReply(port, SEMPAL_REPORT_MS, SEMPAL_IDLE_MS)
        logAnswer("SEMPAL", raw, onLog)
        val report = SempalProtocol.parseTextReport(sempalText(raw))
            ?: return ReadoutResult(false, errorMessage = "СВТУ: звіт не отримано або в ньому немає рядків даних (${raw.size} байт)")
        // Records are ordered newest first before the depth cut, so the newest ones are kept.
        val archive = report.records.sortedWith(DailyRecordByDateDesc()).take(archiveDepth)
        archive.forEachIndexed { i, rec -> onStreamItem?.invoke(streamItem(i + 1, archive.size, rec)) }
        ReadoutResult(
            true, report.header.serialNumber, report.header.model, "SEMPAL",
            readings = report.readings,
            archiveRecords = archive,
            archiveType = archiveType ?: ArchiveType.DAILY,
        )
    }

    /**
     * The report's charset is not known for certain (DOS cp866 or windows-1251); the one in which
     * the model name reads wins, cp866 otherwise.
     */
    private fun sempalText(raw: ByteArray): String =
        SEMPAL_CHARSETS.map { String(raw, Charset.forName(it)) }.firstOrNull { "СВТУ" in it.uppercase() }
            ?: String(raw, Charset.forName(SEMPAL_CHARSETS.first()))

    // ── Port plumbing ────────────────────────────────────────────────────────

    private fun findDriver(): UsbSerialDriver? = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).firstOrNull()

    /** FTDI and CP210x adapters are the optical heads; PL2303 and CH340 ones are RS-232 cables. */
    private fun hardwareTypeOf(device: UsbDevice) =
        if (device.vendorId in CABLE_VENDORS) UsbHardwareType.RS232_CABLE else UsbHardwareType.OPTICAL_HEAD

    /**
     * Opens the adapter's port wrapped in EvidenceSerialPort, records the line mode and sets it. The
     * caller closes the port (use {}), which the evidence records as PORT_CLOSE.
     */
    private fun openPort(
        driver: String, baudRate: Int, dataBits: Int, stopBits: Int, parity: Int, dtr: Boolean, rts: Boolean,
        address: String = "", archiveType: ArchiveType? = null, archiveDepth: Int = 0,
    ): UsbSerialPort {
        val usb = findDriver() ?: throw IOException("USB-адаптер не підключено")
        // openDevice returns null when the app has no permission for the device.
        val connection = usbManager.openDevice(usb.device) ?: throw IOException("Немає дозволу на USB-пристрій")
        // Only the adapter's first port is used.
        val raw = usb.ports.first()
        raw.open(connection)
        // From here on, every call on the port goes through EvidenceSerialPort into the evidence.
        val port: UsbSerialPort = EvidenceSerialPort(raw, evidence)
        try {
            // The mode is recorded before it is set, so a mode the adapter rejects still shows in
            // the evidence.
            evidence.driverMode(driver, baudRate, dataBits, stopBits, parityName(parity), dtr, rts, address, archiveType?.name ?: "", archiveDepth)
            port.setParameters(baudRate, dataBits, stopBits, parity)
            port.dtr = dtr
            port.rts = rts
            // Both buffers are purged, so bytes left from an earlier session are not read as the
            // answer.
            port.purgeHwBuffers(true, true)
        } catch (e: Exception) {
            port.close()
            throw e
        }
        return port
    }

    /**
     * Waits up to [firstByteMs] for the first byte, then reads until [complete] accepts the bytes or
     * the line stays quiet for [idleMs]. Each read waits at most READ_SLICE_MS, so a stop request
     * ends the wait at once. An empty array means no answer.
     */
    private fun readReply(port: UsbSerialPort, firstByteMs: Long, idleMs: Long = IDLE_MS, complete: (ByteArray) -> Boolean = { false }): ByteArray {
        val answer = ByteArrayOutputStream()
        val buffer = ByteArray(READ_BUFFER_BYTES)
        var lastByteAt = System.currentTimeMillis()
        // A stop returns whatever has arrived, possibly nothing.
        while (!stopRequested) {
            // The first byte gets firstByteMs and every later gap gets idleMs, both counted from
            // the call or from the last byte received.
            if (System.currentTimeMillis() - lastByteAt >= if (answer.size() == 0) firstByteMs else idleMs) break
            // Each read waits at most READ_SLICE_MS, so a 1000 ms first-byte wait spans about ten
            // reads and a stop is seen within one of them.
            val n = port.read(buffer, READ_SLICE_MS)
            if (n > 0) {
                answer.write(buffer, 0, n)
                lastByteAt = System.currentTimeMillis()
                // complete sees everything received so far, not just the latest chunk.
                if (complete(answer.toByteArray())) break
            }
        }
        return answer.toByteArray()
    }

    /** Records the request in the evidence and in the log, then writes it. */
    private fun send(
        port: UsbSerialPort, driver: String, description: String, request: ByteArray, onLog: (String) -> Unit,
        hexByte: (Byte) -> CharSequence = ReqHexByteFormatter,
    ) {
        // The request is recorded before it is written, so a write that throws still shows in the
        // evidence.
        evidence.command(driver, description, request)
        onLog("$driver TX ($description): ${request.joinToString(" ", transform = hexByte)}")
        port.write(request, WRITE_TIMEOUT_MS)
    }

    private fun logAnswer(driver: String, answer: ByteArray, onLog: (String) -> Unit) {
        if (answer.isEmpty()) {
            onLog("$driver RX: немає відповіді")
            return
        }
        // Only the first RX_LOG_BYTES bytes are logged; a trailing "…" marks a longer answer.
        val more = if (answer.size > RX_LOG_BYTES) " …" else ""
        onLog("$driver RX (${answer.size} байт): ${answer.take(RX_LOG_BYTES).joinToString(" ", transform = HexByteFormatter)}$more")
    }

    /** The first request of the config's protocol, and the hex formatter its probe log uses. */
    private fun probeRequest(config: SerialConfig): Pair<ByteArray, (Byte) -> CharSequence> = when (config.protocol) {
        "MBUS" -> MBusProtocol.buildReqUd2(config.iecAddress.toIntOrNull() ?: MBusProtocol.ADDRESS_BROADCAST) to ReqHexByteFormatter
        "IEC" -> Iec62056Protocol.buildSignon(config.iecAddress) to ReqHexByteFormatter
        "MC66" -> Multical66Protocol.buildCommand(Multical66Protocol.CMD_DAT2) to ReqHexByteFormatter
        "ERG" -> ErgomeraProtocol.buildWakeup(config.iecAddress.toIntOrNull() ?: 0) to ReqHexByteFormatter
        "FORT" -> Fort04Protocol.buildCommand(Fort04Protocol.CMD_READ_ROM) + Fort04Protocol.encodeNibbles(0) +
            Fort04Protocol.encodeNibbles(0) + Fort04Protocol.encodeNibbles(1) to ReqHexByteFormatter
        "X12" -> X12Protocol.buildReadHoldingRegisters(X12Protocol.DEFAULT_SLAVE_ADDRESS, X12Protocol.REG_DEVICE_TYPE, 6) to ReqHexByteFormatter
        "SEMPAL" -> SempalProtocol.CMD_PROMPT to ReqHexByteFormatter
        else -> KmpProtocol.buildFrame(KMP_ADDRESS, KmpProtocol.CID_READ_SERIAL) to ReqHexByteFormatter
    }

    /**
     * The user's own line settings come first when the manual mode names this protocol, then the
     * protocol's presets for the optical head or the cable (the other side's when its own has none).
     */
    private fun presetsFor(protocol: String, config: SerialConfig, cable: Boolean): List<SerialConfig> {
        val own = when (protocol) {
            // Only the 38400 preset is in the cable list; the 9600 one is its fallback.
            "ERG" -> listOf(SerialConfig.PRESET_ERGOMERA_38400_8N1, SerialConfig.PRESET_ERGOMERA_9600_8N1)
            else -> (if (cable) SerialConfig.cablePresets else SerialConfig.opticalPresets).filter { it.protocol == protocol }
        }
        // A protocol with no presets on this hardware side borrows the other side's.
        val presets = own.ifEmpty { (if (cable) SerialConfig.opticalPresets else SerialConfig.cablePresets).filter { it.protocol == protocol } }
        // The user's own settings go first, and distinctBy keeps the first of any equal line
        // setting, so they are neither tried twice nor moved back.
        return (if (!config.isAuto && config.protocol == protocol) listOf(config) + presets else presets)
            .distinctBy { listOf(it.baudRate, it.dataBits, it.parity, it.stopBits, it.dtr, it.rts) }
    }

    /**
     * An hourly date is split at its space into date and hour; a daily date gives a null hour.
     */
    private fun streamItem(index: Int, total: Int, record: DailyArchiveRecord) = LiveStreamItem(
        index = index,
        total = total,
        date = record.date.substringBefore(" "),
        hour = record.date.substringAfter(" ", "").ifEmpty { null },
        energy = record.energyTotal,
        volume = record.m1Total,
        t1 = record.t1,
        t2 = record.t2,
    )

    /**
     * A total that went down gives 0, not a negative day value. Example: 1234.5678 after 1200.0
     * gives 34.568.
     */
    private fun increase(now: Double, before: Double) = if (now >= before) Math.round((now - before) * 1000.0) / 1000.0 else 0.0

    /**
     * 9600, 8, 2, 1 gives "9600 8E1".
     */
    private fun lineDesc(baudRate: Int, dataBits: Int, parity: Int, stopBits: Int) = "$baudRate $dataBits${parityName(parity)}$stopBits"

    /**
     * Parity codes other than 0, 1 and 2 are shown as "?".
     */
    private fun parityName(parity: Int) = when (parity) { 0 -> "N"; 1 -> "O"; 2 -> "E"; else -> "?" }

    private val Boolean.bit get() = if (this) 1 else 0

    companion object {
        const val ACTION_USB_PERMISSION = "ua.jalvevex.heatmeters.USB_PERMISSION"

        /**
         * This is the longest a stop request waits inside a single read.
         */
        private const val READ_SLICE_MS = 100
        private const val READ_BUFFER_BYTES = 4096
        private const val WRITE_TIMEOUT_MS = 2000
        private const val IDLE_MS = 300L
        private const val RX_LOG_BYTES = 48
        private const val PROBE_TIMEOUT_MS = 2000L
        private const val OPTICAL_TEST_BURSTS = 5
        private const val OPTICAL_TEST_BURST_BYTES = 30
        private const val OPTICAL_TEST_PAUSE_MS = 500L

        private const val KMP_ADDRESS = 0x3F
        private const val KMP_TIMEOUT_MS = 1000L
        private const val KMP_ARCHIVE_BATCH = 10
        private const val MBUS_ACK_TIMEOUT_MS = 500L
        private const val MBUS_TIMEOUT_MS = 1500L
        /**
         * This caps the M-Bus loop even when every telegram brings new dates.
         */
        private const val MBUS_MAX_TELEGRAMS = 32
        private const val IEC_TIMEOUT_MS = 1500L
        private const val IEC_IDLE_MS = 1500L
        private const val ETX: Byte = 0x03
        private const val MC66_ANSWER_BAUD = 1200
        private const val MC66_TIMEOUT_MS = 2000L
        private const val MC66_IDLE_MS = 1000L
        private const val ERG_WAKE_MS = 300L
        private const val ERG_TIMEOUT_MS = 1500L
        private const val ERG_SETTINGS_BYTES = 257
        private const val ERG_BLOCK_BYTES = 96
        private const val ERG_V4_BLOCK_BYTES = 107
        private const val FORT_TIMEOUT_MS = 1000L
        private const val FORT_BLOCK_BYTES = 128
        private const val X12_TIMEOUT_MS = 1000L
        private const val SEMPAL_PROMPT_MS = 500L
        private const val SEMPAL_REPORT_MS = 3000L
        private const val SEMPAL_IDLE_MS = 1500L
        /**
         * The first charset here is the fallback when neither decoding names the model.
         */
        private val SEMPAL_CHARSETS = listOf("IBM866", "windows-1251")

        /**
         * This form sorts as text in time order, which readKmpArchive relies on.
         */
        private val HOUR_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        /**
         * Twelve registers, asked in requests of at most 8.
         */
        private val KMP_CURRENT_REGISTERS = listOf(
            KmpProtocol.REG_ENERGY_E1, KmpProtocol.REG_MASS_M1, KmpProtocol.REG_MASS_M2, KmpProtocol.REG_TEMP_T1,
            KmpProtocol.REG_TEMP_T2, KmpProtocol.REG_TEMP_DIFF, KmpProtocol.REG_FLOW_RATE, KmpProtocol.REG_POWER,
            KmpProtocol.REG_HOURS, KmpProtocol.REG_INFO_CODE, KmpProtocol.REG_DATE, KmpProtocol.REG_CLOCK,
        )
        /**
         * Date, clock and operating hours are added to these in readKmpArchive.
         */
        private val KMP_ARCHIVE_REGISTERS = listOf(
            KmpProtocol.REG_ENERGY_E1, KmpProtocol.REG_MASS_M1, KmpProtocol.REG_MASS_M2, KmpProtocol.REG_TEMP_T1, KmpProtocol.REG_TEMP_T2,
        )

        /** Prolific PL2303 and QinHeng CH340. */
        private val CABLE_VENDORS = setOf(0x067B, 0x1A86)

        /** As getModeDetails names them: "MULTICAL KMP, СКС-3 M-Bus, IEC". */
        private val OPTICAL_AUTO_PROTOCOLS = listOf("KMP", "MBUS", "IEC")

        /** As getModeDetails names them: "СКС-3 (9600 8N1 / 8E1), MULTICAL KMP, M-Bus". */
        private val CABLE_AUTO_PROTOCOLS = listOf("MBUS", "KMP")

        /**
         * MeterFamily.ALL has no entry here; performReadout handles it before the lookup.
         */
        private val FAMILY_PROTOCOLS = mapOf(
            MeterFamily.MC66 to "MC66",
            MeterFamily.KMP to "KMP",
            MeterFamily.MBUS to "MBUS",
            MeterFamily.IEC to "IEC",
            MeterFamily.ERGOMERA to "ERG",
            MeterFamily.FORT04 to "FORT",
            MeterFamily.X12 to "X12",
            MeterFamily.SEMPAL to "SEMPAL",
        )
    }
}
