/*
 * Draws the body of one mode card as a composable function object. The body is a row with a title
 * and subtitle column on the left and, only when the card is selected, a check icon on the right.
 * The title colour depends on the selected and auto-card flags, and selection wins. All four
 * inputs are fixed at construction, so changing a flag or a text takes a new instance.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Содержимое карточки режима: заголовок, подзаголовок и отметка выбранной карточки.
 */
internal class ReaderCardContent(
    private val isSelected: Boolean,
    private val isAutoCard: Boolean,
    private val title: String,
    private val subtitle: String,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // SpaceBetween together with the weighted column keeps the optional icon against the right
        // edge of the 12 dp padded row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the icon does not use, so long text
            // wraps instead of pushing the check mark out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Checks run in order: a card that is both selected and auto gets the selected
                // colour, and a card with neither flag inherits the surrounding content colour.
                val titleColor = when {
                    isSelected -> readerColor(0xFF38BDF8L)
                    isAutoCard -> readerColor(0xFF67E8F9L)
                    else -> LocalContentColor.current
                }
                Text(
                    title,
                    color = titleColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A 2 dp gap separates the bold 13 sp title from the 12 sp subtitle.
                Spacer(Modifier.height(2.dp))
                Text(
                    subtitle,
                    color = readerColor(0xFF94A3B8L),
                    fontSize = 12.sp,
                )
            }
            // Unselected cards skip both the 8 dp spacer and the icon, so their text can use the
            // whole row.
            if (isSelected) {
                Spacer(Modifier.width(8.dp))
                // The icon uses the same tint as a selected title, and its content description is
                // what accessibility services announce for it.
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = "Обрано",
                    modifier = Modifier.size(20.dp),
                    tint = readerColor(0xFF38BDF8L),
                )
            }
        }
    }
}
