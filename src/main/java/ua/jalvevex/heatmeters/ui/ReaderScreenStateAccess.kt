/*
 * Wraps each of the reader screen's Compose state holders in top-level functions that either
 * return the holder's current value or replace it with a given one. None of them keeps state of
 * its own: the holder passed in is the only shared state. A write therefore reaches the screen
 * only when the caller passes the same MutableState instance the screen reads from. Assigning a
 * value lets Compose recompose whatever read that holder. The manual port functions at the end
 * only read.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord

// Small read and write helpers that give the reader screen's Compose state
// delegates simple get and set access for its dialogs, archive views and logs.

internal fun readUiState(state: State<UiState>): UiState = state.value

/**
 * Private, so visible only within this file, while the matching writer is internal and usable
 * across the module.
 */
private fun readShowModeSelectorDialog(showModeSelectorDialog: MutableState<Boolean>): Boolean = showModeSelectorDialog.value

internal fun writeShowModeSelectorDialog(showModeSelectorDialog: MutableState<Boolean>, value: Boolean) { showModeSelectorDialog.value = value }

private fun readShowAddressDialog(showAddressDialog: MutableState<Boolean>): Boolean = showAddressDialog.value

internal fun writeShowAddressDialog(showAddressDialog: MutableState<Boolean>, value: Boolean) { showAddressDialog.value = value }

/**
 * Unlike most dialog flags here, both the writer and the reader of the settings flag are internal.
 */
internal fun writeShowSettingsDialog(showSettingsDialog: MutableState<Boolean>, value: Boolean) { showSettingsDialog.value = value }

internal fun readShowSettingsDialog(showSettingsDialog: MutableState<Boolean>): Boolean = showSettingsDialog.value

private fun readShowLoginDialog(showLoginDialog: MutableState<Boolean>): Boolean = showLoginDialog.value

internal fun writeShowLoginDialog(showLoginDialog: MutableState<Boolean>, value: Boolean) { showLoginDialog.value = value }

internal fun readShowHistoryDialog(showHistoryDialog: MutableState<Boolean>): Boolean = showHistoryDialog.value

internal fun writeShowHistoryDialog(showHistoryDialog: MutableState<Boolean>, value: Boolean) { showHistoryDialog.value = value }

private fun readShowLogsDialog(showLogsDialog: MutableState<Boolean>): Boolean = showLogsDialog.value

internal fun writeShowLogsDialog(showLogsDialog: MutableState<Boolean>, value: Boolean) { showLogsDialog.value = value }

private fun readShowPortSettingsDialog(showPortSettingsDialog: MutableState<Boolean>): Boolean = showPortSettingsDialog.value

internal fun writeShowPortSettingsDialog(showPortSettingsDialog: MutableState<Boolean>, value: Boolean) { showPortSettingsDialog.value = value }

private fun readShowArchiveDialog(showArchiveDialog: MutableState<Boolean>): Boolean = showArchiveDialog.value

internal fun writeShowArchiveDialog(showArchiveDialog: MutableState<Boolean>, value: Boolean) { showArchiveDialog.value = value }

internal fun readShowMapDialog(showMapDialog: MutableState<Boolean>): Boolean = showMapDialog.value

internal fun writeShowMapDialog(showMapDialog: MutableState<Boolean>, value: Boolean) { showMapDialog.value = value }

/**
 * Returns the list held right now, as the same reference, with no copy.
 */
internal fun readActiveArchiveRecords(activeArchiveRecords: MutableState<List<DailyArchiveRecord>>): List<DailyArchiveRecord> = activeArchiveRecords.value

/**
 * Replaces the whole list reference. Compose notices a change only through this assignment, not
 * through edits made inside a list already stored, so an update needs a new list passed here.
 */
internal fun writeActiveArchiveRecords(activeArchiveRecords: MutableState<List<DailyArchiveRecord>>, value: List<DailyArchiveRecord>) { activeArchiveRecords.value = value }

internal fun readActiveArchiveTitle(activeArchiveTitle: MutableState<String>): String = activeArchiveTitle.value

/**
 * Stores the title unchanged: no trimming and no check for empty text.
 */
internal fun writeActiveArchiveTitle(activeArchiveTitle: MutableState<String>, value: String) { activeArchiveTitle.value = value }

