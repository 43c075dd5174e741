/*
 * Holds one shared instance of each small composable fragment the reader screens draw: titles,
 * progress spinners, icons, icon buttons, tab labels and button contents. Every member is a val of
 * an object, so it is built once, when the object is first accessed, and the same instance is
 * returned on every later access and recomposition. The fragments come in two shapes. Some are
 * wrapped by composableLambdaInstance with a fixed integer key and false as the tracking flag, and
 * are exposed either as a Function2 of Composer and Int or as a Function3 with a RowScope
 * receiver. The others are plain Kotlin composable lambdas typed for no-argument or RowScope
 * slots. A val can only be passed where its declared type fits.
 */
package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Brightness7
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambda instances used by the reader screens; each key identifies its lambda group.
// Not named ComposableSingletons$ReaderScreenKt: the Compose compiler makes that class for ReaderScreen.kt.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsReaderScreenKt {
    /**
     * The title text is shifted 16dp in from its start edge. The cast gives the keyed instance the
     * (Composer, Int) -> Unit shape named by the declared type.
     */
    internal val heatMeterTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(-65041768, false) @Composable {
        Text(text = "Счетчик тепла", modifier = Modifier.padding(start = 16.dp))
    } as Function2<Composer, Int, Unit>
    
    /**
     * (16 * 2).dp evaluates to 32.dp on every side. That adds 64dp to the width and height around
     * the same default-sized spinner that progressIndicator draws without any margin.
     */
    internal val paddedProgressIndicator: Function2<Composer, Int, Unit> = composableLambdaInstance(1730598513, false) @Composable {
        androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.padding((16 * 2).dp))
    } as Function2<Composer, Int, Unit>
    
    /**
     * rowScope is never used in the body. It only gives the lambda the RowScope receiver shape
     * that its slot expects, and the same holds for every Function3 RowScope instance below.
     * Those are typed with an Any? result and not cast: a cast to Function3 fails at run time,
     * because the lambda instance also is a Function2.
     */
    internal val statusTabContent: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(-52916117, false) @Composable {
        rowScope: RowScope ->
        Text(text = "Состояние")
    }
    
    /**
     * This is a plain lambda, not a keyed instance. The padding of 8dp left and right and 4dp top
     * and bottom adds 16dp to the text's width and 8dp to its height. The colour is fixed to white
     * here, not read from LocalContentColor.
     */
    internal val shortViewButtonContent: @Composable () -> Unit = {
        Text(text = "Коротко", color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
    }
    
    /**
     * It uses the same colour, size and padding as shortViewButtonContent, so the two labels
     * differ only in their text.
     */
    internal val detailedViewButtonContent: @Composable () -> Unit = {
        Text(text = "Детально", color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
    }
    
    /**
     * With no modifier, the indicator keeps its default size and gets no extra margin.
     */
    internal val progressIndicator: Function2<Composer, Int, Unit> = composableLambdaInstance(1823665781, false) @Composable {
        androidx.compose.material3.CircularProgressIndicator()
    } as Function2<Composer, Int, Unit>
    
    /**
     * The contentDescription is null, so the icon itself gives accessibility services no label.
     */
    internal val searchIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-1972473387, false) @Composable {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    } as Function2<Composer, Int, Unit>
    
    /**
     * The label is wrapped in its own TextButton, so this fragment supplies a whole clickable
     * control rather than just content for a caller's button.
     */
    internal val clearTextButton: Function2<Composer, Int, Unit> = composableLambdaInstance(-832254814, false) @Composable {
        TextButton(onClick = { }) {
            Text(text = "Очистить")
        }
    } as Function2<Composer, Int, Unit>
    
    /**
     * The RowScope receiver lets it fill a Row-based button content slot. It lays out an 18dp
     * icon, an 8dp gap and then bold text, so the text starts 26dp after the icon's leading edge.
     */
    internal val shareReportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "ПОДІЛИТИСЯ ЗВІТОМ", fontWeight = FontWeight.Bold)
    }
    
    internal val libreTranslateTabContent: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(2085023122, false) @Composable {
        rowScope: RowScope ->
        Text(text = "LibreTranslate")
    }
    
    internal val settingsIconButton: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(-391986181, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
                // The tint reads LocalContentColor where the lambda is invoked, so the icon takes
                // the content colour provided by the enclosing bar or surface.
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = "More",
                    tint = LocalContentColor.current
                )
            }
    }
    
    /**
     * FilledTonalIconButton draws a filled container behind the icon. Every other RowScope button
     * in this object uses a plain IconButton instead.
     */
    internal val addHouseIconButton: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(153461427, false) @Composable {
        rowScope: RowScope ->
        FilledTonalIconButton(onClick = { }) {
                Icon(imageVector = Icons.Default.Add, contentDescription = "Добавить дом")
            }
    }
    
    /**
     * Unlike addHouseIconButton, this is an icon alone with no button around it, so any click
     * handling comes from where it is placed.
     */
    internal val addRoomIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-2019941960, false) @Composable {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Добавить помещение")
    } as Function2<Composer, Int, Unit>
    
    /**
     * This is a whole TextButton, like clearTextButton, but with a different label.
     */
    internal val addTextButton: Function2<Composer, Int, Unit> = composableLambdaInstance(-104472375, false) @Composable {
        TextButton(onClick = { }) {
            Text(text = "Добавить")
        }
    } as Function2<Composer, Int, Unit>
    
    /**
     * iconButtonColors takes the surrounding LocalContentColor as its contentColor, so the icon
     * matches the colour provided at the call site. The icon has no contentDescription.
     */
    internal val addIconButton: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(-1028405243, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }, colors = IconButtonDefaults.iconButtonColors(contentColor = LocalContentColor.current)) {
            Icon(imageVector = Icons.Filled.Add, contentDescription = null)
        }
    }
    
    internal val logoutIconButton: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(274574589, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            Icon(imageVector = Icons.Default.Logout, contentDescription = "Выйти")
        }
    }
    
    internal val moreIconButton: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(377051582, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.MoreVert,
                    contentDescription = "More"
                )
            }
    }
    
    /**
     * The IconButton holds a Text instead of an Icon, so the label string is what gets drawn
     * inside the button.
     */
    internal val languageButton: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(-1413886084, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            Text(text = "Русский")
        }
    }
    
    internal val dropDownIconButton: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(1218106867, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = "Более"
                )
            }
    }
    
    internal val darkThemeIconButton: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(914249332, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            Icon(imageVector = Icons.Default.Brightness7, contentDescription = "Тёмная тема")
        }
    }
    
    /**
     * It holds a single Text with no icon or styling, so it inherits the text style provided where
     * it is placed. The same holds for saveButtonContent, cancelButtonContent and
     * dismissButtonContent.
     */
    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Закрити")
    }
    
    /**
     * It uses the same layout as shareReportButtonContent: an 18dp icon, an 8dp gap and a bold
     * label.
     */
    internal val connectUsbButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Usb, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Підключити USB", fontWeight = FontWeight.Bold)
    }
    
    /**
     * The emoji is part of the Text string, so no Icon is drawn. The same holds for
     * logButtonContent.
     */
    internal val testOpticalHeadButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "🔦 Тест оптоголовки")
    }
    
    internal val logButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "📜 Журнал")
    }
    
    /**
     * This is a plain no-argument lambda, so it fits slots typed () -> Unit rather than the
     * Function2 shape of the keyed instances. Unlike searchIcon it carries a content description,
     * as do refreshUsbIcon and clearLogIcon.
     */
    internal val copyLogIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ContentCopy, contentDescription = "Копіювати журнал")
    }
    
    internal val refreshUsbIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = "Оновити USB")
    }
    
    internal val clearLogIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = "Очистити журнал")
    }
    
    /**
     * This is a keyed RowScope tab label in the same form as statusTabContent. The Text call
     * passes its string positionally.
     */
    internal val logFileSettingsTabContent: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(840311200, false) @Composable {
        rowScope: RowScope ->
        Text("Настройки лог-файла")
    }
    
    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Зберегти")
    }
    
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Скасувати")
    }
    
    /**
     * It renders the same label as cancelButtonContent but is a separate object.
     */
    internal val dismissButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Скасувати")
    }
    
    /**
     * CenterVertically centres the single Text vertically within the row's height. The 8dp padding
     * on every side makes the text's box 16dp wider and 16dp taller than the text itself.
     */
    internal val roomRowContent: Function2<Composer, Int, Unit> = composableLambdaInstance(-2071268503, false) @Composable {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Помещение", modifier = Modifier.padding(8.dp))
        }
    } as Function2<Composer, Int, Unit>
    
    /**
     * The Box uses its default alignment, which places the Text at the top start. No padding is
     * added, unlike roomRowContent.
     */
    internal val roomBoxContent: Function2<Composer, Int, Unit> = composableLambdaInstance(-1121163886, false) @Composable {
        Box {
            Text(text = "Помещение")
        }
    } as Function2<Composer, Int, Unit>
}
