/*
 * Draws the meter-reading screen: ReaderScreen wraps ReaderContent in ReaderTheme, and
 * ReaderContent collects the view model's uiState and lays out a scrolling column of cards between
 * a top bar and a bottom navigation bar. Dialogs work through remembered boolean flags: a card or
 * bar button sets a flag, and the matching dialog block at the end of the Scaffold content is
 * composed only while that flag is true. User actions call ReaderViewModel methods directly, and
 * the screen redraws from whatever UiState the view model emits next. getModeTitle and
 * getModeDetails turn the SerialConfig into the two text lines on the connection card, and
 * shareReport hands finished report text to the system share sheet.
 */
package ua.jalvevex.heatmeters.ui

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ua.jalvevex.heatmeters.data.BuildingCatalog
import ua.jalvevex.heatmeters.data.BuildingInfo
import ua.jalvevex.heatmeters.data.db.HistoryItem
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord
import ua.jalvevex.heatmeters.usb.SerialConfig

/**
 * Builds a plain-text ACTION_SEND intent that carries the report both as EXTRA_TEXT and with a
 * subject, then wraps it in a chooser so the user picks the target app every time. If the caller
 * passes no title, the default Ukrainian subject is used. The chooser is started from whatever
 * Context is passed in.
 */
fun shareReport(context: Context, text: String, title: String = "Звіт по теплолічильнику") {
    val sendIntent: Intent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(Intent.EXTRA_SUBJECT, title)
        type = "text/plain"
    }
    val shareIntent = Intent.createChooser(sendIntent, "Надіслати звіт (Viber, Telegram...)")
    context.startActivity(shareIntent)
}

/**
 * Picks the one-line connection title, and the order of the checks decides which label wins. Cable
 * auto-detection is checked first, then optical auto-detection (only when manual config is off),
 * then a non-empty preset name, and only then the generic auto title. As a result, a preset name
 * is shown even when manual config is off, as long as neither auto flag is set.
 */