internal fun readArchiveViewModeDetailed(archiveViewModeDetailed: MutableState<Boolean>): Boolean = archiveViewModeDetailed.value

/**
 * Only flips which archive layout is shown; the records held by activeArchiveRecords stay as they
 * are.
 */
internal fun writeArchiveViewModeDetailed(archiveViewModeDetailed: MutableState<Boolean>, value: Boolean) { archiveViewModeDetailed.value = value }

/**
 * Null means no record is selected, so the details view is closed.
 */
private fun readSelectedRecordForDetails(selectedRecordForDetails: MutableState<DailyArchiveRecord?>): DailyArchiveRecord? = selectedRecordForDetails.value

/**
 * Accepts null as well as a record, so this one writer both selects a record and clears the
 * selection.
 */
internal fun writeSelectedRecordForDetails(selectedRecordForDetails: MutableState<DailyArchiveRecord?>, value: DailyArchiveRecord?) { selectedRecordForDetails.value = value }

internal fun readResultViewModeDetailed(resultViewModeDetailed: MutableState<Boolean>): Boolean = resultViewModeDetailed.value

/**
 * Kept in its own holder, separate from the archive view flag, so the result view and the archive
 * view switch modes independently.
 */
internal fun writeResultViewModeDetailed(resultViewModeDetailed: MutableState<Boolean>, value: Boolean) { resultViewModeDetailed.value = value }

private fun readShowDetailLogDialog(showDetailLogDialog: MutableState<Boolean>): Boolean = showDetailLogDialog.value

internal fun writeShowDetailLogDialog(showDetailLogDialog: MutableState<Boolean>, value: Boolean) { showDetailLogDialog.value = value }

internal fun readActiveLogTitle(activeLogTitle: MutableState<String>): String = activeLogTitle.value

/**
 * The log title and content sit in separate holders, so a caller that opens a log writes both
 * before showing the detail dialog.
 */
internal fun writeActiveLogTitle(activeLogTitle: MutableState<String>, value: String) { activeLogTitle.value = value }

internal fun readActiveLogContent(activeLogContent: MutableState<String>): String = activeLogContent.value

/**
 * Replaces the full log text in one assignment; nothing is appended or kept from the previous
 * content.
 */
internal fun writeActiveLogContent(activeLogContent: MutableState<String>, value: String) { activeLogContent.value = value }

internal fun readServerUrlInput(serverUrlInput: MutableState<String>): String = serverUrlInput.value

/**
 * The input is stored raw, with no validation, trimming or URL parsing at this point.
 */
internal fun writeServerUrlInput(serverUrlInput: MutableState<String>, value: String) { serverUrlInput.value = value }

private fun readShowCustomDaysDialog(showCustomDaysDialog: MutableState<Boolean>): Boolean = showCustomDaysDialog.value

internal fun writeShowCustomDaysDialog(showCustomDaysDialog: MutableState<Boolean>, value: Boolean) { showCustomDaysDialog.value = value }

// The port settings dialog's fields, read when its save or test action runs.
internal fun isManual(isManual: MutableState<Boolean>): Boolean = isManual.value

/**
 * Returns the protocol as the stored string; nothing here parses it or checks it against known
 * protocols.
 */
internal fun manualProtocol(manualProtocol: MutableState<String>): String = manualProtocol.value

/**
 * Returns the stored number with no range check, and the same holds for bits, stop and parity
 * below.
 */
internal fun manualBaud(manualBaud: MutableState<Int>): Int = manualBaud.value

internal fun manualBits(manualBits: MutableState<Int>): Int = manualBits.value

internal fun manualStop(manualStop: MutableState<Int>): Int = manualStop.value

internal fun manualParity(manualParity: MutableState<Int>): Int = manualParity.value

internal fun manualDtr(manualDtr: MutableState<Boolean>): Boolean = manualDtr.value

/**
 * The DTR and RTS flags are read independently, so any combination of the two can be returned.
 */
internal fun manualRts(manualRts: MutableState<Boolean>): Boolean = manualRts.value

/**
 * The address stays a String here; any conversion to a number or validation is left to the caller.
 */
internal fun manualIecAddr(manualIecAddr: MutableState<String>): String = manualIecAddr.value
