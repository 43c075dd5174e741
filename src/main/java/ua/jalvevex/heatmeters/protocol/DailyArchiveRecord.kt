package ua.jalvevex.heatmeters.protocol

/**
 * Один запис архіву лічильника.
 *
 * @property date Дата/час запису
 * @property energyTotal Загальна накопичена енергія
 * @property energyDay Енергія за добу
 * @property m1Total Загальне накопичене значення контуру 1
 * @property m2Total Загальне накопичене значення контуру 2
 * @property dm Різниця значень контурів
 * @property t1 Температура контуру 1
 * @property t2 Температура контуру 2
 * @property dt Різниця температур
 * @property hoursWork Наробіток, годин
 * @property infoCode Код стану
 * @property recordType Тип запису
 * @property m1Day Значення контуру 1 за період
 * @property m2Day Значення контуру 2 за період
 */
data class DailyArchiveRecord(
    val date: String,
    val energyTotal: Double,
    val energyDay: Double,
    val m1Total: Double,
    val m2Total: Double,
    val dm: Double,
    val t1: Double,
    val t2: Double,
    val dt: Double,
    val hoursWork: Double,
    val infoCode: Int = 0,
    val recordType: String = "DAILY",
    val m1Day: Double = 0.0,
    val m2Day: Double = 0.0
)
