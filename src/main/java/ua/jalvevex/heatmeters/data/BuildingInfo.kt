package ua.jalvevex.heatmeters.data

/** Паспортні дані про будинок/лічильник (об'єкт обліку). */
data class BuildingInfo(
    val serialNumber: String,
    val address: String,
    val meterType: String,
    val protocol: String,
    val supplier: String,
    val lastRecordDate: String? = null,
    val recordsCount: Int = 0,
    val lastEnergyTotal: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val certNum: String? = null
)
