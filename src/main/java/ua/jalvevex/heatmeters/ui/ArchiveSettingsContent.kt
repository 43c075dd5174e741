/*
 * Renders the archive-reading settings panel as a Compose content object that the caller invokes
 * like a function. Everything it shows is read from a shared UiState snapshot, so each
 * recomposition re-derives chip selection from archiveType, archiveDays, archiveHours and the
 * server fields. Changes go back through the ReaderViewModel, or through the caller-owned
 * showCustomDaysDialog flag for a manual day count. The first row picks the archive type. In daily
 * mode with a building selected, a server-status card follows. The second row then shows either
 * day presets or hour presets, depending on that type.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ua.jalvevex.heatmeters.protocol.ArchiveType

/**
 * Keeps no state of its own. The UiState snapshot is read through state.value during composition
 * so Compose tracks it, the view model receives every preset choice, and showCustomDaysDialog is a
 * flag the caller owns that this class only writes to true.
 */
internal class ArchiveSettingsContent(private val state: State<UiState>,
                                     private val viewModel: ReaderViewModel,
                                     private val showCustomDaysDialog: MutableState<Boolean>) {
  /**
   * Composable entry point, called as content(). Because every selection flag is computed inline,
   * a UiState update from the view model re-highlights the chips on the next recomposition.
   * FlowRow requires the experimental layout opt-in.
   */
  @OptIn(ExperimentalLayoutApi::class)
  @Composable
  operator fun invoke() {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
                    Text(
                        "Які дані читати",
                        style = MaterialTheme.typography.titleMedium
                    )

                    // Archive type: Daily or Hourly
                    Text(
                        "Оберіть архів і період",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Archive type row. The two chips never both show as selected, because each
                    // compares archiveType with a different enum constant. FlowRow wraps them onto
                    // a second line on narrow widths.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The click handler is an object built by ArchiveDailyLambda from the view
                        // model rather than an inline lambda. Every chip in this panel keeps a
                        // minimum height of 48 dp.
                        FilterChip(
                            selected = state.value.archiveType == ArchiveType.DAILY,
                            onClick = ArchiveDailyLambda(viewModel),
                            label = { DailyLabel() },
                            modifier = Modifier.heightIn(min = 48.dp)
                        )
                        // Mirrors the daily chip, using ArchiveHourlyLambda and the HOURLY
                        // constant.
                        FilterChip(
                            selected = state.value.archiveType == ArchiveType.HOURLY,
                            onClick = ArchiveHourlyLambda(viewModel),
                            label = { HourlyLabel() },
                            modifier = Modifier.heightIn(min = 48.dp)
                        )
                        }

                    // Server info: last data date + recommendation
                    val lastDate = state.value.serverLastDate
                    // recDays is nullable and every use below checks it. When it is null, the
                    // recommendation line is hidden, the recommended chip stays unselected and its
                    // label drops the day count.
                    val recDays = state.value.recommendedDays
                    // A null server count is treated as zero, which selects the up-to-date message
                    // in the card below.
                    val missing = state.value.serverDaysMissing ?: 0
                    // The card appears only in daily mode and only once a building is chosen.
                    // Hourly mode, and daily mode with no building selected, show no server info.
                    if (state.value.archiveType == ArchiveType.DAILY && state.value.selectedBuilding != null) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = readerColor(0xFF0F172A),
                            border = BorderStroke(1.dp, readerColor(0xFF0284C7))
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // When a recommendation exists, this line and the status line
                                // switch to white text; otherwise they use the theme's surface
                                // colours.
                                Text(
                                    "📅 Дані на сервері: актуальні до $lastDate",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (recDays != null) Color.White else MaterialTheme.colorScheme.onSurface
                                )
                                if (recDays != null) {
                                    // The request figure is recDays times 24, so 30 recommended
                                    // days reads as 720.
                                    Text(
                                        "🎯 Рекомендовано завантажити: $recDays днів (${recDays * 24} запит в)",
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.Bold,
                                        color = Color.White
                                    )
                                }
                                // If missing is above zero, the line shows that count and missing
                                // times 2, so 5 days reads as 10. Zero, including a null server
                                // value, shows the up-to-date message instead.
                                Text(
                                    if (missing > 0) "⚠️ Потрібно завантажити: $missing днів (${missing * 2} запит в)"
                                    else "✅ Локальна БД актуальна",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (recDays != null) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }

                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Daily mode offers the recommended, 45, 180, 360 and manual day chips.
                        // Any other archive type falls through to the hourly presets.
                        if (state.value.archiveType == ArchiveType.DAILY) {
                            // Recommended preset — visually highlighted when selected
                            val isRecommended = recDays != null && state.value.archiveDays == recDays
                            // The click handler is built from recDays as it stands, null included.
                            FilterChip(
                                selected = isRecommended,
                                onClick = SetArchiveDaysLambda(viewModel, recDays),
                                label = {
                                    Text(
                                        if (recDays != null) "🎯 Рекомендовано: $recDays дн." else "🎯 Рекомендовано",
                                        fontWeight = if (isRecommended) FontWeight.Bold else FontWeight.Normal,
                                        color = if (isRecommended) Color.White else MaterialTheme.colorScheme.onSurface
                                    )
                                },
                                modifier = Modifier.heightIn(min = 48.dp),
                                // Selected: green fill with white label.
                                colors = if (isRecommended) {
                                    // The custom fill applies only while the recommended chip is
                                    // selected; unselected, it uses the default chip colours.
                                    FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = readerColor(0xFF047857),
                                        selectedLabelColor = Color.White
                                    )
                                } else {
                                    FilterChipDefaults.filterChipColors()
                                }
                            )
                            // Each fixed preset is suppressed when the recommended chip already
                            // matches. If recDays is 45 and archiveDays is 45, only the
                            // recommended chip lights up, not both.
                            val is45 = state.value.archiveDays == 45 && !isRecommended
                            FilterChip(
                                selected = is45,
                                onClick = SetArchiveDaysLambda(viewModel, 45),
                                label = {
                                    Text(
                                        "45",
                                        fontWeight = if (is45) FontWeight.Bold else FontWeight.Normal,
                                        color = if (is45) Color.White else MaterialTheme.colorScheme.onSurface
                                    )
                                },
                                modifier = Modifier.heightIn(min = 48.dp)
                            )
                            // Same rule as the 45 chip: selected only when archiveDays is 180 and
                            // that value is not the current recommendation.
                            val is180 = state.value.archiveDays == 180 && !isRecommended
                            FilterChip(
                                selected = is180,
                                onClick = SetArchiveDaysLambda(viewModel, 180),
                                label = {
                                    Text(
                                        "180",
                                        fontWeight = if (is180) FontWeight.Bold else FontWeight.Normal,
                                        color = if (is180) Color.White else MaterialTheme.colorScheme.onSurface
                                    )
                                },
                                modifier = Modifier.heightIn(min = 48.dp)
                            )
                            // Same rule for 360, which also gets its own fill colour while
                            // selected.
                            val is360 = state.value.archiveDays == 360 && !isRecommended
                            FilterChip(
                                selected = is360,
                                onClick = SetArchiveDaysLambda(viewModel, 360),
                                label = {
                                    Text(
                                        "360",
                                        fontWeight = if (is360) FontWeight.Bold else FontWeight.Normal,
                                        color = if (is360) Color.White else MaterialTheme.colorScheme.onSurface
                                    )
                                },
                                modifier = Modifier.heightIn(min = 48.dp),
                                // Selected: accent fill with white label.
                                colors = if (is360) {
                                    FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = readerColor(0xFF7C3AED),
                                        selectedLabelColor = Color.White
                                    )
                                } else {
                                    FilterChipDefaults.filterChipColors()
                                }
                            )
                            // Manual is the fallback. Any day count matching neither the
                            // recommendation nor a fixed preset selects this chip and shows the
                            // value in its label; for example, 30 with recDays 60. Together with
                            // the flags above, exactly one day chip is selected at a time.
                            val isManual = !isRecommended && !is45 && !is180 && !is360
                            // Clicking does not change archiveDays here. It only sets the caller's
                            // dialog flag to true through writeShowCustomDaysDialog.
                            FilterChip(
                                selected = isManual,
                                onClick = { writeShowCustomDaysDialog(showCustomDaysDialog, true) },
                                label = {
                                    Text(
                                        if (isManual) "✏️ Вручну: ${state.value.archiveDays} дн." else "✏️ Вручну",
                                        fontWeight = if (isManual) FontWeight.Bold else FontWeight.Normal,
                                        color = if (isManual) Color.White else MaterialTheme.colorScheme.onSurface
                                    )
                                },
                                modifier = Modifier.heightIn(min = 48.dp),
                                // Selected: accent fill with white label.
                                colors = if (isManual) {
                                    // Like the other custom fills, this one applies only while the
                                    // manual chip is selected.
                                    FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = readerColor(0xFF0284C7),
                                        selectedLabelColor = Color.White
                                    )
                                } else {
                                    FilterChipDefaults.filterChipColors()
                                }
                            )
                        } else {
                            // Hour presets. Each chip compares archiveHours with its own value, so
                            // an hour count outside this list leaves no hour chip selected.
                            for (hours in listOf(24, 48, 72, 168, 720)) {
                                // 168 and 720 get descriptive labels; the other values show the
                                // number with the hour unit.
                                val label = when (hours) {
                                    168 -> "168 год (Тиждень)"
                                    720 -> "🔬 720 год (Місяць / Глибокий)"
                                    else -> "$hours год"
                                }
                                // Clicks call setArchiveHours directly. Each iteration captures
                                // its own hours value, so every chip sends its own preset.
                                FilterChip(
                                    selected = state.value.archiveHours == hours,
                                    onClick = { viewModel.setArchiveHours(hours) },
                                    label = {
                                        Text(
                                            label,
                                            color = if (state.value.archiveHours == hours) Color.White else MaterialTheme.colorScheme.onSurface
                                        )
                                    },
                                    modifier = Modifier.heightIn(min = 48.dp),
                                    // The selected 720 h chip gets its own accent fill.
                                    colors = if (state.value.archiveHours == hours && hours == 720) {
                                        // Only the 720 hour chip, and only while selected, gets a
                                        // custom container colour. Every other hour chip uses the
                                        // default chip colours.
                                        FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = readerColor(0xFF7C3AED),
                                            selectedLabelColor = Color.White
                                        )
                                    } else {
                                        FilterChipDefaults.filterChipColors()
                                    }
                                )
                            }
                        }
                    }
    }
  }
}

/**
 * Fixed label content for the daily archive chip, composed inside that chip's label slot.
 */
@Composable
private fun DailyLabel() {
    Text("📊 Добовий")
}

/**
 * Fixed label content for the hourly archive chip, composed inside that chip's label slot.
 */
@Composable
private fun HourlyLabel() {
    Text("⏱️ Погодинний")
}
