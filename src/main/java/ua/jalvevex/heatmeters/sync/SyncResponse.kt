/*
 * Result of a sync call; the overlap field and day counts default to null or zero.
 */
package ua.jalvevex.heatmeters.sync

data class SyncResponse(
    val success: Boolean,
    val count: Int,
    val message: String,
    val overlap_status: String? = null,
    val overlap_days: Int = 0,
    val new_days: Int = 0,
    val enriched_days: Int = 0
)