private fun getModeTitle(config: SerialConfig): String {
    if (config.isCableAuto) return "🤖 АВТО: Шнур (COM-кабель RS-232)"
    if (config.isOpticalAuto && !config.useManualConfig) return "🤖 АВТО: Оптоголовка (Автовизначення)"
    if (config.presetName.isNotEmpty()) return config.presetName
    if (!config.useManualConfig) return "🤖 АВТО-РЕЖИМ (Автовизначення)"
    
    // Only reached for a manual config with no preset, and the first matching branch wins. For
    // example, protocol "KMP" at 2400 baud gives the MULTICAL 2400 label. Protocol "MBUS" at 9600
    // with both DTR and RTS off matches neither 9600 branch, because the first needs RTS on with
    // DTR off and the second needs both on, so it falls to the else label "🛠️ MBUS: 9600 baud".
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

/**
 * Gives the second line of the connection card. Each of the three auto cases returns a fixed list
 * of what will be tried, and the cable case is checked first, in the same order as getModeTitle.
 * Unlike getModeTitle, this function ignores presetName, so a preset still shows its real port
 * parameters here.
 */
private fun getModeDetails(config: SerialConfig): String {
    if (config.isCableAuto) return "Автопідбір для шнура: СКС-3 (9600 8N1 / 8E1), MULTICAL KMP, M-Bus"
    if (config.isOpticalAuto && !config.useManualConfig) return "Автопідбір для оптоголовки: MULTICAL KMP, СКС-3 M-Bus, IEC"
    if (!config.useManualConfig) return "Автопідбір: MULTICAL KMP / СКС-3 M-Bus / IEC (за каталогом)"
    
    // Parity codes 0, 1 and 2 map to the usual N, O and E letters. Any other value shows "?"
    // instead of failing, so an unexpected code stays visible to the user.
    val pStr = when (config.parity) {
        0 -> "N"
        1 -> "O"
        2 -> "E"
        else -> "?"
    }
    val dtrStr = if (config.dtr) "1" else "0"
    val rtsStr = if (config.rts) "1" else "0"
    val addrStr = if (config.iecAddress.isNotEmpty()) ", адреса ${config.iecAddress}" else ""
    
    // Worked example: baudRate 9600, dataBits 8, parity 2, stopBits 1, DTR off, RTS on and an
    // empty iecAddress give "9600 8E1, DTR=0, RTS=1". A non-empty address adds the ", адреса …"
    // suffix at the end.
    return "${config.baudRate} ${config.dataBits}${pStr}${config.stopBits}, DTR=$dtrStr, RTS=$rtsStr$addrStr"
}

/**
 * Entry composable. ReaderTheme supplies the current dark flag and a toggle callback, and both are
 * passed straight through so the top bar's theme button can switch the theme.
 */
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


/**
 * Owns all screen-local UI state: the dialog flags, the drafts of the archive and log viewers and
 * the server URL field. It reads everything else from viewModel.uiState. Every dialog is declared
 * inside the Scaffold content lambda after the main column, so they are independent of each other,
 * and more than one can be composed at once when their flags overlap.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReaderContent(
    viewModel: ReaderViewModel,
    dark: Boolean,
    toggleTheme: () -> Unit,
) {
    val context = LocalContext.current
    // Both handles are kept on purpose. uiState is the State object, which is passed to helper
    // composables that take it, while state is a delegated read used for direct checks in this
    // function. Every read of state returns the latest collected UiState.
    val uiState = viewModel.uiState.collectAsState()
    val state by uiState

    // Each flag that a helper composable must close or open is kept as a MutableState object so it
    // can be passed down. Flags used only here are delegated vars. The address and map flags keep
    // both forms: the object is passed to helpers, and the var is used for local reads and writes.
    val showModeSelectorDialog = remember { mutableStateOf(false) }
    val showAddressDialogState = remember { mutableStateOf(false) }
    var showAddressDialog by showAddressDialogState
    var showSettingsDialog by remember { mutableStateOf(false) }
    val showLoginDialog = remember { mutableStateOf(false) }
    var showHistoryDialog by remember { mutableStateOf(false) }
    val showLogsDialog = remember { mutableStateOf(false) }
    val showPortSettingsDialog = remember { mutableStateOf(false) }
    val showArchiveDialog = remember { mutableStateOf(false) }
    val showMapDialogState = remember { mutableStateOf(false) }
    var showMapDialog by showMapDialogState
    // The archive viewer's records and title live here rather than in the dialog, because the
    // results card, the history cards and the archive dialog all read or fill them through the
    // same objects.
    val activeArchiveRecords = remember { mutableStateOf(emptyList<DailyArchiveRecord>()) }
    val activeArchiveTitle = remember { mutableStateOf("") }
    val archiveViewModeDetailed = remember { mutableStateOf(false) }
    val selectedRecordForDetails = remember { mutableStateOf<DailyArchiveRecord?>(null) }
    val resultViewModeDetailed = remember { mutableStateOf(false) }
    val showDetailLogDialog = remember { mutableStateOf(false) }
    val activeLogTitle = remember { mutableStateOf("") }
    val activeLogContent = remember { mutableStateOf("") }
    // Seeded only once, from the serverUrl in the first collected state. The effect below re-seeds
    // it whenever the stored address changes, so the settings dialog opens with the saved value.
    val serverUrlInput = remember { mutableStateOf(state.serverUrl) }
    val showCustomDaysDialog = remember { mutableStateOf(false) }

    // Keep the settings field in step with the stored server address
    LaunchedEffect(state.serverUrl) {
        serverUrlInput.value = state.serverUrl
    }

    // The top bar hosts the title and action buttons, the bottom bar opens the history, map and
    // settings dialogs, and the body is a single vertically scrolling column. Because the column
    // scrolls as a whole, none of the cards inside it may use a LazyColumn of unbounded height.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ReaderScreenTitle() },
                actions = {
                    ReaderScreenActions(
                        uiState = state,
                        onToggleTheme = toggleTheme,
                        onShowSettings = { showSettingsDialog = true },
                        onShowLogin = { showLoginDialog.value = true },
                        dark = dark,
                        onShowPortSettings = { showPortSettingsDialog.value = true },
                        onShowLogs = { showLogsDialog.value = true },
                        viewModel = viewModel,
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = readerColor(4279179050L)),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // Each item only sets a local dialog flag; the bar keeps no selection of its own.
                ReaderBottomBar(
                    onShowHistory = { showHistoryDialog = true },
                    onShowMap = { showMapDialog = true },
                    onShowSettings = { showSettingsDialog = true },
                    uiState = state,
                )
            }
        },
        containerColor = readerColor(4278914841L),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shown only while an update is available. Tapping it asks the view model to set
            // showUpdateDialog, and the update dialog near the end needs both that flag and
            // availableUpdate to be present before it appears.
            if (state.availableUpdate != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { viewModel.setShowUpdateDialog(true) },
                    shape = RoundedCornerShape(16.dp),
                    color = readerColor(4278603323L),
                    border = BorderStroke(1.dp, readerColor(4279286145L)),
                ) {
                    ReaderUpdateBanner(state)
                }
            }

            // Logged-out users see a prompt that opens the login dialog. Logged-in users see their
            // name on a row that opens the settings dialog instead; the login dialog, with its
            // logout button, stays reachable from the top-bar chip.
            if (!state.isLoggedIn) {
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { showLoginDialog.value = true },
                    shape = RoundedCornerShape(14.dp),
                    color = readerColor(4282718723L),
                    border = BorderStroke(1.5.dp, readerColor(4294286859L)),
                ) {
                    ReaderLoginPrompt()
                }
            } else {
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { showSettingsDialog = true },
                    shape = RoundedCornerShape(12.dp),
                    color = readerColor(4279179050L),
                    border = BorderStroke(1.dp, readerColor(4280166715L)),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = "👤", fontSize = 14.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = state.loggedInUsername,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = readerColor(4294967295L),
                            modifier = Modifier.weight(1f),
                        )
                        Text(text = "⚙", fontSize = 14.sp, color = readerColor(4289570470L))
                    }
                }
            }

            // The title and details are recomputed on every recomposition from the current
            // serialConfig, so a change in the view model's config shows up immediately.
            // isCustomMode is simply useManualConfig.
            val isConnected = state.isUsbConnected
            val modeTitle = getModeTitle(state.serialConfig)
            val modeDetails = getModeDetails(state.serialConfig)
            val isCustomMode = state.serialConfig.useManualConfig
            Surface(
                modifier = Modifier.fillMaxWidth().clickable {
                    // The USB check runs before the selector opens, so the dialog's choice of
                    // starting tab, which reads isUsbConnected and usbDeviceName, can use fresh
                    // values once the view model publishes them.
                    viewModel.checkUsbConnection()
                    showModeSelectorDialog.value = true
                },
                shape = RoundedCornerShape(12.dp),
                color = readerColor(4280166715L),
                border = BorderStroke(
                    1.dp,
                    if (isConnected) {
                        // Three-way border: disconnected always takes the same colour whatever the
                        // mode, and a connected port then splits on manual versus auto config.
                        // ReaderModeCard colours its status dot by the same rule, so the dot and
                        // the border always agree.
                        if (isCustomMode) readerColor(4294286859L) else readerColor(4279286145L)
                    } else {
                        readerColor(4293870660L)
                    },
                ),
            ) {
                ReaderModeCard(
                    isConnected = isConnected,
                    uiState = state,
                    viewModel = viewModel,
                    isCustomMode = isCustomMode,
                    modeTitle = modeTitle,
                    modeDetails = modeDetails,
                    onShowModeSelector = { showModeSelectorDialog.value = true },
                )
            }

            // Both checks are needed: the prompt flag alone is not enough if no nearest building
            // was found.
            if (state.showGpsPrompt && state.gpsNearestBuilding != null) {
                // gpsNearestBuilding is destructured into the building and a whole-metre distance,
                // which are the two arguments ReaderGpsPrompt takes.
                val (nearestB, distMeters) = state.gpsNearestBuilding!!
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = readerColor(4279183682L),
                    border = BorderStroke(1.5.dp, readerColor(4281908728L)),
                ) {
                    ReaderGpsPrompt(nearestB, distMeters, viewModel)
                }
            }

            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = readerColor(4280166715L)) {
                // ReaderChipsColumn is given the State object and the view model, and whatever it
                // returns is invoked right away to draw the content inside this Surface.
                ReaderChipsColumn(uiState, viewModel)()
            }

            Surface(
                modifier = Modifier.fillMaxWidth().clickable { showAddressDialog = true },
                shape = RoundedCornerShape(16.dp),
                color = readerColor(4280166715L),
            ) {
                ReaderAddressCard(
                    uiState = state,
                )
            }

            // What the server holds for the selected building's meter (selectBuilding asks it).
            if (state.selectedBuilding != null) {
                // The server status block appears only once a building is selected. A null
                // serverDaysMissing is passed as 0.
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = readerColor(4280166715L)) {
                    ReaderStatusContent(state.recommendedDays, state.serverLastDate, state.serverDaysMissing ?: 0, state, viewModel)
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = readerColor(4280166715L),
                border = BorderStroke(1.dp, readerColor(4281549141L)),
            ) {
                // The raw-log card is always present. Its header toggles the raw byte view, and
                // the log body itself shows only when it is expanded and not empty.
                ReaderStatusCard(state, viewModel)
            }

            val lastResult = state.lastResult
            // The first match wins. A successful last result turns the line green even if the
            // status text contains an error word. Otherwise the case-sensitive substrings
            // "ПОМИЛКА" or "Немає" pick the error colour, then an active read picks the reading
            // colour, and anything else uses the neutral colour.
            val statusColor = if (lastResult != null && lastResult.success) {
                readerColor(4281652121L)
            } else if (state.statusText.contains("ПОМИЛКА") || state.statusText.contains("Немає")) {
                readerColor(4294472049L)
            } else if (state.isReading) {
                readerColor(4284524026L)
            } else {
                readerColor(4291548641L)
            }
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = state.statusText,
                    color = statusColor,
                    fontSize = 14.sp,
                    fontWeight = if (state.isReading) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }

            // The notice applies when the building's meter type contains "СКС" or its protocol is
            // "IEC". With no building selected, both sides compare null and the result is false.
            val isSks = state.selectedBuilding?.meterType?.contains("СКС") == true ||
                state.selectedBuilding?.protocol == "IEC"
            if (isSks) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = readerColor(4282718723L),
                    border = BorderStroke(1.dp, readerColor(4292441862L)),
                ) {
                    ReaderSksNotice()
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                // The archive settings content gets the custom-days flag so it can open the
                // day-count dialog declared further down.
                ArchiveSettingsContent(uiState, viewModel, showCustomDaysDialog)()
            }

            // The live counter reads liveStreamRecords.size, so it rises as records arrive during
            // a read and resets with whatever list the view model publishes next.
            if (state.isReading) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = readerColor(4279179050L),
                    border = BorderStroke(2.dp, readerColor(4281908728L)),
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "Читаю покази…",
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp,
                            color = readerColor(4284524026L),
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "Зчитано записів: ${state.liveStreamRecords.size}",
                            fontSize = 11.sp,
                            color = readerColor(4289570470L),
                        )
                        Spacer(Modifier.height(6.dp))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }

            // While a read is running, this stop button replaces the read button in the same spot.
            // The record count is added to the label and the text turns bold only once at least
            // one record has been taken, so 0 records shows a plain "⏹ Зупинити".
            if (state.isReading) {
                val count = state.liveStreamRecords.size
                val countBadge = if (count > 0) " (знято: $count)" else ""
                Button(
                    onClick = { viewModel.stopReadout() },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = readerColor(4292617766L),
                        contentColor = Color.White,
                    ),
                ) {
                    Text(
                        text = "⏹ Зупинити$countBadge",
                        fontWeight = if (count > 0) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            } else {
                // The read button is disabled and relabelled while USB is down. Both the enabled
                // flag and the label read isUsbConnected, so they always match.
                val usbConnected = state.isUsbConnected
                Button(
                    onClick = { viewModel.startReading() },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = usbConnected,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(4280573915L),
                        contentColor = Color.White,
                        disabledContainerColor = readerColor(4281549141L),
                    ),
                ) {
                    Text(
                        text = if (state.isUsbConnected) "▶ Зчитати покази" else "USB не підключено",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Archive reading is blocked during a live read and without USB, so the two kinds of
            // read never overlap from this button.
            OutlinedButton(
                onClick = { viewModel.readArchive() },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !state.isReading && state.isUsbConnected,
                shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, readerColor(4278355143L)),
            ) {
                Text(text = "📊 Зчитати архів", fontSize = 13.sp)
            }

            // The whole results card is skipped when there is no last result or it has no
            // readings.
            // A failed readout carries readings too (zeros), so its success flag skips it.
            state.lastResult?.takeIf { it.success }?.readings?.let { r ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = readerColor(4280166715L),
                ) {
                    // This block is reached only for a successful result that has readings. It
                    // receives the toggle for the detailed view and the shared archive-viewer
                    // state, so it can fill the records and title and then open the archive
                    // dialog. Its returned content is invoked in place.
                    ReaderContentBlock(
                        resultViewModeDetailed, r, uiState, viewModel,
                        activeArchiveRecords, activeArchiveTitle, showArchiveDialog, context,
                    )()
                }
            }

            // The border and the right-hand text both switch on unsyncedCount. Any positive count
            // shows the count in the warning colour, and zero shows a check mark.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { showHistoryDialog = true },
                shape = RoundedCornerShape(16.dp),
                color = readerColor(4280166715L),
                border = BorderStroke(
                    1.dp,
                    if (state.unsyncedCount > 0) readerColor(4293870660L) else readerColor(4281549141L),
                ),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "📋 Історія зчитувань",
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f),
                    )
                    if (state.unsyncedCount > 0) {
                        Text(
                            text = "Не відправлено: ${state.unsyncedCount}",
                            fontSize = 11.sp,
                            color = readerColor(4293870660L),
                        )
                    } else {
                        Text(text = "✓", fontSize = 13.sp, color = readerColor(4281652121L))
                    }
                }
            }

            // The USB actions get the logs flag, so they can open the diagnostics dialog.
            ReaderUsbActionsColumn(viewModel, showLogsDialog)()

            Spacer(Modifier.height(8.dp))

            // Sending is allowed only when something is unsynced and no send is running. The label
            // checks the same two conditions, with an active send taking priority: for example, 3
            // unsynced and idle reads "Відправити (3)".
            val hasUnsynced = state.unsyncedCount > 0
            Button(
                onClick = { viewModel.syncData() },
                modifier = Modifier.fillMaxWidth().height(58.dp),
                enabled = !state.isSyncing && hasUnsynced,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = readerColor(4280640491L),
                    contentColor = Color.White,
                    disabledContainerColor = readerColor(4280166715L),
                ),
            ) {
                Text(
                    text = if (state.isSyncing) {
                        "Відправка…"
                    } else if (hasUnsynced) {
                        "Відправити (${state.unsyncedCount})"
                    } else {
                        "Усе відправлено"
                    },
                    fontWeight = FontWeight.Bold,
                )
            }

            // The sync message counts as an error when it contains "Помилка", "Немає" or "❌". Only
            // then are the retry and settings shortcuts offered; any other message shows alone in
            // the success colour.
            if (state.syncMessage != null) {
                val isError = state.syncMessage!!.contains("Помилка") ||
                    state.syncMessage!!.contains("Немає") ||
                    state.syncMessage!!.contains("❌")
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = state.syncMessage!!,
                        modifier = Modifier.fillMaxWidth(),
                        color = if (isError) readerColor(4294472049L) else readerColor(4287874557L),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    if (isError) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Retry calls syncData directly, without the unsynced and syncing
                            // checks that guard the main send button.
                            OutlinedButton(
                                onClick = { viewModel.syncData() },
                                modifier = Modifier.heightIn(min = 48.dp),
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                            ) {
                                Text(text = "🔄 Повторити", fontSize = 11.sp)
                            }
                            OutlinedButton(
                                onClick = { showSettingsDialog = true },
                                modifier = Modifier.heightIn(min = 48.dp),
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                            ) {
                                Text(text = "⚙ Налаштування", fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }

        // The day-count dialog keeps its own text draft, so typing does not touch archiveDays
        // until the confirm button acts on it.
        if (showCustomDaysDialog.value) {
            // Remembered inside the if, so the draft is created again from the current archiveDays
            // each time the dialog opens. The field's filter keeps digits only, so typing "1a5"
            // leaves "15", and an empty string is possible.
            val tempDaysText = remember { mutableStateOf(state.archiveDays.toString()) }
            AlertDialog(
                onDismissRequest = { showCustomDaysDialog.value = false },
                confirmButton = {
                    CustomDaysButton(viewModel, tempDaysText, showCustomDaysDialog)
                },
                dismissButton = {
                    CustomDaysDismissButton(showCustomDaysDialog)()
                },
                title = { Text("Кількість діб архіву") },
                text = {
                    OutlinedTextField(
                        value = tempDaysText.value,
                        onValueChange = { tempDaysText.value = it.filter { c -> c.isDigit() } },
                        label = { Text("Діб") },
                        singleLine = true,
                    )
                },
            )
        }

        // The connection-mode selector is a tabbed dialog. It gets the port-settings flag so that
        // a tab can lead on to manual parameters.
        if (showModeSelectorDialog.value) {
            // Tab 1 is chosen when cable auto-detection is on, or when a device is connected whose
            // name contains "кабель", "CH34" or "PL23" (case ignored). For example, a device named
            // "USB-Serial CH340" opens on tab 1, and everything else opens on tab 0. The value is
            // recomputed whenever the config or the device name changes.
            val initialTabIndex = remember(state.serialConfig, state.usbDeviceName) {
                if (state.serialConfig.isCableAuto) {
                    1
                } else if (state.isUsbConnected &&
                    (state.usbDeviceName?.contains("кабель", ignoreCase = true) == true ||
                        state.usbDeviceName?.contains("CH34", ignoreCase = true) == true ||
                        state.usbDeviceName?.contains("PL23", ignoreCase = true) == true)
                ) {
                    1
                } else {
                    0
                }
            }
            // remember has no key here, so the starting tab is fixed when the dialog opens. Later
            // changes to initialTabIndex do not move a tab the user has already picked.
            val selectedTab = remember { mutableIntStateOf(initialTabIndex) }
            AlertDialog(
                onDismissRequest = { showModeSelectorDialog.value = false },
                confirmButton = {
                    TextButton(onClick = { showModeSelectorDialog.value = false }) {
                        Text("Закрити")
                    }
                },
                title = { Text("Режим підключення") },
                text = {
                    ReaderTabsContent(selectedTab, uiState, viewModel, showModeSelectorDialog, showPortSettingsDialog)
                },
            )
        }

        // The address dialog offers three routes: the map, the nearest building by GPS, and a list
        // filtered by the selected meter family. Every route closes this dialog.
        if (showAddressDialog) {
            AlertDialog(
                onDismissRequest = { showAddressDialog = false },
                confirmButton = {
                    TextButton(onClick = { showAddressDialog = false }) {
                        Text("Закрити")
                    }
                },
                title = { Text("Адреса") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The address dialog is closed before the map opens, so the two dialogs
                        // are never shown together.
                        Button(
                            onClick = {
                                showAddressDialog = false
                                showMapDialog = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("🗺 Обрати на карті")
                        }
                        // Only the GPS request is started here. Its result arrives through
                        // showGpsPrompt and gpsNearestBuilding, which drive the prompt card in the
                        // main column.
                        OutlinedButton(
                            onClick = {
                                viewModel.requestGpsLocation()
                                showAddressDialog = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("📍 Найближчий будинок (GPS)")
                        }
                        // The catalog's buildings of the chosen family; a tap selects one and closes the dialog.
                        LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                            // The header item and each row's click handler are given the flag
                            // object itself, not the delegated value, so they can close the dialog
                            // from outside this function.
                            item { with(AddressListHeaderItem(viewModel, showAddressDialogState)) { invoke() } }
                            items(BuildingCatalog.filterByFamily(state.selectedMeterFamily)) { building ->
                                TextButton(onClick = SelectBuildingAndClose(viewModel, building, showAddressDialogState)) {
                                    Text(building.address)
                                }
                            }
                        }
                    }
                },
            )
        }

        // The diagnostics dialog puts export and close side by side in its confirm slot, and
        // export leaves the dialog open.
        if (showLogsDialog.value) {
            AlertDialog(
                onDismissRequest = { showLogsDialog.value = false },
                confirmButton = {
                    Row {
                        TextButton(onClick = { viewModel.exportLogs() }) {
                            Text(text = "Експорт", fontSize = 12.sp)
                        }
                        TextButton(onClick = { showLogsDialog.value = false }) {
                            Text("Закрити")
                        }
                    }
                },
                title = { ReaderDiagnosticsHeader(viewModel)() },
                text = { ReaderLogsContent(uiState) },
            )
        }

        if (showPortSettingsDialog.value) {
            // All nine drafts are copied from serialConfig when the dialog opens and are not
            // re-copied while it stays open. Closing drops them, so unsaved edits are lost and the
            // next opening starts again from the current config.
            val manualProtocol = remember { mutableStateOf(state.serialConfig.protocol) }
            val manualBaud = remember { mutableStateOf(state.serialConfig.baudRate) }
            val manualBits = remember { mutableStateOf(state.serialConfig.dataBits) }
            val manualStop = remember { mutableStateOf(state.serialConfig.stopBits) }
            val manualParity = remember { mutableStateOf(state.serialConfig.parity) }
            val manualDtr = remember { mutableStateOf(state.serialConfig.dtr) }
            val manualRts = remember { mutableStateOf(state.serialConfig.rts) }
            val manualIecAddr = remember { mutableStateOf(state.serialConfig.iecAddress) }
            val isManual = remember { mutableStateOf(state.serialConfig.useManualConfig) }
            AlertDialog(
                onDismissRequest = { showPortSettingsDialog.value = false },
                confirmButton = {
                    PortSettingsButtons(
                        viewModel, isManual, manualProtocol, manualBaud, manualBits, manualStop,
                        manualParity, manualDtr, manualRts, manualIecAddr, showPortSettingsDialog, showLogsDialog,
                    )
                },
                title = { Text("Параметри порту") },
                text = {
                    PortSettingsList(
                        isManual, manualProtocol, manualBaud, manualBits, manualStop,
                        manualParity, manualDtr, manualRts, manualIecAddr,
                    )()
                },
            )
        }

        // The dialog's own drafts are remembered inside the if, so each opening reads auto-sync
        // and the operator name fresh from the view model. The server URL draft lives outside, in
        // serverUrlInput. Save sends the trimmed URL, the auto-sync choice and the operator name
        // together, then closes.
        if (showSettingsDialog) {
            val advancedExpanded = remember { mutableStateOf(false) }
            val isTesting = remember { mutableStateOf(false) }
            val testResultMsg = remember { mutableStateOf<String?>(null) }
            val testResultSuccess = remember { mutableStateOf(false) }
            val autoSyncChecked = remember { mutableStateOf(viewModel.isAutoSyncEnabled()) }
            var operatorNameInput by remember { mutableStateOf(viewModel.getOperatorName()) }
            AlertDialog(
                onDismissRequest = { showSettingsDialog = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.saveSettings(serverUrlInput.value.trim(), autoSyncChecked.value, operatorNameInput)
                            showSettingsDialog = false
                        },
                    ) {
                        Text("Зберегти")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showSettingsDialog = false }) {
                        Text("Скасувати")
                    }
                },
                title = { Text("Налаштування") },
                text = {
                    SyncSettingsContent(
                        autoSyncChecked, serverUrlInput, testResultMsg, isTesting, viewModel,
                        testResultSuccess, uiState, showLoginDialog,
                    )()
                },
            )
        }

        // The title counts the whole history, so it equals the synced count plus the unsynced
        // count.
        if (showHistoryDialog) {
            // The two lists feed the synced and unsynced badges; the cards follow the history order.
            val unsyncedItems = state.history.filter { !it.isSynced }
            val syncedItems = state.history.filter { it.isSynced }
            AlertDialog(
                onDismissRequest = { showHistoryDialog = false },
                confirmButton = {
                    TextButton(onClick = { showHistoryDialog = false }) {
                        Text("Закрити")
                    }
                },
                title = { Text(text = "Історія (${state.history.size})") },
                text = {
                    HistoryCardContent(
                        unsyncedItems, uiState, syncedItems, viewModel, context, activeArchiveRecords,
                        activeArchiveTitle, showArchiveDialog, activeLogTitle, activeLogContent, showDetailLogDialog,
                    )()
                },
            )
        }

        if (showArchiveDialog.value) {
            // A single hourly record makes the whole table hourly. A record counts as hourly by
            // its recordType or by a date containing a space. The units and the heading follow
            // from this one flag.
            val isHourly = activeArchiveRecords.value.any { it.recordType == "HOURLY" || it.date.contains(" ") }
            val unitTitle = if (isHourly) "годин" else "діб"
            val typeTitle = if (isHourly) "⏱️ Погодинний архів" else "📊 Добовий архів"
            AlertDialog(
                onDismissRequest = { showArchiveDialog.value = false },
                confirmButton = {
                    ArchiveButtonRow(viewModel, activeArchiveRecords, activeArchiveTitle, context, showArchiveDialog)
                },
                title = {
                    ArchiveViewContent(
                        typeTitle, unitTitle, activeArchiveRecords, viewModel, activeArchiveTitle,
                        archiveViewModeDetailed, isHourly,
                    )
                },
                text = {
                    // The table is wider than the dialog, so the header and the rows scroll sideways together.
                    Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                        // The header row and the lazy list get the same isHourly flag, so the
                        // column layouts match. The list is capped at 420 dp of height so it can
                        // sit inside the dialog.
                        ReaderContentHeaderRow(isHourly)()
                        LazyColumn(
                            modifier = Modifier.heightIn(max = 420.dp),
                            content = ArchiveRecordsLazyList(activeArchiveRecords, isHourly, selectedRecordForDetails),
                        )
                    }
                },
            )
        }

        // Composed whenever a record is set, independently of the archive dialog, so it can appear
        // above the table. Closing it only clears the selection.
        selectedRecordForDetails.value?.let { rec ->
            val isRecHourly = rec.recordType == "HOURLY" || rec.date.contains(" ")
            AlertDialog(
                onDismissRequest = { selectedRecordForDetails.value = null },
                confirmButton = {
                    TextButton(onClick = { selectedRecordForDetails.value = null }) {
                        Text("Закрити")
                    }
                },
                title = { Text(if (isRecHourly) "Погодинний запис" else "Добовий запис") },
                text = {
                    ReaderRecordContent(rec, isRecHourly)()
                },
            )
        }

        // The clipboard manager is read here and shared with the copy buttons in both the title
        // and the button row.
        if (showDetailLogDialog.value) {
            val clipboardManager = LocalClipboardManager.current
            // Splitting into lines happens again only when the log text changes, not on every
            // recomposition of the dialog.
            val logLines = remember(activeLogContent.value) { activeLogContent.value.lines() }
            AlertDialog(
                onDismissRequest = { showDetailLogDialog.value = false },
                confirmButton = {
                    ReaderLogButtons(clipboardManager, context, activeLogContent, activeLogTitle, showDetailLogDialog)
                },
                title = { ReaderLogHeaderRow(activeLogTitle, clipboardManager, context, activeLogContent)() },
                text = { ReaderLogContent(activeLogContent, logLines)() },
            )
        }

        // The dialog needs both the view model's show flag and an available update. The update is
        // read once into a local for its info section, while the buttons and the dismiss handler
        // are handed the State object.
        if (state.showUpdateDialog && state.availableUpdate != null) {
            val update = state.availableUpdate!!
            AlertDialog(
                onDismissRequest = DismissUpdateDialog(viewModel, uiState),
                confirmButton = { UpdateButton(viewModel, context, uiState)() },
                dismissButton = { CloseUpdateDialogButton(uiState, viewModel)() },
                icon = { Text(text = "🚀", fontSize = 24.sp) },
                title = { Text("Доступне оновлення") },
                text = {
                    UpdateInfoSection(update, uiState)
                },
                containerColor = readerColor(4280166715L),
            )
        }

        if (showMapDialog) {
            val serverUrl = state.serverUrl
            val rawServer = (if (serverUrl.isEmpty()) "http://203.0.113.10" else serverUrl).trim().trimEnd('/')
            val serverClean = if (!rawServer.startsWith("http://") && !rawServer.startsWith("https://")) {
                "http://$rawServer"
            } else {
                rawServer
            }
            val mapUrl = "$serverClean/map"
            // The WebView handle, the loading flag and the error text are remembered inside the
            // if, so each opening of the map starts with loading on and no error.
            val webViewInstance = remember { mutableStateOf<WebView?>(null) }
            val isMapLoading = remember { mutableStateOf(true) }
            val mapError = remember { mutableStateOf<String?>(null) }
            // Platform default width is turned off so the map can take more width than a standard
            // dialog allows.
            Dialog(
                onDismissRequest = { showMapDialog = false },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                // The surface gets the map flag object, so it can close itself.
                ReaderContentSurface(showMapDialogState, mapError, isMapLoading, webViewInstance, mapUrl, context, viewModel)()
            }
        }

        if (showLoginDialog.value) {
            // Seeded with the stored username, so a returning user only types the password. The
            // password draft and the visibility toggle start empty and hidden each time the dialog
            // opens.
            var loginUsername by remember {
                mutableStateOf(if (state.loggedInUsername.isEmpty()) "" else state.loggedInUsername)
            }
            var loginPassword by remember { mutableStateOf("") }
            var passwordVisible by remember { mutableStateOf(false) }
            // While a login is in progress, outside taps and the cancel button cannot close the
            // dialog.
            AlertDialog(
                onDismissRequest = {
                    if (!state.isLoggingIn) showLoginDialog.value = false
                },
                confirmButton = {
                    Button(
                        onClick = {
                            if (state.isLoggedIn) {
                                // When logged in, the same button logs out and closes the dialog
                                // at once.
                                viewModel.logout()
                                showLoginDialog.value = false
                            } else {
                                // The username is trimmed but the password is sent as typed. The
                                // dialog stays open afterwards, and the button and cancel are
                                // disabled while isLoggingIn is set.
                                viewModel.login(loginUsername.trim(), loginPassword)
                            }
                        },
                        enabled = !state.isLoggingIn,
                    ) {
                        Text(if (state.isLoggedIn) "Вийти" else "Увійти")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showLoginDialog.value = false },
                        enabled = !state.isLoggingIn,
                    ) {
                        Text("Скасувати")
                    }
                },
                title = { Text("Вхід") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = loginUsername,
                            onValueChange = { loginUsername = it },
                            label = { Text("Логін") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = loginPassword,
                            onValueChange = { loginPassword = it },
                            label = { Text("Пароль") },
                            singleLine = true,
                            visualTransformation = if (passwordVisible) {
                                VisualTransformation.None
                            } else {
                                PasswordVisualTransformation()
                            },
                            trailingIcon = {
                                TextButton(onClick = { passwordVisible = !passwordVisible }) {
                                    Text(if (passwordVisible) "🙈" else "👁")
                                }
                            },
                        )
                        // The spinner is shown under the fields only during the login request.
                        if (state.isLoggingIn) {
                            CircularProgressIndicator()
                        }
                    }
                },
            )
        }
    }
}

/**
 * Static title row for the top bar.
 */
@Composable
private fun ReaderScreenTitle() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("🔥", fontSize = 20.sp)
        Spacer(Modifier.width(8.dp))
        Text(
            "Зчитування показів",
            color = readerColor(4294967295L),
            fontWeight = FontWeight.Bold,
            fontSize = 17.sp,
        )
    }
}

