package ua.jalvevex.heatmeters.usb

import kotlin.comparisons.compareValues
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

/**
 * Compares b to a, so newest dates come first and null dates last.
 */
internal class SempalReadoutSingleComparator<T> : Comparator<DailyArchiveRecord> { override fun compare(a: DailyArchiveRecord, b: DailyArchiveRecord) = compareValues(b.date, a.date) }
