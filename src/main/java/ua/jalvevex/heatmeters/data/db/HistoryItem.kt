package ua.jalvevex.heatmeters.data.db

/** Елемент списку історії. */
data class HistoryItem(
    val id: Long,
    val timestamp: String,
    val address: String,
    val meterSerial: String,
    val meterModel: String,
    val energyTotal: Double,
    val energyUnit: String = "Гкал",
    val t1: Double = 0.0,
    val t2: Double = 0.0,
    val dt: Double = 0.0,
    val m1Total: Double = 0.0,
    val archiveCount: Int = 0,
    val isSynced: Boolean = false,
    val rawLog: String? = null
)
