/*
 * Per-meter server status, where lastDate, lastEnergy and daysMissing may be null but
 * recordsCount, recommendedDays and serverDate must be given.
 */
package ua.jalvevex.heatmeters.sync

data class MeterServerStatus(
    val meterId: String,
    val address: String,
    val meterType: String,
    val lastDate: String?,
    val recordsCount: Int,
    val lastEnergy: Double?,
    val daysMissing: Int?,
    val recommendedDays: Int,
    val serverDate: String
)
