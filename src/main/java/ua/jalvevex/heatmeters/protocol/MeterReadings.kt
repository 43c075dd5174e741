package ua.jalvevex.heatmeters.protocol

/**
 * Показания теплосчетчика
 */
data class MeterReadings(
    val energyTotal: Double = 0.0,      // суммарное тепло
    val energyUnit: String = "Gcal",    // единица суммарного тепла
    val m1Total: Double = 0.0,          // M1, суммарная масса
    val m2Total: Double = 0.0,          // M2, суммарная масса
    val dm: Double = 0.0,               // разница масс
    val t1: Double = 0.0,               // температура T1
    val t2: Double = 0.0,               // температура T2
    val dt: Double = 0.0,               // разница температур
    val flowRate: Double = 0.0,         // расход
    val power: Double = 0.0,            // мощность
    val hoursWork: Double = 0.0,        // наработка часов
    val infoCode: Int = 0,              // код состояния
    val timestamp: String = ""          // время счетчика строкой
)
