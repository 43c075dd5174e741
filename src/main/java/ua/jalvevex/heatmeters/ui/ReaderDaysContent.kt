/*
 * Edits how many days of archive to read, keeping the value only in the caller's tempDaysText
 * state. Typed text is stored unchecked, the step buttons parse it, shift it and clamp it to
 * 1..730, and the preset row overwrites it with a fixed count. Reading the final value and
 * validating typed input is left to the state's owner.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Recomposes whenever tempDaysText changes, because its value is read here during composition.
 */
@Composable
internal fun ReaderDaysContent(
    tempDaysText: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Введіть бажану кількість діб для зняття архіву (від 1 до 730):", fontSize = 13.sp, color = readerColor(0xFFCBD5E1L))
        val txt = tempDaysText.value
        // onValueChange has no filter, and the number keyboard is only a hint, so the state can
        // hold text outside 1..730 until a step button rewrites it.
        OutlinedTextField(
            value = txt,
            onValueChange = { tempDaysText.value = it },
            label = { Text("Кількість діб") },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // Unparsable input counts as one day
            val curVal = tempDaysText.value.toIntOrNull() ?: 1
            // Each step button uses curVal from the last composition and clamps the result to
            // 1..730, e.g. "729" with +7 gives 736, stored as "730".
            OutlinedButton(onClick = { tempDaysText.value = (curVal + 1).coerceIn(1, 730).toString() }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)) { Text("+1") }
            // An empty or non-numeric field with -1 gives 0, which clamps to "1", and a typed
            // "900" with -1 becomes "730", not "899".
            OutlinedButton(onClick = { tempDaysText.value = (curVal - 1).coerceIn(1, 730).toString() }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)) { Text("-1") }
            OutlinedButton(onClick = { tempDaysText.value = (curVal + 7).coerceIn(1, 730).toString() }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)) { Text("+7") }
            OutlinedButton(onClick = { tempDaysText.value = (curVal - 7).coerceIn(1, 730).toString() }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)) { Text("-7") }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // Presets replace the text outright, discarding any typed value, and need no clamping
            // because all three lie inside the range.
            OutlinedButton(onClick = { tempDaysText.value = "1" }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)) { Text("1 день") }
            OutlinedButton(onClick = { tempDaysText.value = "7" }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)) { Text("7 діб") }
            OutlinedButton(onClick = { tempDaysText.value = "30" }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)) { Text("30 діб") }
        }
    }
}
