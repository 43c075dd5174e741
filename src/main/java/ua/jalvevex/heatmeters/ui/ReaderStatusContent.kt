/*
 * Draws one status row for the reader screen and picks one of three branches. The first shows a
 * spinner while the server status is being checked. The second shows the server's last date, a
 * recommended day count and an archive button. The third shows a notice when there is no server
 * date. The check flag is tested before serverDate, so a known date stays hidden during a refresh.
 * The row keeps no state of its own: it redraws from its parameters, and its button only calls
 * viewModel.runArchive.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * recDays may be null, and then no button is drawn. daysMissing is shown as a suffix only when it
 * is positive.
 */
@Composable
internal fun ReaderStatusContent(
    recDays: Int?,
    serverDate: String?,
    daysMissing: Int,
    state: UiState,
    viewModel: ReaderViewModel
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (state.isCheckingServerStatus) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = readerColor(0xFF38BDF8)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Запит до сервера (203.0.113.10)...",
                fontSize = 12.sp,
                color = readerColor(0xFF94A3B8)
            )
        } else if (serverDate != null) {
            // weight(1f) lets the text column take the remaining width, which pushes any button to
            // the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🌐 На сервері: ", fontSize = 12.sp, color = readerColor(0xFF94A3B8))
                    Text(serverDate, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = readerColor(0xFF38BDF8))
                    // With daysMissing of 0 or less the suffix is skipped. For example, 3 appends
                    // " (3 дн. тому)".
                    if (daysMissing > 0) Text(" (${daysMissing} дн. тому)", fontSize = 11.sp, color = readerColor(0xFFFBBF24))
                }

                // The fallback to 1 affects only this text. The button checks below still use the
                // raw recDays, so a null recDays shows 1 here but draws no button.
                val displayRecDays = recDays ?: 1
                Text(
                    text = "💡 Рекомендовано: ${displayRecDays} діб (${daysMissing} пропущено + 1 для звірки)",
                    fontSize = 11.sp,
                    color = readerColor(0xFFCBD5E1)
                )
            }

            // Both buttons need a non-null recDays. A mismatch with state.archiveDays gives the
            // sync button, and a match gives the status button, which calls runArchive with no
            // argument. For example, recDays 5 with archiveDays 3 gives the sync button, which
            // calls runArchive(false).
            if (recDays != null && state.archiveDays != recDays) {
                OutlinedButton(
                    onClick = {
                        if (recDays == 366) {
                            viewModel.runArchive(true) // 👈 Визиваємо завантаження за календарний рік
                        } else {
                            viewModel.runArchive(false) // 👈 Визиваємо звичайне завантаження дів
                        }
                    },
                    modifier = Modifier.height(30.dp),
                    border = BorderStroke(1.dp, readerColor(0xFF38BDF8)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    // The label uses the same 366 test as onClick, so the shown label always
                    // matches the call that is made.
                    Text(
                        text = if (recDays == 366) "Рік 📅" else "Синх ⚡",
                        fontSize = 11.sp,
                        color = readerColor(0xFF38BDF8)
                    )
                }
            } else if (recDays != null && state.archiveDays == recDays) {
                // Якщо в базі вже синхронізовано рівно стільки, скільки сервер рекомендував
                OutlinedButton(
                    onClick = { viewModel.runArchive() },
                    modifier = Modifier.height(30.dp),
                    border = BorderStroke(1.dp, readerColor(0xFFA78BFA)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text("Status ✅", fontSize = 11.sp, color = readerColor(0xFF6BC764))
                }
            }
        } else {
            // This branch is reached only when no check is running and serverDate is null. recDays
            // and daysMissing are not used here.
            Text(
                "🌐 Новий об'єкт: на сервері ще немає попередніх записів",
                fontSize = 11.sp,
                color = readerColor(0xFF94A3B8)
            )
        }
    }
}