/**
 * Declared as a RowScope extension because NavigationBarItem must be placed inside the
 * NavigationBar row. None of the items is ever shown as selected; each one only runs its callback.
 */
@Composable
private fun RowScope.ReaderBottomBar(
    onShowHistory: () -> Unit,
    onShowMap: () -> Unit,
    onShowSettings: () -> Unit,
    uiState: UiState,
) {
    NavigationBarItem(
        selected = false,
        onClick = onShowHistory,
        icon = {
            Box {
                Icon(Icons.Filled.List, contentDescription = "Історія")
                // The unsynced count is shown on the history icon only when it is positive, using
                // the same count as the history card in the main column.
                if (uiState.unsyncedCount > 0) {
                    Badge(
                        modifier = Modifier.align(Alignment.TopEnd),
                        containerColor = MaterialTheme.colorScheme.error,
                    ) {
                        Text(
                            text = uiState.unsyncedCount.toString(),
                            fontSize = 9.sp,
                        )
                    }
                }
            }
        },
        label = { Text("Історія", fontSize = 10.sp) },
    )

    NavigationBarItem(
        selected = false,
        onClick = onShowMap,
        icon = { Icon(Icons.Filled.LocationOn, contentDescription = "Карта") },
        label = { Text("Карта", fontSize = 10.sp) },
    )

    NavigationBarItem(
        selected = false,
        onClick = onShowSettings,
        icon = { Icon(Icons.Filled.Settings, contentDescription = "Налашт.") },
        label = { Text("Налашт.", fontSize = 10.sp) },
    )
}

