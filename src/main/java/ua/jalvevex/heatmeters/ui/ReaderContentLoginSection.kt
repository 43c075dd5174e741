/*
 * Renders the operator-binding section of the reader screen from a UiState snapshot and sends the
 * section's two user actions out of it. Each branch reads state.value.isLoggedIn, so a change to
 * that flag recomposes the section and swaps the icon, colours, banner text and lower block
 * together. When logged in, the lower block lists the account details and a button that calls
 * viewModel.logout(). Otherwise it shows an explanation and a button that only sets the
 * caller-owned showLoginDialog flag to true, leaving the login itself to whatever reads that flag.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReaderContentLoginSection(
    state: State<UiState>,
    viewModel: ReaderViewModel,
    showLoginDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The icon and the title pick their tint from the same isLoggedIn test, so both change
        // colour together.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (state.value.isLoggedIn) Icons.Default.CheckCircle else Icons.Default.Lock,
                contentDescription = null, modifier = Modifier.size(18.dp),
                tint = if (state.value.isLoggedIn) readerColor(0xFF34D399) else readerColor(0xFFFBBF24)
            )
            Spacer(Modifier.width(8.dp))
            Text("ПРИВ'ЯЗКА ТЕЛЕФОНУ ДО ОПЕРАТОРА", fontWeight = FontWeight.Bold, fontSize = 12.sp, color = if (state.value.isLoggedIn) readerColor(0xFF34D399) else readerColor(0xFFFBBF24))
        }
        // The status banner's background colour and text follow isLoggedIn in the same way as the
        // header.
        Surface(shape = RoundedCornerShape(6.dp), color = if (state.value.isLoggedIn) readerColor(0xFF064E3B) else readerColor(0xFF78350F)) {
            Text(
                if (state.value.isLoggedIn) "Телефон прив'язано до оператора" else "Телефон не прив'язано до оператора",
                fontSize = 11.sp,
                color = readerColor(0xFFCBD5E1),
                modifier = Modifier.padding(10.dp)
            )
        }
        // Account details appear only in the logged-in state. loggedInFullName and
        // deviceModelString are interpolated as they are, so an empty value leaves just the label
        // and emoji.
        if (state.value.isLoggedIn) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("👤 Інженер: ${state.value.loggedInFullName}", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = LocalContentColor.current)
                Text("📱 Модель: ${state.value.deviceModelString}", fontSize = 12.sp, color = readerColor(0xFFCBD5E1))
                // The last-login line is left out entirely when lastLoginTime is the empty string.
                if (state.value.lastLoginTime.isNotEmpty()) {
                    Text("🕒 Останній вхід: ${state.value.lastLoginTime}", fontSize = 11.sp, color = readerColor(0xFF94A3B8))
                }
            }
            // Logout goes straight to the view model and this composable keeps no state of its
            // own, so the section switches back only when a new UiState arrives.
            OutlinedButton(
                onClick = { viewModel.logout() },
                modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = readerColor(0xFFEF4444))
            ) {
                Text("ВИЙТИ З АКАУНТА ОПЕРАТОРА", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // deviceModelString also appears here, so the user sees which phone will be bound.
            Text("Введіть облікові дані оператора для автоматичної ідентифікації та прив'язки телефону (${state.value.deviceModelString}) на сервері.", fontSize = 11.sp, color = readerColor(0xFFCBD5E1), lineHeight = 15.sp)
            // The onClick lambda is remembered once, so recomposition reuses the same instance,
            // and it writes to the showLoginDialog object supplied on the first composition.
            Button(
                onClick = remember { { showLoginDialog.value = true } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = readerColor(0xFFD97706))
            ) {
                Text("УВІЙТИ РЕАЛЬНИМИ ДАНИМИ", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
        }
    }
}
