/*
 * Holds the outcome of one meter readout: a success flag, meter identity strings, readings,
 * archive records with their type, and optional error text.
 */
package ua.jalvevex.heatmeters.protocol

/**
 * Every field but success has a default (empty strings and list, DAILY, null), so a failure needs
 * only success and errorMessage.
 */
data class ReadoutResult(
    val success: Boolean,
    val serialNumber: String = "",
    val model: String = "",
    val protocol: String = "",
    val address: String = "",
    val readings: MeterReadings = MeterReadings(),
    val archiveRecords: List<DailyArchiveRecord> = emptyList(),
    val archiveType: ArchiveType = ArchiveType.DAILY,
    val errorMessage: String? = null,
    val sourceEvidence: String? = null
)