/**
 * Draws the top-bar actions from left to right: a cable status chip (only when USB is connected),
 * the theme toggle, the settings icon, and either the user chip or the login button.
 */
@Composable
private fun ReaderScreenActions(
    uiState: UiState,
    onToggleTheme: () -> Unit,
    onShowSettings: () -> Unit,
    onShowLogin: () -> Unit,
    dark: Boolean,
    onShowPortSettings: () -> Unit,
    onShowLogs: () -> Unit,
    viewModel: ReaderViewModel,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (uiState.isUsbConnected) {
            val isAuto = uiState.serialConfig.isCableAuto
            // The chip colour checks a successful cable test first, then a test in progress, then
            // cable auto-detection, and finally a manual or other config. The background uses that
            // colour at 25% alpha, with white text on top.
            val cableColor = if (uiState.cableTestSuccess) {
                readerColor(4283340434L)
            } else if (uiState.cableTestInProgress) {
                readerColor(4290106836L)
            } else if (isAuto) {
                readerColor(4294435553L)
            } else {
                readerColor(4292029444L)
            }
            val bgColor = cableColor.copy(alpha = 0.25f)

            Surface(
                modifier = Modifier.padding(end = 4.dp),
                shape = RoundedCornerShape(4.dp),
                color = bgColor,
                contentColor = Color.White,
            ) {
                // Label priority mirrors the colour order except that an in-progress test is
                // checked first. Then an auto serial config shows "АВТО" and a manual one shows its
                // protocol.
                val statusText = if (uiState.cableTestInProgress) "Тест кабелю..."
                    else if (uiState.cableTestSuccess) uiState.serialConfig.protocol
                    else if (isAuto) "ПІДБІР"
                    else if (uiState.serialConfig.isAuto) "АВТО" else uiState.serialConfig.protocol

                Text(
                    text = statusText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }

        // Shows the sun while dark, meaning the tap switches to light, and the moon otherwise.
        IconButton(onClick = onToggleTheme) {
            Text(
                text = if (dark) "☀" else "🌙",
                fontSize = 19.sp,
            )
        }

        // The icon is tinted with the warning colour while no server URL is stored, as a hint that
        // settings still need filling in.
        IconButton(onClick = onShowSettings) {
            Icon(
                imageVector = Icons.Filled.Settings,
                contentDescription = "Сервер",
                tint = if (uiState.serverUrl.isEmpty()) {
                    readerColor(4294472049L)
                } else {
                    readerColor(4283072085L)
                },
            )
        }

        // When logged in, the username chip opens the same login dialog, where the button then
        // offers logout.
        if (uiState.isLoggedIn) {
            Surface(
                modifier = Modifier
                    .padding(end = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onShowLogin() },
                shape = RoundedCornerShape(12.dp),
                color = Color(0x2200D4FF),
                contentColor = readerColor(4278231295L),
            ) {
                Text(
                    text = "@${uiState.loggedInUsername}",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            // This returns only from the Row content lambda, so the login button below is skipped
            // for logged-in users while the rest of the bar stays intact.
            return@Row
        }

        TextButton(onClick = onShowLogin) {
            Text(
                text = "Увійти",
                color = readerColor(4294958164L),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Draws the connection mode card from its inputs. The caller passes the title and details already
 * computed, and the colour rule matches the caller's border.
 */
@Composable
private fun ReaderModeCard(
    isConnected: Boolean,
    uiState: UiState,
    viewModel: ReaderViewModel,
    isCustomMode: Boolean,
    modeTitle: String,
    modeDetails: String,
    onShowModeSelector: () -> Unit,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same three-way rule as the surrounding border: disconnected first, then manual
        // config versus auto.
        val statusColor = when {
            !isConnected -> readerColor(4293870660L)
            isCustomMode -> readerColor(4294286859L)
            else -> readerColor(4279286145L)
        }

        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(statusColor),
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = modeTitle,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = readerColor(4284667135L),
            )
            // When disconnected, the second line shows the device name if one is known, otherwise
            // "USB не підключено". The elvis applies only inside the else branch.
            Text(
                text = if (isConnected) modeDetails else uiState.usbDeviceName ?: "USB не підключено",
                fontSize = 11.sp,
                color = readerColor(4289570470L),
            )
        }
        // Connected cards offer the mode selector. Disconnected cards offer only a USB re-check,
        // which, unlike a tap on the whole card, does not open the selector.
        if (isConnected) {
            TextButton(onClick = onShowModeSelector) {
                Text(text = "Змінити", fontSize = 11.sp)
            }
        } else {
            TextButton(onClick = { viewModel.checkUsbConnection() }) {
                Text(text = "Підключити", fontSize = 11.sp)
            }
        }
    }
}

/**
 * Shows the selected building, or hint texts when none is selected.
 */
@Composable
private fun ReaderAddressCard(
    uiState: UiState,
) {
    // The enclosing Surface takes the tap and opens the address dialog, which also leads to the map.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = uiState.selectedBuilding?.address ?: "Помилка завантаження будинків",
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = readerColor(4294967295L),
            )
            // The supplier is shown unless it is blank, in which case the building's serial number
            // is shown. For example, a supplier of "  " gives "№ " plus the serial number. With no
            // building selected, a hint to enable internet or location is shown.
            Text(
                text = uiState.selectedBuilding?.let { building ->
                    building.supplier.takeIf { it.isNotBlank() } ?: "№ ${building.serialNumber}"
                } ?: "Будинок не обрано · Увімкніть інтернет/геолокацію",
                fontSize = 11.sp,
                color = readerColor(4289570470L),
            )
        }
        Text(
            text = "▲",
            fontSize = 12.sp,
            color = readerColor(4289570470L),
        )
    }
}

/**
 * Offers the GPS match with its distance in metres. One button confirms the building, and a second
 * button asks for a different one.
 */
@Composable
private fun ReaderGpsPrompt(
    nearestB: BuildingInfo,
    distMeters: Int,
    viewModel: ReaderViewModel,
) {
    Column {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "📍 Ви поруч з будинком · $distMeters м",
                fontSize = 12.sp,
                color = readerColor(4281342193L),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            OutlinedButton(
                onClick = {
                    viewModel.confirmGpsBuilding(nearestB)
                },
                modifier = Modifier.heightIn(min = 48.dp),
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
            ) {
                // A building with an empty address still gets a usable button label, "Обрати".
                Text(
                    text = nearestB.address.ifEmpty { "Обрати" },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 11.sp,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // This calls the view model's showAddressDialog, not ReaderContent's local address flag.
        // What it opens depends on the view model.
        TextButton(
            onClick = {
                viewModel.showAddressDialog()
            },
        ) {
            Text(
                text = "Обрати інший будинок",
                fontSize = 11.sp,
                color = readerColor(4281342193L),
            )
        }
    }
}

/**
 * A header row that toggles the raw byte view on tap, followed by the raw log text when it is
 * expanded.
 */
@Composable
private fun ReaderStatusCard(
    uiState: UiState,
    viewModel: ReaderViewModel,
) {
    Column(modifier = Modifier.padding(0.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { viewModel.toggleRawBytes() }
                .background(readerColor(4279442218L))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot switches between two colours depending only on whether a read is in
            // progress.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(
                        if (uiState.isReading) {
                            readerColor(4286029464L)
                        } else {
                            readerColor(4288029858L)
                        },
                    ),
            )
            Spacer(Modifier.width(6.dp))
            Icon(
                imageVector = Icons.Filled.Send,
                contentDescription = "Приховати лог",
                tint = readerColor(4284667135L),
                modifier = Modifier.size(14.dp),
            )
            Spacer(Modifier.width(6.dp))

            // An active read takes priority. Otherwise the header text depends only on
            // showRawBytes.
            val statusText = if (uiState.isReading) {
                "читаю покази…"
            } else if (uiState.showRawBytes) {
                "лічильник готовий до зчитування"
            } else {
                "сирий лог скорочений [Натисніть для розгортання]"
            }

            Text(
                text = statusText,
                fontSize = 11.sp,
                color = readerColor(4289570470L),
                modifier = Modifier.weight(1f),
            )
            Text(
                text = if (uiState.showRawBytes) "▲" else "▼",
                fontSize = 10.sp,
                color = readerColor(4284667135L),
            )
        }

        // Both conditions are needed, so an expanded but empty log draws nothing under the header.
        if (uiState.showRawBytes && uiState.rawInput.isNotEmpty()) {
            // Remembered inside the if, so collapsing and expanding again starts a fresh scroll
            // position.
            val scrollState = rememberScrollState()

            // Runs again each time rawInput changes and scrolls to the current maximum, so the
            // newest bytes stay in view as the log grows.
            LaunchedEffect(uiState.rawInput) {
                scrollState.animateScrollTo(scrollState.maxValue)
            }

            // A fixed 400 dp height with its own vertical scroll keeps a long log from stretching
            // the outer scrolling column.
            Text(
                text = uiState.rawInput,
                fontFamily = FontFamily.Monospace,
                fontSize = 9.5.sp,
                color = readerColor(4287014373L),
                modifier = Modifier
                    .padding(horizontal = 8.dp, vertical = 6.dp)
                    .height(400.dp)
                    .verticalScroll(scrollState)
                    .padding(bottom = 12.dp),
            )
        }
    }
}

/**
 * Static notice shown by the caller for СКС or IEC buildings.
 */
@Composable
private fun ReaderSksNotice() {
    Text(
        text = "💤 СКС автоматично керує медіарадіо — зніміть заглушку перед стартом",
        color = readerColor(4292441862L),
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp).fillMaxWidth(),
    )
}

/**
 * Static row; the caller's surface takes the tap and opens the login dialog.
 */
@Composable
private fun ReaderLoginPrompt() {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "⚠️",
            fontSize = 14.sp,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Увійдіть у кабінет щоб розпочати збір показників",
            fontSize = 11.sp,
            color = readerColor(4294958164L),
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "→ Увійти",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = readerColor(4294286859L),
        )
    }
}

/**
 * Banner content only; the caller shows it when an update exists and handles the tap.
 */
@Composable
private fun ReaderUpdateBanner(uiState: UiState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "🚀",
            fontSize = 18.sp,
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The safe call matters only if this is drawn without an update, in which case it
            // would print "vnull". The caller composes it only when availableUpdate is present.
            Text(
                text = "Доступне оновлення: v${uiState.availableUpdate?.versionName}",
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                color = readerColor(4293388031L),
            )
            Text(
                text = "Натисніть щоб завантажити",
                fontSize = 10.sp,
                color = readerColor(4294954751L),
            )
        }
        Text(
            text = "↓",
            fontSize = 16.sp,
            color = readerColor(4293388031L),
        )
    }
}
