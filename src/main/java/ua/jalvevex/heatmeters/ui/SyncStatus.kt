/*
 * Renders a one-row sync indicator from two flags, picking one of three looks: an in-progress
 * spinner with two labels, a rounded green badge with a check icon, or a rounded red badge with a
 * cross icon. The left group takes the row's spare width. In the not-synced state only, a second
 * red cross badge is pinned to the far right. Label text follows the surrounding content colour,
 * while subtitles and badge fills take their colours from readerColor.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The two flags are not exclusive. When both are true the syncing look wins, so a caller can leave
 * isLastSynced set during a fresh sync and still see the spinner.
 */
@Composable
internal fun SyncStatus(isLastSynced: Boolean, isCurrentSyncing: Boolean) {
    // SpaceBetween with a weighted first child keeps the status group on the left and the optional
    // trailing badge flush with the right edge.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Weight 1f gives this group all the width the trailing badge does not use. Long subtitles
        // then wrap or clip here instead of pushing the badge out of the row.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Branch order sets priority: syncing is checked before the synced flag, and the else
            // branch only runs when both flags are false.
            when {
                isCurrentSyncing -> {
                    // The spinner takes LocalContentColor so it matches whatever colour the
                    // enclosing surface supplies. At 18dp it is close to the 14dp icon plus 2dp
                    // padding on each side used by the other branches, so the labels stay near the
                    // same x-offset.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = LocalContentColor.current,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            text = "ВІДПРАВКА НА ВЕБ-СЕРВЕР...",
                            color = LocalContentColor.current,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Веб-сервер синхронізації",
                            color = readerColor(0xFF93C5FD),
                            fontSize = 10.sp
                        )
                    }
                }

                // Only reached when no sync is running, so a completed sync shows the check even
                // if an earlier attempt failed.
                isLastSynced -> {
                    androidx.compose.material3.Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = readerColor(0xFF10B981), // green
                        contentColor = Color.White
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Done,
                            contentDescription = "Synced",
                            modifier = Modifier.padding(2.dp).size(14.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            text = "Скинуто на веб-сервер!",
                            color = LocalContentColor.current,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Внесено в єдину онлайн-базу",
                            color = readerColor(0xFFA7F3D0),
                            fontSize = 10.sp
                        )
                    }
                }

                else -> {
                    // Same badge shape and padding as the synced branch, with a red fill and a
                    // cross, so the two states only differ in colour and icon.
                    androidx.compose.material3.Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = readerColor(0xFFDC2626), // red
                        contentColor = Color.White
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "Not Synced",
                            modifier = Modifier.padding(2.dp).size(14.dp)
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            text = "Не скинуто на сервер",
                            color = LocalContentColor.current,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The subtitle asks for a tap, but this composable attaches no click
                        // handler. Any click handling has to come from the caller's modifiers or
                        // container.
                        Text(
                            text = "Збережено на телефоні. Натисніть для скиду",
                            color = readerColor(0xFFFECACA),
                            fontSize = 10.sp
                        )
                    }
                }
            }
        }

        // The condition is the same one that selects the else branch above, so this trailing badge
        // shows up exactly when the red left-hand badge does. Its fill colour differs from the
        // left badge's colour.
        if (!isLastSynced && !isCurrentSyncing) {
            androidx.compose.material3.Surface(
                shape = RoundedCornerShape(6.dp),
                color = readerColor(0xFFEF4444),
                contentColor = Color.White
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Not Synced",
                    modifier = Modifier.padding(2.dp).size(14.dp)
                )
            }
        }
    }
}
