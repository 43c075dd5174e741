package ua.jalvevex.heatmeters.data.db

import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord
import ua.jalvevex.heatmeters.protocol.MeterReadings

/** Повна структура для вивантаження: показання + масив архіву. */
data class UnsyncedPayload(
    val id: Long,
    val timestamp: String,
    val address: String,
    val meterSerial: String,
    val meterModel: String,
    val readings: MeterReadings,
    val archive: List<DailyArchiveRecord>,
    val rawLog: String? = null,
    val sourceEvidence: String? = null
)
