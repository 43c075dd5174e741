/*
 * Immutable record of one item's index within a total, its date, energy and volume, plus an
 * optional hour and temperatures.
 */
package ua.jalvevex.heatmeters.protocol

data class LiveStreamItem(
    val index: Int,
    val total: Int,
    val date: String,
    val hour: String? = null,
    val energy: Double,
    val volume: Double,
    val t1: Double? = null,
    val t2: Double? = null
)
