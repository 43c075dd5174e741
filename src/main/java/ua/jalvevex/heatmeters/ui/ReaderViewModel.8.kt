package ua.jalvevex.heatmeters.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

class ReaderViewModel(application: Application) : AndroidViewModel(application) {
    // Copies the archive records to the clipboard as semicolon-separated text and shows a confirmation toast.
    fun copyArchiveToClipboard(records: List<DailyArchiveRecord>, title: String) {
        // One hourly record is enough to switch the whole table to hourly headers; a space in the
        // date is taken as a time part.
        val isHourly = records.any { it.recordType == "HOURLY" || it.date.contains(" ") }
        val sb = StringBuilder()
        
        if (isHourly) {
            sb.append("Дата та час;Тепло за годину (Гкал);Тепло разом (Гкал);Маса М1 (т);Т1 (°C);Т2 (°C);ΔТ (°C);Т роб (год)\n")
        } else {
            sb.append("Дата;Тепло за добу (Гкал);Тепло разом (Гкал);Маса М1 (т);Т1 (°C);Т2 (°C);ΔТ (°C);Т роб (год)\n")
        }
        
        records.forEach {
            // String.format uses the default locale, so hoursWork may get a decimal comma, e.g.
            // 12.5 → "12,5"; the ';' separator keeps such values in one column.
            sb.append("${it.date};${it.energyDay};${it.energyTotal};${it.m1Total};${it.t1};${it.t2};${it.dt};${String.format("%.1f", it.hoursWork)}\n")
        }
        
        val clipboard = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Архів: $title", sb.toString())
        clipboard.setPrimaryClip(clip)
        // The toast names the table type chosen by the same isHourly check as the header.
        Toast.makeText(getApplication(), "Таблицю (${if (isHourly) "погодинну" else "добову"}) скопійовано (CSV)!", Toast.LENGTH_SHORT).show()
    }
}
