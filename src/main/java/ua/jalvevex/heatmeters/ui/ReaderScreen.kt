package ua.jalvevex.heatmeters.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import ua.jalvevex.heatmeters.usb.SerialConfig

fun shareReport(context: Context, text: String, title: String = "Звіт по теплолічильнику") {
    val sendIntent: Intent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(Intent.EXTRA_SUBJECT, title)
        type = "text/plain"
    }
    // The chooser lets the user pick any app that accepts plain text.
    val shareIntent = Intent.createChooser(sendIntent, "Надіслати звіт (Viber, Telegram...)")
    context.startActivity(shareIntent)
}

/**
 * The checks run in priority order, so the first match wins: cable auto, then optical auto, then a
 * named preset, then generic auto, and only after that the manual protocol/baud table.
 */
private fun getModeTitle(config: SerialConfig): String {
    if (config.isCableAuto) return "🤖 АВТО: Шнур (COM-кабель RS-232)"
    if (config.isOpticalAuto && !config.useManualConfig) return "🤖 АВТО: Оптоголовка (Автовизначення)"
    if (config.presetName.isNotEmpty()) return config.presetName
    if (!config.useManualConfig) return "🤖 АВТО-РЕЖИМ (Автовизначення)"
    
    // Both 9600 MBUS rows need RTS on and differ only in DTR. With RTS off the config matches
    // neither and falls through to the generic label in the else branch.
    return when {
        config.protocol == "MBUS" && config.baudRate == 9600 && !config.dtr && config.rts ->
            "🔌 Шнур AxIS для СКС-3 (9600 8N1 ★ Рекомендовано)"
        config.protocol == "MBUS" && config.baudRate == 9600 && config.dtr && config.rts ->
            "🔌 COM-кабель СКС-3 (9600 8E1 ★ Шнур AxIS)"
        config.protocol == "KMP" && config.baudRate == 9600 ->
            "🔌 COM-кабель MULTICAL Top (RS-232)"
        config.protocol == "KMP" && config.baudRate == 2400 ->
            "🔌 COM-кабель MULTICAL (2400 baud)"
        config.protocol == "MBUS" && config.baudRate == 2400 ->
            "🔌 COM-кабель M-Bus (2400 baud)"
        config.protocol == "KMP" && config.baudRate == 1200 ->
            "🔦 Оптоголовка MULTICAL 601/602"
        config.protocol == "IEC" && config.baudRate == 300 ->
            "🔦 Оптоголовка MULTICAL 66-C / СКМ-01"
        else -> "🛠️ ${config.protocol}: ${config.baudRate} baud"
    }
}

private fun getModeDetails(config: SerialConfig): String {
    if (config.isCableAuto) return "Автопідбір для шнура: СКС-3 (9600 8N1 / 8E1), MULTICAL KMP, M-Bus"
    if (config.isOpticalAuto && !config.useManualConfig) return "Автопідбір для оптоголовки: MULTICAL KMP, СКС-3 M-Bus, IEC"
    if (!config.useManualConfig) return "Автопідбір: MULTICAL KMP / СКС-3 M-Bus / IEC (за каталогом)"
    
    // Parity codes are 0 = N, 1 = O and 2 = E. Any other value is shown as "?" instead of
    // throwing.
    val pStr = when (config.parity) {
        0 -> "N"
        1 -> "O"
        2 -> "E"
        else -> "?"
    }
    val dtrStr = if (config.dtr) "1" else "0"
    val rtsStr = if (config.rts) "1" else "0"
    val addrStr = if (config.iecAddress.isNotEmpty()) ", адреса ${config.iecAddress}" else ""
    
    // For example, 9600 baud, 8 data bits, parity 2 and 1 stop bit with DTR off and RTS on gives
    // "9600 8E1, DTR=0, RTS=1".
    return "${config.baudRate} ${config.dataBits}${pStr}${config.stopBits}, DTR=$dtrStr, RTS=$rtsStr$addrStr"
}

@Composable
fun ReaderScreen(viewModel: ReaderViewModel) {
    ReaderTheme { dark, toggleTheme ->
        ReaderContent(
            viewModel = viewModel,
            dark = dark,
            toggleTheme = toggleTheme
        )
    }
}
