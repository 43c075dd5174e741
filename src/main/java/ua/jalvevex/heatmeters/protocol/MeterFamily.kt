/*
 * Lists meter families, each with a display title, a badge and a protocol code. Only ALL has a
 * null protocol code; every other entry carries a non-null string.
 */
package ua.jalvevex.heatmeters.protocol

enum class MeterFamily(val title: String, val badge: String, val protocolCode: String?) {
    ALL("Всі (Авто)", "", null),
    MC66("MULTICAL 66-C", "", ""),
    KMP("MULTICAL 601/602", "", ""),
    MBUS("СКС-3 / СКМ-1 / Qalcomet", "M-Bus", "MBUS"),
    IEC("СКМ-01 (Опто / IEC)", "", ""),
    ERGOMERA("Ергомера-125", "", ""),
    FORT04("ФОРТ-04 / ТЭРМ-02", "", "FORT"),
    X12("Х-12 (Вимірювальні технології)", "", ""),
    SEMPAL("СВТУ-10 / СВТУ-11 (Семпал)", "", "SEMPAL")
}
