/*
 * Draws a scrollable sync settings panel with these parts: an auto-sync toggle card, a server URL
 * field with a connection test button and result banner, a login card, a sync status card with a
 * send-now button, version details and a footnote. Nothing here keeps state of its own. Every
 * editable value lives in MutableState holders supplied by the caller, so edits made here show up
 * wherever those holders are read. The read-only State<UiState> drives the login border color, the
 * unsynced count, the sync message and the syncing flag. Typing a new URL clears the last test
 * message, which hides the result banner until another test writes one.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All fields are caller-owned holders or the shared view model. Reading their .value inside invoke
 * subscribes this composition to them, so any change redraws the panel.
 */
internal class SyncSettingsContent(
    private val autoSyncChecked: MutableState<Boolean>,
    private val serverUrlInput: MutableState<String>,
    private val testResultMsg: MutableState<String?>,
    private val isTesting: MutableState<Boolean>,
    private val viewModel: ReaderViewModel,
    private val testResultSuccess: MutableState<Boolean>,
    private val state: State<UiState>,
    private val showLoginDialog: MutableState<Boolean>,
) {

    /**
     * Declared as an operator so callers can build the object and draw it with a trailing (), for
     * example SyncSettingsContent(...)().
     */
    @Composable
    operator fun invoke() {
        // rememberScrollState keeps the scroll offset across recompositions, so a redraw caused by
        // a state change does not jump back to the top.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // ── КАРТКА 2: Автоматична синхронізація ─────────────────────────────
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { autoSyncChecked.value = !autoSyncChecked.value },
                shape = RoundedCornerShape(8.dp),
                color = readerColor(4280166715L),
            ) {
                // SpaceBetween, together with the weighted text column, keeps the switch pinned to
                // the right edge of the card.
                Row(
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) gives the two labels all width left after the switch, so long
                    // text wraps instead of squeezing the switch.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Автоматична синхронізація вартостей",
                            color = Color.White,
                            fontWeight = FontWeight.Medium,
                            fontSize = 13.sp,
                        )
                        Text(
                            text = "Зчитані вартості автоматично скидаються на сервер",
                            color = readerColor(4290363336L),
                            fontSize = 11.sp,
                        )
                    }
                    // The switch and the card's clickable both write autoSyncChecked. The card
                    // negates the current value, while the switch stores the value it reports, so
                    // either tap ends in the same state.
                    Switch(
                        checked = autoSyncChecked.value,
                        onCheckedChange = { autoSyncChecked.value = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = readerColor(4278355143L),
                            uncheckedTrackColor = readerColor(4286676676L),
                        ),
                    )
                }
            }

            // ── КАРТКА 3: Адреса сервера + кнопка Test ──────────────────────────
            Text(
                text = "Адреса сервера синхронізації:",
                color = readerColor(4291548641L),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )

            // Each edit stores the new text and sets testResultMsg to null, so a result banner
            // from an earlier test disappears as soon as the URL changes.
            OutlinedTextField(
                value = serverUrlInput.value,
                onValueChange = { newUrl ->
                    serverUrlInput.value = newUrl
                    testResultMsg.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("URL сервера") },
                placeholder = { Text("http://server.example:8000") },
            )

            // Static guidance text; it depends on no state.
            Text(
                text = "Вкажіть точну адресу сервера вашої організації. Встановлюється один раз при налаштуванні додатку.",
                color = readerColor(4287931320L),
                fontSize = 11.sp,
            )

            // ── КНОПКА перевірки з'єднання ──────────────────────────────────
            Button(
                onClick = TestConnectionAction(viewModel, isTesting, testResultMsg, serverUrlInput, testResultSuccess),
                enabled = !isTesting.value && serverUrlInput.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = readerColor(4278355143L),
                    contentColor = Color.White
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(8.dp),
            ) {
                // The button label is delegated to a helper built from isTesting and invoked with
                // the button's RowScope as its receiver. The button itself is enabled only when no
                // test is running and the URL is not blank.
                ReaderTestingButtonContent(isTesting)(this)
            }

            // Результат перевірки з'єднання
            if (testResultMsg.value != null) {
                // The success flag is read once here to choose between two banner background
                // colors. The text helper below reads the same holder.
                val isSuccess = testResultSuccess.value
                // This banner is only composed while testResultMsg is non-null, so clearing the
                // message in the URL field removes it entirely.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(6.dp),
                    color = readerColor(
                        if (isSuccess) 4278603323L else 4286520605L
                    ),
                ) {
                    // The result text gets both holders rather than plain values, so it also
                    // recomposes when either of them changes.
                    ReaderTestResultText(testResultSuccess, testResultMsg)()
                }
            }

            // ── КАРТКА 4: Авторизація ────────────────────────────────────────────
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = readerColor(4280166715L),
                border = BorderStroke(
                    1.dp,
                    readerColor(if (state.value.isLoggedIn) 4279286145L else 4294286859L)
                ),
            ) {
                // The card border above switches color on state.value.isLoggedIn, so it follows
                // login changes in UiState. The section receives the same state, the view model
                // and the showLoginDialog holder.
                ReaderContentLoginSection(state, viewModel, showLoginDialog)
            }

            // ── КАРТКА 5: Синхронізація ──────────────────────────────────────────
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = readerColor(4280166715L),
            ) {
                // The sync summary and send-now button are drawn by SyncInfoCard, defined below.
                SyncInfoCard(state, viewModel)
            }

            // App version and the on-demand update check.
            ReaderVersionContent(state, viewModel)

            // A fixed footnote closes the column; it reads no state.
            Text(
                text = "💡 Дані миттєво зберігаються у базу 'unified_meter_records.db' на веб-сервері (FastAPI / порт 8000). Якщо інтернет у підвалі відсутній — дані безпечно очікують на телефоні та надсилаються автоматично.",
                color = readerColor(4287931320L),
                fontSize = 10.sp,
                lineHeight = 13.sp,
            )
        }
    }
}

/**
 * Sync card: how many readouts wait on the phone, the last sync message and a button that sends
 * them now.
 */
@Composable
private fun SyncInfoCard(state: State<UiState>, viewModel: ReaderViewModel) {
    // Inner padding keeps the text and button away from the card edges that the caller's Surface
    // draws.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Colors here are hex Long literals while the panel above passes decimal Longs; both forms
        // go to the same readerColor.
        Text("🔄 СИНХРОНІЗАЦІЯ", color = readerColor(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The count is printed exactly as UiState holds it, including zero.
        Text("Не скинуто на сервер: ${state.value.unsyncedCount}", color = readerColor(0xFFCBD5E1), fontSize = 12.sp)
        // When syncMessage is null, no line is composed at all, so the spacing closes up instead
        // of leaving an empty row.
        state.value.syncMessage?.let { msg ->
            Text(msg, color = readerColor(0xFF94A3B8), fontSize = 11.sp)
        }
        // The click handler comes from syncNowAction(viewModel). The button stays disabled while
        // state.value.isSyncing is true, so it cannot be pressed again until UiState clears that
        // flag.
        Button(
            onClick = syncNowAction(viewModel),
            enabled = !state.value.isSyncing,
            colors = ButtonDefaults.buttonColors(containerColor = readerColor(4278355143L), contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(8.dp),
        ) {
            // The label follows the same isSyncing flag as enabled, so the text and the disabled
            // state always change together.
            Text(if (state.value.isSyncing) "Синхронізуємо..." else "СКИНУТИ НА СЕРВЕР ЗАРАЗ", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
