package ua.jalvevex.heatmeters.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Brightness7
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ua.jalvevex.heatmeters.R

// Shared composable lambda instances used by the reader screens; each key identifies its lambda group.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ReaderScreenKt` {
    /**
     * Each instance is built once with tracked set to false and captures no outer values, so one
     * shared object can serve every call site. The integer is the group key, and changing it gives
     * the content a new group identity, so anything remembered inside starts fresh.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-65041768, false) @Composable {
        Text(text = "Счетчик тепла", modifier = Modifier.padding(start = 16.dp))
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-1602833040, false) @Composable {
        // The drawable icon is fixed at 30 dp and has no description.
        Icon(painter = painterResource(id = R.drawable.ic_settings), contentDescription = null,
                modifier = Modifier.size(30.dp))
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(793994061, false) @Composable {
        // Two Record items carry ids 1 and 2. canAddMoreHomes is true and maxHomesReached is
        // false.
        MainScreenContent(homeItems = listOf(ua.jalvevex.heatmeters.HomeItem.Record(1L, "Дом №25",
                "Город, улица, номер, квартира"), ua.jalvevex.heatmeters.HomeItem.Record(2L, "Дом №26",
                "Город, улица, номер, квартира")), onHomeClick = { }, onAddHomeClick = { },
                onDeleteHome = { }, canAddMoreHomes = true, maxHomesReached = false,
                modifier = Modifier.fillMaxSize(), scrollBehavior = null)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-1340416690, false) @Composable {
        // The list holds only the Add item, with the same limit flags as lambda_3.
        MainScreenContent(homeItems = listOf(ua.jalvevex.heatmeters.HomeItem.Add), onHomeClick = { },
                onAddHomeClick = { }, onDeleteHome = { }, canAddMoreHomes = true, maxHomesReached = false,
                modifier = Modifier.fillMaxSize(), scrollBehavior = null)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(1730598513, false) @Composable {
        // (16 * 2).dp puts 32 dp of padding on every side of the indicator.
        androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.padding((16 * 2).dp))
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-400501271, false) @Composable {
        MaxHomesMessageContent(modifier = Modifier.fillMaxSize())
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-111655162, false) @Composable {
        AddressText(address = "г. Примерск, ул. Садовая, д.5, кв.12", modifier = Modifier.padding(16.dp))
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_8: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(1422224410, false) @Composable {
        // align exists only in BoxScope, which is why it is reached through with(boxScope). The
        // padding comes after align, so the 16 dp sits inside the aligned bounds. This instance
        // fits only a slot that supplies a BoxScope.
        boxScope: BoxScope ->
        AddressText(address = "г. Примерск, ул. Садовая, д.5, кв.12", modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }.padding(16.dp))
    } as Function3<BoxScope, Composer, Int, Unit>
    
    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-1116415107, false) @Composable {
        // This call passes message, while lambda_67 passes error, so the two calls resolve to
        // different ErrorContent parameter lists.
        ErrorContent(message = "Произошла ошибка", onRetry = { }, modifier = Modifier.fillMaxSize())
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(-92623839, false) @Composable {
        // The dialog is visible, submit is allowed and consentExpired is false.
        HomeAccessDialog(uiState = HomeAccessUiState(isVisible = true, canSubmit = true,
                consentExpired = false), onAccessCodeChange = { }, onRequestConsent = { }, onDismiss = { },
                onSubmit = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-1684387330, false) @Composable {
        // The dialog is visible while isRestoring is true.
        CloudBackupsDialog(uiState = CloudBackupsUiState(isVisible = true, isRestoring = true), onDismiss = { }, onRestore = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-660596062, false) @Composable {
        CloudRestoreNoticeDialog(uiState = CloudRestoreNoticeUiState(isVisible = true),
                onStartInventory = { }, onSelectHome = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(2042607743, false) @Composable {
        // Four MainAppMenu variants follow, each moving one or two flags. This one has
        // canManageCloudHome false with both isBaltDistribution flags true.
        MainAppMenu(moreMenuExpanded = true, onMoreMenuExpandedChange = { }, isCloudBackupInProgress = false,
                canManageCloudHome = false, isBaltDistributionEnabled = true,
                isBaltDistributionAvailable = true, onHomes = { }, onCloudBackup = { },
                onCloudRestoreList = { }, onBackupDb = { }, onRestoreDb = { }, onRestoreBalt = { },
                onAdminSave = { }, onAboutApp = { }, onCheckUpdates = { }, onLogout = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(1714409082, false) @Composable {
        // This differs from lambda_13 only by canManageCloudHome true.
        MainAppMenu(moreMenuExpanded = true, onMoreMenuExpandedChange = { }, isCloudBackupInProgress = false,
                canManageCloudHome = true, isBaltDistributionEnabled = true,
                isBaltDistributionAvailable = true, onHomes = { }, onCloudBackup = { },
                onCloudRestoreList = { }, onBackupDb = { }, onRestoreDb = { }, onRestoreBalt = { },
                onAdminSave = { }, onAboutApp = { }, onCheckUpdates = { }, onLogout = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(1897134371, false) @Composable {
        // isBaltDistributionEnabled and isBaltDistributionAvailable are both false; otherwise it
        // matches lambda_13.
        MainAppMenu(moreMenuExpanded = true, onMoreMenuExpandedChange = { }, isCloudBackupInProgress = false,
                canManageCloudHome = false, isBaltDistributionEnabled = false,
                isBaltDistributionAvailable = false, onHomes = { }, onCloudBackup = { },
                onCloudRestoreList = { }, onBackupDb = { }, onRestoreDb = { }, onRestoreBalt = { },
                onAdminSave = { }, onAboutApp = { }, onCheckUpdates = { }, onLogout = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(-897980188, false) @Composable {
        // This is lambda_13 with showBaltDistributionToggle set to true.
        MainAppMenu(moreMenuExpanded = true, onMoreMenuExpandedChange = { }, isCloudBackupInProgress = false,
                canManageCloudHome = false, isBaltDistributionEnabled = true,
                isBaltDistributionAvailable = true, onHomes = { }, onCloudBackup = { },
                onCloudRestoreList = { }, onBackupDb = { }, onRestoreDb = { }, onRestoreBalt = { },
                onAdminSave = { }, onAboutApp = { }, onCheckUpdates = { }, onLogout = { },
                showBaltDistributionToggle = true)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(-725285487, false) @Composable {
        val rooms = listOf("Гостиная", "Кухня", "Спальня")
        // WATER_METER is the only type in meterTypesWithPhotos. The isBaltDistribution flags are
        // omitted, so they take their default values.
        MainAppMenu(moreMenuExpanded = true, onMoreMenuExpandedChange = { }, isCloudBackupInProgress = false,
                canManageCloudHome = false, onHomes = { }, onCloudBackup = { }, onCloudRestoreList = { },
                onBackupDb = { }, onRestoreDb = { }, onRestoreBalt = { }, onAdminSave = { },
                onAboutApp = { }, onCheckUpdates = { }, onLogout = { }, allMeterTypes = listOf(ua.jalvevex.heatmeters.utils.MeterTypes.HEAT_METER, ua.jalvevex.heatmeters.utils.MeterTypes.WATER_METER),
                meterTypesWithPhotos = setOf(ua.jalvevex.heatmeters.utils.MeterTypes.WATER_METER),
                onAddMeters = { _ -> }, onDownloadPrinterTemplate = { }, onUploadPrinterTemplate = { },
                onDownloadMeterPhotosZip = { _ -> }, rooms = rooms, onAddRoom = { _, _ -> },
                onEditRoom = { _, _, _ -> }, isRoomGeoZoneCustomizationEnabled = false,
                onAutomation = { }, showBaltDistributionToggle = false)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(1419099170, false) @Composable {
        // The part costs add up to the total: transit 1.0 + coefficient 0.0 + pool engine 5.0 +
        // pumps 10.0 + ElButBtu 0.0 = 16.0, which equals totalDistributionCost.
        // totalCorrectionToTariff 2.5 is outside that sum. nowMillis is read each time this body
        // runs, so anything that depends on it changes between runs.
        BaltDistributionScreen(balances = listOf(BaltDistributionBalance(month = "2026-04",
                totalMeasurementKwh = 20.0, totalDistributionCost = 16.0,
                totalTransitNetworkCost = 1.0, totalTransitNetworkHours = 2.75,
                totalCoefficientReductionCost = 0.0, totalPoolEngineCost = 5.0,
                totalPoolEngineHours = 1.25, totalPumpssCost = 10.0, totalPumpsHours = 5.0,
                totalElButBtuCost = 0.0, totalCorrectionToTariff = 2.5)), isLoading = false,
                errorMessage = null, lastUpdatedLabel = "--- отримано о 21:05", onBack = { },
                onRefresh = { }, nowMillis = System.currentTimeMillis())
    } as Function2<Composer, Int, Unit>
    
    /**
     * rowScope is never used in the body. It only gives the lambda the RowScope receiver shape
     * that its slot expects, and the same holds for every Function3 RowScope instance below.
     */
    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-378083452, false) @Composable {
        rowScope: RowScope ->
        TextButton(onClick = { }) {
            // size(24.dp) comes before padding(8.dp), so the padding is taken from inside the 24
            // dp box. That leaves 24 − 2 × 8 = 8 dp for the painter.
            Icon(painter = painterResource(id = R.drawable.title), contentDescription = null,
                    modifier = Modifier.size(24.dp).padding(8.dp))
            Text(text = "Водный стабилизатор")
        }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(453829126, false) @Composable {
        rowScope: RowScope ->
        androidx.compose.material3.IconButton(onClick = { }) {
                val rooms = listOf("Гостиная", "Кухня", "Спальня")
                // This is the same menu as lambda_17, but placed inside IconButton content. Here
                // onAddMeters and onDownloadMeterPhotosZip take the implicit it parameter.
                // onExport, onImport, onBaltExceptionSettings, isExpanded and onExpandedChange are
                // set only in this variant.
                MainAppMenu(
                    modifier = Modifier,
                    moreMenuExpanded = true,
                    onMoreMenuExpandedChange = {},
                    isCloudBackupInProgress = false,
                    canManageCloudHome = false,
                    onHomes = {},
                    onCloudBackup = {},
                    onCloudRestoreList = {},
                    onBackupDb = {},
                    onRestoreDb = {},
                    onRestoreBalt = {},
                    onAdminSave = {},
                    onAboutApp = {},
                    onCheckUpdates = {},
                    onLogout = {},
                    allMeterTypes = listOf(
                        ua.jalvevex.heatmeters.utils.MeterTypes.HEAT_METER,
                        ua.jalvevex.heatmeters.utils.MeterTypes.WATER_METER
                    ),
                    meterTypesWithPhotos = setOf(ua.jalvevex.heatmeters.utils.MeterTypes.WATER_METER),
                    onAddMeters = {},
                    onDownloadPrinterTemplate = {},
                    onUploadPrinterTemplate = {},
                    onDownloadMeterPhotosZip = {},
                    rooms = rooms,
                    onAddRoom = { _, _ -> },
                    onEditRoom = { _, _, _ -> },
                    onExport = {},
                    onImport = {},
                    isBaltDistributionEnabled = true,
                    isBaltDistributionAvailable = true,
                    onBaltExceptionSettings = {},
                    isExpanded = false,
                    onExpandedChange = {}
                )
            }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(1802396271, false) @Composable {
        HomeHeaderSubtitleContent(homeName = "Тестовый дом", isUiStateSame = true, modifier = Modifier)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(1898100079, false) @Composable {
        HomeHeaderSubtitleContent(addressLiterallyApprox = "г. Примерск, ул. Садовая, д.5, кв.12",
                isUiStateSame = false, modifier = Modifier)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(-1867870686, false) @Composable {
        val rooms = listOf(ua.jalvevex.heatmeters.models.ui.RoomUi(id = 1L, serverId = 101L, name = "Кухня"), ua.jalvevex.heatmeters.models.ui.RoomUi(id = 2L, serverId = 102L, name = "Гостиная"))
        // (16 * 2).dp gives 32 dp of horizontal padding. The rooms carry local ids 1 and 2 and
        // server ids 101 and 102. roomAddRequestKey is 0 and canEdit is false.
        HeaderRow(title = "Помещения", onAddClick = { }, modifier = Modifier.padding(horizontal = (16 * 2).dp), rooms = rooms,
                geoZoneEditableRoom = null, roomAddRequestKey = 0, onEditRoom = { _, _ -> }, enforcePinOnEditRoom = false, onAddClickInDialog = { }, onSave = { _, _ -> }, canEdit = false, onDismissDialog = { _ -> }, onAddRoom = { _ -> })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(-303953811, false) @Composable {
        // This is the same header with an empty room list, so rows render with nothing to show.
        HeaderRow(title = "Помещения", onAddClick = { }, modifier = Modifier.padding(horizontal = (16 * 2).dp), rooms = listOf(), geoZoneEditableRoom = null, roomAddRequestKey = 0, onEditRoom = { _, _ -> }, enforcePinOnEditRoom = false, onAddClickInDialog = { }, onSave = { _, _ -> }, canEdit = false, onDismissDialog = { _ -> }, onAddRoom = { _ -> })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(-1042675100, false) @Composable {
        // This form takes only onRetry, unlike the searchQuery form in lambda_68 and lambda_69.
        EmptyStateContent(onRetry = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-52916117, false) @Composable {
        rowScope: RowScope ->
        Text(text = "Состояние")
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_27: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1875711935, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
                Icon(
                    modifier = Modifier.size(24.dp),
                    painter = painterResource(R.drawable.title),
                    contentDescription = null
                )

                Text(text = "Водный стабилизатор")
            }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(-1565677116, false) @Composable {
        ReaderErrorContent(uiMessage = "Помилка завантаження даних архіву. Перевірте підключення до сервера та спробуйте ще раз.",
                onRetry = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(2122440123, false) @Composable {
        ArchiveLoadingContent(modifier = Modifier)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(1823665781, false) @Composable {
        androidx.compose.material3.CircularProgressIndicator()
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(-1972473387, false) @Composable {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(-832254814, false) @Composable {
        TextButton(onClick = { }) {
            Text(text = "Очистить")
        }
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-188072751, false) @Composable {
        rowScope: RowScope ->
        Text(text = "Домашние счетчики")
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(-1647940367, false) @Composable {
        ErrorBoundary(uiMessage = "ошибка", onRetry = { }, logTag = "ARCHIVE_BALT_DISTRIBUTION")
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2085023122, false) @Composable {
        rowScope: RowScope ->
        Text(text = "LibreTranslate")
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-391986181, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
                // tint is set to LocalContentColor.current, the same color Icon uses when no tint
                // is given.
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = "More",
                    tint = LocalContentColor.current
                )
            }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1650893732, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
                Icon(
                    modifier = Modifier.size(160.dp),

                    painter = painterResource(R.drawable.sub_log),

                    contentDescription = null
                )
            }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(153461427, false) @Composable {
        rowScope: RowScope ->
        FilledTonalIconButton(onClick = { }) {
                Icon(imageVector = Icons.Default.Add, contentDescription = "Добавить дом")
            }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_39: Function2<Composer, Int, Unit> = composableLambdaInstance(-2019941960, false) @Composable {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Добавить помещение")
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(-104472375, false) @Composable {
        TextButton(onClick = { }) {
            Text(text = "Добавить")
        }
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1028405243, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }, colors = IconButtonDefaults.iconButtonColors(contentColor = LocalContentColor.current)) {
            Icon(imageVector = Icons.Filled.Add, contentDescription = null)
        }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(172097596, false) @Composable {
        rowScope: RowScope ->
        CurrentDateTimeDisplay(modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(274574589, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            Icon(imageVector = Icons.Default.Logout, contentDescription = "Выйти")
        }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_44: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(377051582, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Default.MoreVert,
                    contentDescription = "More"
                )
            }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1413886084, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            Text(text = "Русский")
        }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1218106867, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = "Более"
                )
            }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(914249332, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            Icon(imageVector = Icons.Default.Brightness7, contentDescription = "Тёмная тема")
        }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(654254746, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            Icon(imageVector = Icons.Default.CloudDownload, contentDescription = null)
        }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(1877269729, false) @Composable {
        CloudRestoreNoticeStartInventoryButton(onClick = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_50: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1022581790, false) @Composable {
        rowScope: RowScope ->
        MainAppCenterTitle(modifier = Modifier, homeName = "Главное")
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(939390649, false) @Composable {
        rowScope: RowScope ->
        MainAppSubtitle(modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_52: Function2<Composer, Int, Unit> = composableLambdaInstance(-2132561664, false) @Composable {
        MainAppLoadingMessage()
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(-876644432, false) @Composable {
        MainAppLoadErrorMessage(onRetry = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(-1348376921, false) @Composable {
        AboutScreen()
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_55: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(555175297, false) @Composable {
        rowScope: RowScope ->
        LogSettingsCenterTitle(modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-147191835, false) @Composable {
        rowScope: RowScope ->
        LogSettingsSubtitle(modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(824949618, false) @Composable {
        rowScope: RowScope ->
        BaltDistributionScreenCenterTitle(modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(-1271457084, false) @Composable {
        // The label matches lastUpdatedLabel in lambda_18.
        BaltDistributionScreenSubtitle("--- отримано о 21:05")
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_59: Function2<Composer, Int, Unit> = composableLambdaInstance(-837625925, false) @Composable {
        AdminEmpty()
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_60: Function2<Composer, Int, Unit> = composableLambdaInstance(1253903612, false) @Composable {
        LogSettingsEmpty(Modifier)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(840311200, false) @Composable {
        rowScope: RowScope ->
        Text("Настройки лог-файла")
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(137944068, false) @Composable {
        rowScope: RowScope ->
        BaltStabilizationScreen(onBack = { }, modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1110085521, false) @Composable {
        rowScope: RowScope ->
        BaltExceptionsScreen(onBack = { }, modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_64: Function2<Composer, Int, Unit> = composableLambdaInstance(-867680193, false) @Composable {
        // Edit mode is on with homesCount 1.
        HomeDetailsTopBar(name = "Тестовый дом", address = "г. Примерск, ул. Садовая, д.5, кв.12",
                eic = "1234567890ABCDEF", isEditMode = true, homesCount = 1, onBack = { },
                serviceButton = { }, modifier = Modifier)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_65: Function2<Composer, Int, Unit> = composableLambdaInstance(335646775, false) @Composable {
        OfflineBanner(message = "Вы в офлайн-режиме - данные отображаются из кэша. Некоторые функции могут быть недоступны.",
                modifier = Modifier.fillMaxWidth())
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(386882208, false) @Composable {
        LoadingContent(message = "Загрузка счётчиков...", modifier = Modifier.fillMaxSize())
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(-639089603, false) @Composable {
        ErrorContent(error = "Ошибка соединения", onRetry = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(13078836, false) @Composable {
        // An empty searchQuery here pairs with "ГВС" in lambda_69, covering the empty and
        // non-empty query forms.
        EmptyStateContent(searchQuery = "", modifier = Modifier)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(1930454261, false) @Composable {
        EmptyStateContent(searchQuery = "ГВС", modifier = Modifier)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(-447137610, false) @Composable {
        // The counts keep visible ≤ filtered ≤ total: 5 ≤ 5 ≤ 10. The query is empty, and printer
        // and export are both enabled.
        SearchTopBar(searchQuery = "", totalMeters = 10, filteredCount = 5, visibleMeterCount = 5,
                onSearchQueryChange = { }, onClearSearch = { }, onExport = { }, printerEnabled = true,
                exportEnabled = true, modifier = Modifier.fillMaxWidth())
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(1304882302, false) @Composable {
        // A non-empty query shows 3 of 5 filtered meters out of 10, with printer and export both
        // disabled.
        SearchTopBar(searchQuery = "гвс", totalMeters = 10, filteredCount = 5, visibleMeterCount = 3,
                onSearchQueryChange = { }, onClearSearch = { }, onExport = { }, printerEnabled = false,
                exportEnabled = false, modifier = Modifier.fillMaxWidth())
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_72: Function2<Composer, Int, Unit> = composableLambdaInstance(1957050741, false) @Composable {
        // The first tab is selected and the offline queue count is zero.
        MainAppTopBarTabs(selectedIndex = 0, offlineQueueCount = 0, onSelected = { _ -> })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_73: Function2<Composer, Int, Unit> = composableLambdaInstance(-420541130, false) @Composable {
        ConfirmLogReceivedDialog(onConfirm = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_74: Function2<Composer, Int, Unit> = composableLambdaInstance(1538558178, false) @Composable {
        // An empty reporter name is paired with isSendAllowed false.
        ConfirmSendLogDialog(editableReporterName = "", isSendAllowed = false, onReporterNameChange = { },
                onDismiss = { }, onConfirm = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(227796041, false) @Composable {
        rowScope: RowScope ->
        LogSettingsTopBar(onBack = { }, modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(9395096, false) @Composable {
        rowScope: RowScope ->
        BaltDistributionScreenTopBar(onBack = { }, modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_77: Function2<Composer, Int, Unit> = composableLambdaInstance(-1277153955, false) @Composable {
        // Confirm is enabled here. lambda_78 shows it disabled, with other labels.
        DialogActions(onDismiss = { }, showConfirm = true, dismissText = "Отмена",
                confirmText = "ОК", isConfirmEnabled = true, onConfirm = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_78: Function2<Composer, Int, Unit> = composableLambdaInstance(1243114542, false) @Composable {
        DialogActions(onDismiss = { }, showConfirm = true, dismissText = "Назад",
                confirmText = "Далее", isConfirmEnabled = false, onConfirm = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(-2045171507, false) @Composable {
        CircleNumberBadge(number = 5, modifier = Modifier)
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2097500163, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_folder_zip),
                    contentDescription = "Скачать фото счетчиков"
                )
            }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_81: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(687210972, false) @Composable {
        // contentDescription is null, so accessibility services do not announce this icon.
        // lambda_80 gives the same icon a description.
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            Icon(
                painter = androidx.compose.ui.res.painterResource(id = R.drawable.ic_folder_zip),
                contentDescription = null
            )
        }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2079934261, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            Icon(
                painter = painterResource(id = R.drawable.ic_backup_restore),
                contentDescription = "Восстановить список счетчиков"
            )
        }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_83: Function2<Composer, Int, Unit> = composableLambdaInstance(-297408387, false) @Composable {
        // roomId 11 matches the room's serverId 11, not its id 0, so the meter and room are tied
        // by server id here.
        EditMeterDialog(meter = ua.jalvevex.heatmeters.models.ui.MeterUi(id = 0, serverId = 1L,
                homeId = 0, homeServerId = 25L, name = "Горячее водоснабжение (Газовая колонка)",
                fullName = "Горячее водоснабжение (Газовая колонка)", modelType = "Gas Column",
                type = "HVS", roomId = 11L, roomName = "Помещение 1"), rooms = listOf(ua.jalvevex.heatmeters.models.ui.RoomUi(id = 0, serverId = 11L, name = "Помещение 1")), onDismiss = { }, isLoading = false, onRoomChange = { _ -> }, enforcePinOnRoomEdit = true, onSave = { _, _, _ -> }, onAddRoom = { _ -> })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_84: Function2<Composer, Int, Unit> = composableLambdaInstance(-1926178034, false) @Composable {
        // This is the counterpart of lambda_83: serverId, roomId and roomName are all null,
        // isLoading is true and enforcePinOnRoomEdit is false.
        EditMeterDialog(meter = ua.jalvevex.heatmeters.models.ui.MeterUi(id = 0, serverId = null,
                homeId = 0, homeServerId = 25L, name = "Горячее водоснабжение (Газовая колонка)",
                fullName = "Горячее водоснабжение (Газовая колонка)", modelType = "Gas Column",
                type = "HVS", roomId = null, roomName = null), rooms = listOf(ua.jalvevex.heatmeters.models.ui.RoomUi(id = 0, serverId = 11L, name = "Помещение 1")), onDismiss = { }, isLoading = true, onRoomChange = { _ -> }, enforcePinOnRoomEdit = false, onSave = { _, _, _ -> }, onAddRoom = { _ -> })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(-1728182139, false) @Composable {
        // The room's id and serverId are both 11. meterTypesWithPhotos is empty and
        // preselectedType is null.
        AddMeterDialog(meterTypesWithPhotos = setOf(), preselectedType = null, rooms = listOf(ua.jalvevex.heatmeters.models.ui.RoomUi(id = 11L, serverId = 11L, name = "Помещение 1")), onDismiss = { }, onSave = { _, _, _, _, _, _ -> }, onAddRoom = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_86: Function2<Composer, Int, Unit> = composableLambdaInstance(-785427483, false) @Composable {
        MeterTypeSelectionDialog(meterTypes = listOf("Тепловой счетчик", "Счетчик газа", "Фильтр воды"),
                onDismiss = { _ -> })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_87: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-550197826, false) @Composable {
        // lastCheckTime is five days before the moment this body runs: 86 400 000 ms is one day,
        // and × 5 gives 432 000 000 ms. Both homes have id 0 and share externalId "12345678"; only
        // serverId 1 and 2 tells them apart.
        rowScope: RowScope ->
        HomesList(homes = listOf(ua.jalvevex.heatmeters.models.ui.HomeUi(id = 0, serverId = 1L, name = "Test Train Home", address = "Test Address", externalId = "12345678"), ua.jalvevex.heatmeters.models.ui.HomeUi(id = 0, serverId = 2L, name = "Another Home", address = "Another Address", externalId = "12345678", magicId = "501", zoneId = 1L, zoneDescription = "Верхняя зона", zoneMark = "Z1", zoneColor = "#FF5722", lastCheckTime = System.currentTimeMillis() - 86400000L * 5, iconActiveName = "ic_check_filled", iconInactiveName = "ic_alert_filled", iconErrorName = "ic_deadline_filled")), hasMore = false, isLoading = false, searchQuery = "", onSearchChange = { }, onHomeClick = { }, onDeleteHome = { }, onLoadMore = { }, onCreateHome = { _, _, _ -> })
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_88: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(784159586, false) @Composable {
        // isLoading is false; lambda_89 is the loading state.
        rowScope: RowScope ->
        AdminTopBar(isLoading = false, onRefresh = { })
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_89: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1294506473, false) @Composable {
        rowScope: RowScope ->
        AdminTopBar(isLoading = true, onRefresh = { })
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_90: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1038065912, false) @Composable {
        // The content is the same as lambda_76 but under its own key, so the two are separate
        // groups.
        rowScope: RowScope ->
        BaltDistributionScreenTopBar(onBack = { }, modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_91: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1896812309, false) @Composable {
        // The content is the same as lambda_80 but under its own key.
        rowScope: RowScope ->
        IconButton(onClick = { }) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_folder_zip),
                    contentDescription = "Скачать фото счетчиков"
                )
            }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_92: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(139857455, false) @Composable {
        // The content is the same as lambda_81 but under its own key.
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            Icon(
                painter = painterResource(id = R.drawable.ic_folder_zip),
                contentDescription = null
            )
        }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(1527388050, false) @Composable {
        AddHomeDialog(isLoading = false, onDismissRequest = { }, onConfirm = { _, _, _ -> })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_94: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-247044393, false) @Composable {
        rowScope: RowScope ->
        AboutTopBar()
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_95: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1950934418, false) @Composable {
        // The content is the same as lambda_75 but under its own key.
        rowScope: RowScope ->
        LogSettingsTopBar(onBack = { }, modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_96: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-128442715, false) @Composable {
        rowScope: RowScope ->
        HeatStatsTopBar(onBack = { }, modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1323201815, false) @Composable {
        rowScope: RowScope ->
        HeatStatsCenterTitle(modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_98: Function2<Composer, Int, Unit> = composableLambdaInstance(272863419, false) @Composable {
        // The totals equal the monthly rows in lambda_108. Costs are 6013.19 + 6013.19 + 0.0 =
        // 12026.38, and contributions are 162.32 + 162.31 + 0.0 = 324.63.
        HeatStatsSummaryCard(summary = HeatStatsSummary(totalCost = 12026.38, totalConsumption = 324.63, currency = "грн"),
                period = "Последние 12 месяцев", onPeriodChange = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_99: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1995414191, false) @Composable {
        rowScope: RowScope ->
        HeatStatsEmpty(modifier = Modifier)
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(-1391392360, false) @Composable {
        // All fields are filled and isLoading is false. lambda_101 is the empty, loading
        // counterpart.
        EditHomeDialog(isLoading = false, homeName = "Test Home", address = "г. Примерск, ул. Садовая, д.5, кв.12", eicCode = "00XTESTEIC000001", onHomeNameChange = { }, onAddressChange = { }, onEicCodeChange = { }, onDismissRequest = { }, onConfirm = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(-136610343, false) @Composable {
        // Every text field is an empty string while isLoading is true.
        EditHomeDialog(isLoading = true, homeName = "", address = "", eicCode = "", onHomeNameChange = { }, onAddressChange = { }, onEicCodeChange = { }, onDismissRequest = { }, onConfirm = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_102: Function2<Composer, Int, Unit> = composableLambdaInstance(-1376166301, false) @Composable {
        // This uses the default ActivationUiState. lambda_103 differs only by hasAdminEic true.
        ActivationScreen(state = ActivationUiState(), onEicChange = { }, onActivate = { }, onLogout = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_103: Function2<Composer, Int, Unit> = composableLambdaInstance(1939172186, false) @Composable {
        ActivationScreen(state = ActivationUiState(hasAdminEic = true), onEicChange = { }, onActivate = { }, onLogout = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_104: Function2<Composer, Int, Unit> = composableLambdaInstance(74147665, false) @Composable {
        // The two readers are equal in every field, including id 0 and serverId 1, so the list
        // holds duplicates. lambda_105 repeats this same state.
        ReaderContent(state = ua.jalvevex.heatmeters.viewModels.HomeReadersUiState(isLoading = false, readers = listOf(ua.jalvevex.heatmeters.models.ui.MeterUi(id = 0, serverId = 1L, homeId = 0, homeServerId = 0L, name = "Тепло", fullName = "Тепло", modelType = "Квартира", type = "HEAT_METER", externalUid = "1178606", magicId = "", roomId = null, roomName = null, zone = null, unitName = null, locality = null, street = null, building = null, flat = null, eic = "00XTESTEIC000001", unit = null, serialNumber = "MA0000124", model = null, registrationDate = null, checkupDate = null, lastCheckTime = null, iconActiveName = null, iconInactiveName = null, iconErrorName = null, nextCheckupDate = 0L, checkupTimer = 60), ua.jalvevex.heatmeters.models.ui.MeterUi(id = 0, serverId = 1L, homeId = 0, homeServerId = 0L, name = "Тепло", fullName = "Тепло", modelType = "Квартира", type = "HEAT_METER", externalUid = "1178606", magicId = "", roomId = null, roomName = null, zone = null, unitName = null, locality = null, street = null, building = null, flat = null, eic = "00XTESTEIC000001", unit = null, serialNumber = "MA0000124", model = null, registrationDate = null, checkupDate = null, lastCheckTime = null, iconActiveName = null, iconInactiveName = null, iconErrorName = null, nextCheckupDate = 0L, checkupTimer = 60)), searchQuery = "", error = null, isEditMode = false, allMeterTypes = listOf("HEAT_METER", "WATER_METER"), meterTypesWithPhotos = setOf(), isOfflineMode = false, offlineQueueCount = 0, rooms = listOf(ua.jalvevex.heatmeters.models.ui.RoomUi(id = 1L, serverId = 101L, name = "Кухня"), ua.jalvevex.heatmeters.models.ui.RoomUi(id = 2L, serverId = 102L, name = "Гостиная"))), onEvent = { }, onBack = { }, onOpenHome = { }, onRefresh = { })
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_105: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-648994835, false) @Composable {
        // This uses the same reader state as lambda_104, plus a home with eicCode and
        // lastCheckTime both null.
        rowScope: RowScope ->
        ReaderTopAppBar(uiState = ua.jalvevex.heatmeters.viewModels.HomeReadersUiState(isLoading = false, readers = listOf(ua.jalvevex.heatmeters.models.ui.MeterUi(id = 0, serverId = 1L, homeId = 0, homeServerId = 0L, name = "Тепло", fullName = "Тепло", modelType = "Квартира", type = "HEAT_METER", externalUid = "1178606", magicId = "", roomId = null, roomName = null, zone = null, unitName = null, locality = null, street = null, building = null, flat = null, eic = "00XTESTEIC000001", unit = null, serialNumber = "MA0000124", model = null, registrationDate = null, checkupDate = null, lastCheckTime = null, iconActiveName = null, iconInactiveName = null, iconErrorName = null, nextCheckupDate = 0L, checkupTimer = 60), ua.jalvevex.heatmeters.models.ui.MeterUi(id = 0, serverId = 1L, homeId = 0, homeServerId = 0L, name = "Тепло", fullName = "Тепло", modelType = "Квартира", type = "HEAT_METER", externalUid = "1178606", magicId = "", roomId = null, roomName = null, zone = null, unitName = null, locality = null, street = null, building = null, flat = null, eic = "00XTESTEIC000001", unit = null, serialNumber = "MA0000124", model = null, registrationDate = null, checkupDate = null, lastCheckTime = null, iconActiveName = null, iconInactiveName = null, iconErrorName = null, nextCheckupDate = 0L, checkupTimer = 60)), searchQuery = "", error = null, isEditMode = false, allMeterTypes = listOf("HEAT_METER", "WATER_METER"), meterTypesWithPhotos = setOf(), isOfflineMode = false, offlineQueueCount = 0, rooms = listOf(ua.jalvevex.heatmeters.models.ui.RoomUi(id = 1L, serverId = 101L, name = "Кухня"), ua.jalvevex.heatmeters.models.ui.RoomUi(id = 2L, serverId = 102L, name = "Гостиная"))), home = ua.jalvevex.heatmeters.models.ui.HomeUi(id = 0, serverId = 1L, name = "г. Примерск, ул. Садовая, д.5, кв.12", address = "Address", eicCode = null, externalId = "External ID", createdAt = 1738512000000L, lastCheckTime = null, magicId = "", zoneId = 1L), onEvent = { }, onBack = { }, onOpenHome = { })
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_106: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1916007441, false) @Composable {
        // The full name is used because EditModeOffsetSpacer lives in the readers package, which
        // is not imported here.
        rowScope: RowScope ->
        ua.jalvevex.heatmeters.ui.readers.EditModeOffsetSpacer()
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_107: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1221929468, false) @Composable {
        rowScope: RowScope ->
        IconButton(onClick = { }) {
            androidx.compose.material3.Icon(
                painter = painterResource(id = R.drawable.ic_folder_zip),
                contentDescription = null
            )
        }
    } as Function3<RowScope, Composer, Int, Unit>
    
    internal val lambda_108: Function2<Composer, Int, Unit> = composableLambdaInstance(1404786714, false) @Composable {
        // There are three months, newest first, and the last one has zero contribution and zero
        // cost. Together they match the summary totals in lambda_98.
        HeatStatsContent(stats = listOf(ua.jalvevex.heatmeters.models.ui.HeatStatMonthlyUi(month = "Март 2026", contribution = 162.32, cost = 6013.19), ua.jalvevex.heatmeters.models.ui.HeatStatMonthlyUi(month = "Февраль 2026", contribution = 162.31, cost = 6013.19), ua.jalvevex.heatmeters.models.ui.HeatStatMonthlyUi(month = "Январь 2026", contribution = 0.0, cost = 0.0)))
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_109: Function2<Composer, Int, Unit> = composableLambdaInstance(-2071268503, false) @Composable {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Помещение", modifier = Modifier.padding(8.dp))
        }
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_110: Function2<Composer, Int, Unit> = composableLambdaInstance(-928920918, false) @Composable {
        // The Inventory section is shown with isSelected false.
        TabsIcon(
            section = HomeSection.Inventory,
            isSelected = false
        )
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_111: Function2<Composer, Int, Unit> = composableLambdaInstance(-1121163886, false) @Composable {
        Box {
            Text(text = "Помещение")
        }
    } as Function2<Composer, Int, Unit>
    
    internal val lambda_112: Function2<Composer, Int, Unit> = composableLambdaInstance(1458204819, false) @Composable {
        LogoutDialog(onDismiss = { }, onConfirm = { })
    } as Function2<Composer, Int, Unit>
}
