/*
 * Fills a LazyListScope with one clickable card per (title, subtitle, config) triple, then one
 * trailing item from ReaderModeButtonItem. Each card compares its SerialConfig with the one in
 * uiState to decide highlighting. It then picks background and border from whether it is selected
 * and whether it is an auto (non-manual) preset. Tapping a card passes its config to the view
 * model and clears the shared mode-selector flag.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.jalvevex.heatmeters.usb.SerialConfig

/**
 * Рендер списку режимів у середині LazyColumn.
 */
internal class ReaderListContent(
    private val currentList: List<Triple<String, String, SerialConfig>>,
    private val uiState: State<UiState>,
    private val viewModel: ReaderViewModel,
    private val showModeSelectorDialog: MutableState<Boolean>,
    private val showPortSettingsDialog: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    /**
     * Cards are emitted in currentList order, and an empty list yields only the trailing button
     * item.
     */
    override fun invoke(lazyScope: LazyListScope) = with(lazyScope) {
                items(currentList) { (title, subtitle, cfg) ->
                    val isSelected = when {
                        // Example: a card with isCableAuto false and a UI config with isCableAuto
                        // false counts as selected through the last clause, whatever their optical
                        // flags, as long as the UI is not in manual mode.
                        !cfg.useManualConfig ->
                            // Авто-пресети: підсвічуємо тільки коли manual НЕактивний і кабель/оптика збіглись.
                            // Якщо в UI вибрано ручний режим — авто-картки не підсвічуються.
                            !uiState.value.serialConfig.useManualConfig && (
                                    (cfg.isCableAuto && uiState.value.serialConfig.isCableAuto) ||
                                            (cfg.isOpticalAuto && uiState.value.serialConfig.isOpticalAuto) ||
                                            (!cfg.isCableAuto && !uiState.value.serialConfig.isCableAuto)
                                    )
                        // Reached only for manual cards. A manual card with an empty presetName
                        // matches a UI preset of any name once all serial fields are equal. A
                        // manual card while the UI is in auto mode falls to else and is never
                        // highlighted.
                        uiState.value.serialConfig.useManualConfig -> {
                            // Manual-режим: підсвічуємо тільки якщо бітрейти/протоколи/стопи/parity/DTR/RTS/preset
                            // збігаються.
                            cfg.protocol == uiState.value.serialConfig.protocol &&
                                    cfg.baudRate == uiState.value.serialConfig.baudRate &&
                                    cfg.dataBits == uiState.value.serialConfig.dataBits &&
                                    cfg.parity == uiState.value.serialConfig.parity &&
                                    cfg.stopBits == uiState.value.serialConfig.stopBits &&
                                    cfg.dtr == uiState.value.serialConfig.dtr &&
                                    cfg.rts == uiState.value.serialConfig.rts &&
                                    // Пресет порівнюємо лише коли обидва непорожні.
                                    (cfg.presetName.isEmpty() ||
                                            uiState.value.serialConfig.presetName.isEmpty() ||
                                            cfg.presetName == uiState.value.serialConfig.presetName)
                        }
                        else -> false
                    }
                    val isAutoCard = !cfg.useManualConfig
                    // Selection is checked before the auto tint, so a selected auto card gets the
                    // selected colour, not the auto one.
                    val cardBgColor = when {
                        isSelected -> readerColor(0xFF1E3A5FL)
                        isAutoCard -> readerColor(0xFF132238L)
                        else -> readerColor(0xFF0F172AL)
                    }
                    val shp = RoundedCornerShape(8.dp)
                    // Border width follows the same priority: 1.5 dp when selected, 1 dp for auto
                    // cards, 0.5 dp for unselected manual cards.
                    val bdr = when {
                        isSelected -> BorderStroke(1.5.dp, readerColor(0xFF38BDF8L))
                        isAutoCard -> BorderStroke(1.dp, readerColor(0xFF0284C7L))
                        else -> BorderStroke(0.5.dp, readerColor(0xFF334155L))
                    }
                    // setSerialMode runs before the flag is cleared, so the chosen mode is handed
                    // over in the same click that closes the dialog.
                    Surface(modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = {
                            viewModel.setSerialMode(cfg)
                            showModeSelectorDialog.value = false
                        }),
                        shape = shp,
                        color = cardBgColor,
                        border = bdr
                    ) {
                        ReaderCardContent(isSelected, isAutoCard, title, subtitle)()
                    }
                }
                item { ReaderModeButtonItem(showModeSelectorDialog, showPortSettingsDialog)() }
            }
}
