/*
 * Builds a text report from the current archive records and hands it with the title to
 * shareReport. The report has a title line, a header row and one semicolon-separated line per
 * record.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

internal class ShareArchiveAction(
    private val context: Context,
    private val activeArchiveRecords: MutableState<List<DailyArchiveRecord>>,
    private val activeArchiveTitle: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Hourly records are recognized by their type or by a time part in the date
        val isHourly = activeArchiveRecords.value.any {
            // A single hourly record switches the whole report to the hourly header; an empty list
            // gives the daily header and no data rows.
            it.recordType == "HOURLY" || it.date.contains(" ")
        }
        val sb = StringBuilder()
        sb.append("📊 ${activeArchiveTitle.value}\n")
        if (isHourly) {
            sb.append("Дата та час;Тепло за годину (Гкал);Тепло разом (Гкал);Маса М1 (т);Т1 (°C);Т2 (°C);ΔТ (°C);Т роб (год)\n")
        } else {
            sb.append("Дата;Тепло за добу (Гкал);Тепло разом (Гкал);Маса М1 (т);Т1 (°C);Т2 (°C);ΔТ (°C);Т роб (год)\n")
        }
        for (r in activeArchiveRecords.value) {
            // Only hoursWork is formatted, to one decimal with the default locale's separator; the
            // other fields use their plain string form.
            val s = String.format(
                "%.1f",
                r.hoursWork,
            )
            sb.append("${r.date};${r.energyDay};${r.energyTotal};${r.m1Total};${r.t1};${r.t2};${r.dt};$s\n")
        }
        val s = sb.toString()
        ua.jalvevex.heatmeters.ui.shareReport(context, s, activeArchiveTitle.value)
    }
}
