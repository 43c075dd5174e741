/*
 * Renders the connection-interface chooser: a tab row on top and a lazily built list of serial
 * presets below it, with the tab index deciding which of two fixed preset lists is shown. Both
 * lists are remembered lists of Triples, each holding two pieces of text and a SerialConfig value.
 * The selected list is handed to ReaderListContent together with the UI state, the view model and
 * the two dialog flags. The tab index lives in a MutableIntState owned by the caller; it is read
 * here and also passed to ModeTabs, which receives the mutable state itself. The dialog flags are
 * likewise caller-owned and only passed through by this function.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ua.jalvevex.heatmeters.usb.SerialConfig

/**
 * Секция вкладок выбора интерфейса подключения.
 */
@Composable
internal fun ReaderTabsContent(
    selectedTab: MutableIntState,
    uiState: State<UiState>,
    viewModel: ReaderViewModel,
    showModeSelectorDialog: MutableState<Boolean>,
    showPortSettingsDialog: MutableState<Boolean>
) {
    // A remember call with no keys builds this list once, when the composable enters composition,
    // and returns the same instance on every recomposition. Switching tabs therefore does not
    // rebuild these Triples, and downstream code always sees the same list reference.
    val opticalList = remember {
        // List order is display order. The first entry carries SerialConfig.AUTO_OPTICAL, and each
        // of the remaining eight entries maps to one fixed preset. In each Triple, a short label
        // comes first, then a longer descriptive line, then the config value.
        listOf(
            Triple("🤖 АВТО: Оптоголовка (Автовизначення)", "Автоматичний підбір для оптоголовки (MULTICAL 601/602, 66-C, СКС-3 M-Bus)", SerialConfig.AUTO_OPTICAL),
            Triple("🔦 Оптоголовка MULTICAL 601/602 (DTR=1, RTS=1)", "Швидкість 1200 8N2, повне живлення DTR=1, RTS=1 ★ Рекомендовано", SerialConfig.PRESET_MULTICAL_1200_8N2),
            Triple("🔦 Оптоголовка OG-1: MULTICAL (DTR=0, RTS=1)", "Швидкість 1200 8N2, живлення RTS=1, DTR=0 (для головок ОГ-1)", SerialConfig.PRESET_MULTICAL_1200_8N2_OG1),
            Triple("🔦 Оптоголовка Kamstrup OEM (DTR=1, RTS=0)", "Швидкість 1200 8N2, живлення DTR=1, RTS=0 (оригінальна Kamstrup)", SerialConfig.PRESET_MULTICAL_1200_8N2_KAMSTRUP),
            Triple("🔦 Оптоголовка MULTICAL 66-C (300/1200, DTR=1, RTS=0)", "Нативний протокол Kamstrup DAT1/DAT6 (300 TX / 1200 RX)", SerialConfig.PRESET_MC66C_300_7E1),
            Triple("🔦 Оптоголовка OG-1: MULTICAL 66-C (DTR=0, RTS=1)", "MULTICAL 66-C з живленням від RTS (для головок ОГ-1)", SerialConfig.PRESET_MC66C_300_7E2_OG1),
            Triple("🔦 Оптоголовка OG-1: СКС-3 / Qalco (M-Bus)", "Оптичний порт, 9600 8N1, DTR=0, RTS=1 (натисніть кнопку на приладі)", SerialConfig.PRESET_SKS3_MBUS_9600_8N1),
            Triple("🔦 Оптоголовка СКМ-1 / Katra (4800 8E1)", "M-Bus протокол Katra / AXIS, 4800 8E1, Broadcast 254", SerialConfig.PRESET_SKM_MBUS_4800_8E1),
            Triple("🔦 Катра / AXIS SKU-4 (M-Bus 2400 8E1)", "M-Bus протокол Katra / AXIS SKU-4, 2400 8E1, Broadcast 254", SerialConfig.PRESET_SKU4_2400_8E1)
        )
    }

    // Remembered the same way as opticalList. Both remember calls run unconditionally, so both
    // lists are built on first composition even if the cable tab is never opened.
    val cableList = remember {
        // Nineteen entries, headed by SerialConfig.AUTO_CABLE. Nothing in this function ties the
        // text in the first two slots to the SerialConfig in the third. When a preset changes, its
        // label and description have to be kept in step by hand.
        listOf(
            Triple("🤖 АВТО: Шнур (COM-кабель RS-232)", "Автоматичний підбір для шнура: СКС-3 (9600 8N1 / 8E1 AxIS), MULTICAL KMP, M-Bus", SerialConfig.AUTO_CABLE),
            Triple("🔌 Шнур AxIS для СКС-3 (9600 8N1 ★ Рекомендовано)", "Швидкість 9600 8N1, DTR=0, RTS=1 (живлення), адреса 254 (Broadcast)", SerialConfig.PRESET_COM_SKS3_9600_8N1),
            Triple("🔌 COM-кабель СКС-3 (9600 8E1 ★ Шнур AxIS)", "Швидкість 9600 8E1, DTR=1, RTS=1, адреса 254 (Broadcast) ★ Стандарт AxIS Reader для СКС-3", SerialConfig.PRESET_COM_SKS3_9600_8E1),
            Triple("🔌 COM-кабель СКС-3 (2400 8E1 ★ Шнур AxIS)", "Швидкість 2400 8E1, DTR=1, RTS=1, адреса 254 (Broadcast) ★ Кабельний режим 2400 бод", SerialConfig.PRESET_COM_SKS3_2400_8E1),
            Triple("🔌 COM-кабель СКС-3 (9600 8N1, DTR=1 Резерв)", "Швидкість 9600 8N1, DTR=1, RTS=1, адреса 254 (Резервний)", SerialConfig.PRESET_COM_SKS3_9600_8N1_DTR1),
            Triple("🔌 COM-кабель MULTICAL Top (RS-232)", "Швидкість 9600 8N1, DTR=1, RTS=1, протокол Kamstrup KMP", SerialConfig.PRESET_COM_MULTICAL_9600_8N1),
            Triple("🔌 COM-кабель MULTICAL (2400 baud)", "Швидкість 2400 8N1, DTR=1, RTS=1, протокол Kamstrup KMP", SerialConfig.PRESET_COM_MULTICAL_2400_8N1),
            Triple("🔌 COM-кабель M-Bus (2400 8E1)", "Стандартний шнур M-Bus, 2400 8E1, DTR=0, RTS=1", SerialConfig.PRESET_COM_MBUS_STANDARD_2400_8E1),
            Triple("🔌 COM-кабель СКМ-01 (4800 8N1 ★ Чорний шнур)", "Швидкість 4800 8N1, DTR=1, RTS=1, адреса 254/1 ★ Для СКМ-01 / Катра через чорний кабель", SerialConfig.PRESET_COM_SKM_4800_8N1),
            Triple("🔌 COM-кабель СКМ-01 (4800 8E1 ★ Чорний шнур)", "Швидкість 4800 8E1, DTR=1, RTS=1, адреса 254/1 ★ Для СКМ-01 / Katra M-Bus", SerialConfig.PRESET_COM_SKM_4800_8E1),
            Triple("🔌 COM-кабель СКМ-01 (IEC 300 7E1 ★ Чорний шнур)", "Швидкість 300 7E1, DTR=1, RTS=1, IEC 62056-21 signon /?!", SerialConfig.PRESET_COM_SKM_IEC_300),
            Triple("🔌 COM-кабель Ергомера-125 (38400 8N1)", "Швидкість 38400 8N1, DTR=1, RTS=1, протокол Ергомера-125/125.АП (RS-232/485)", SerialConfig.PRESET_ERGOMERA_38400_8N1),
            Triple("🔌 COM-кабель Ергомера-125 (9600 8N1)", "Швидкість 9600 8N1, DTR=1, RTS=1 (резервна швидкість)", SerialConfig.PRESET_ERGOMERA_9600_8N1),
            Triple("🔌 COM-кабель ФОРТ-04 / ТЭРМ-02 (9600 8N1)", "Швидкість 9600 8N1, DTR=1, RTS=1, протокол СП «ТЕРМО-К»", SerialConfig.PRESET_FORT04_9600_8N1),
            Triple("🔌 COM-кабель ФОРТ-04 (9600 8N1 DTR=0)", "Швидкість 9600 8N1, DTR=0, RTS=1 (альтернативне живлення)", SerialConfig.PRESET_FORT04_9600_8N1_DTR0),
            Triple("🔌 Х-12 (9600 8N2, RS-485 / COM)", "Швидкість 9600, 2 стоп-біти (8N2), Modbus RTU, DTR=1, RTS=1", SerialConfig.PRESET_X12_9600_8N2),
            Triple("🔌 Х-12 (9600 8N1, Резервний)", "Швидкість 9600 8N1, Modbus RTU (для адаптерів з 1 стоп-бітом)", SerialConfig.PRESET_X12_9600_8N1),
            Triple("🔌 Семпал СВТУ-10/11 (9600 8N1)", "Швидкість 9600 8N1, текстовий протокол звітів RS-232, DTR=1, RTS=1", SerialConfig.PRESET_SEMPAL_9600_8N1),
            Triple("🔌 Семпал СВТУ-10/11 (19200 8N1)", "Швидкість 19200 8N1, текстовий протокол звітів RS-232, DTR=1, RTS=1", SerialConfig.PRESET_SEMPAL_19200_8N1)
        )
    }

    // Only index 0 selects the optical list; every other value falls through to the cable list. So
    // 1 shows the cable presets, and an out-of-range value such as 2 also shows them rather than
    // failing. Because intValue is read during composition, a change to selectedTab recomposes
    // this function and swaps the list.
    val currentList = if (selectedTab.intValue == 0) opticalList else cableList

    // The 8 dp spacing separates the tab row from the list below it, and Alignment.Start keeps any
    // child narrower than the full width at the leading edge.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The selected index is read from the same MutableIntState that ModeTabs receives,
        // so a tab click updates both the highlight and currentList on the next recomposition.
        TabRow(
            selectedTabIndex = selectedTab.intValue,
            containerColor = readerColor(0xFF0F172A),
            contentColor = readerColor(0xFF38BDF8),
            tabs = { ModeTabs(selectedTab)() }
        )

        // fillMaxHeight(0.72f) limits the list to 72 percent of the incoming maximum height, for
        // example 720 dp of a 1000 dp constraint. Items inside the list are spaced 6 dp apart.
        LazyColumn(
            modifier = Modifier.fillMaxHeight(0.72f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // ReaderListContent adds items into this LazyColumn scope and receives the dialog
            // flags, so choosing an option can open the mode selector or port settings dialog
            // owned by the caller.
            ReaderListContent(
                currentList = currentList,
                uiState = uiState,
                viewModel = viewModel,
                showModeSelectorDialog = showModeSelectorDialog,
                showPortSettingsDialog = showPortSettingsDialog
            )(this)
        }
    }
}
