/*
 * Lists the three meter archive kinds, each paired with a Ukrainian title.
 */
package ua.jalvevex.heatmeters.protocol

/** Тип архіву лічильника */
enum class ArchiveType(val title: String) {
    DAILY("Добовий"),
    HOURLY("Погодинний"),
    MONTHLY("Місячний")
}
