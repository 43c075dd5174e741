/*
 * Shows, inside a lazy list item, a caption and then one row of four filter chips for serial
 * framing. The first two chips write 7 or 8 into manualBits, and the last two write 1 or 2 into
 * manualStop. A chip appears selected only when its state holds that chip's value, so any other
 * value leaves both chips of that pair unselected.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.FilterChipsItem(manualBits: MutableState<Int>, manualStop: MutableState<Int>) {
  Text(
    text = "Біти даних та Стоп-біти:",
    color = readerColor(0xFF38BDF8),
    fontSize = 12.sp,
    fontWeight = FontWeight.Bold,
  )
  Row(
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // A click overwrites the shared state, which recomposes both chips of the pair, so the
    // selection moves from 8 to 7 without extra code.
    FilterChip(
      selected = manualBits.value == 7,
      onClick = { manualBits.value = 7 },
      label = {
        Text(
          text = "7",
          fontSize = 11.sp,
        )
      },
    )
    FilterChip(
      selected = manualBits.value == 8,
      onClick = { manualBits.value = 8 },
      label = {
        Text(
          text = "8",
          fontSize = 11.sp,
        )
      },
    )
    // The 8 dp gap, added to the 6 dp row spacing, visually separates the data-bit pair from the
    // stop-bit pair.
    Spacer(modifier = Modifier.width(8.dp))
    FilterChip(
      selected = manualStop.value == 1,
      onClick = { manualStop.value = 1 },
      label = {
        Text(
          text = "1",
          fontSize = 11.sp,
        )
      },
    )
    FilterChip(
      selected = manualStop.value == 2,
      onClick = { manualStop.value = 2 },
      label = {
        Text(
          text = "2",
          fontSize = 11.sp,
        )
      },
    )
  }
}
