/*
 * Orders daily archive records by date, newest first, by passing the arguments to compareValues in
 * reverse.
 */
package ua.jalvevex.heatmeters.usb

import java.util.Comparator

import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

class DailyRecordByDateDesc : Comparator<DailyArchiveRecord> { override fun compare(a: DailyArchiveRecord, b: DailyArchiveRecord) = compareValues(b.date, a.date) }
