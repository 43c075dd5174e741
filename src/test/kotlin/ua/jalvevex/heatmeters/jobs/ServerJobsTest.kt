/*
 * Covers history, sync, server settings, login, meter status, catalog and app update through
 * MainActivity's content, each against one or more local SyncServer instances. startServer
 * launches a server from the stub users file plus an optional catalog, version file and APK. Only
 * the first server becomes the app's server URL, and tearDown stops all of them. Data the screens
 * need, such as saved readouts, a login or a synced archive, is prepared through MeterDbHelper and
 * SyncClient before showMainActivity. BuildingCatalog is process-wide and the server's catalog
 * replaces it at start, so tearDown restores the default items for later tests.
 */
package ua.jalvevex.heatmeters.jobs

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import syncserver.SyncServer
import ua.jalvevex.heatmeters.data.BuildingCatalog
import ua.jalvevex.heatmeters.data.db.MeterDbHelper
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord
import ua.jalvevex.heatmeters.protocol.MeterReadings
import ua.jalvevex.heatmeters.protocol.ReadoutResult
import ua.jalvevex.heatmeters.sync.SyncClient
import ua.jalvevex.heatmeters.ui.idleUntil
import ua.jalvevex.heatmeters.ui.showMainActivity

/** Jobs 10-16 of DESIGN.md (history, sync, server settings, login, meter status, catalog, update) from MainActivity's content. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A temporary folder for each test's catalog, version and APK files; tearDown deletes it.
     */
    private val dir = Files.createTempDirectory("jobs").toFile()
    private val servers = mutableListOf<SyncServer>()

    /** A replacement server on loopback; the first one started becomes the app's server URL setting. */
    private fun startServer(
        catalog: File = File("stubs/syncserver/catalog.json"), version: File? = null, apk: File? = null,
    ) = SyncServer(File("stubs/syncserver/users.txt"), catalog, version, apk).start().also {
        // Only the first server sets the URL, so a second server is reached only when a test types
        // its address, as the settings test does.
        if (servers.isEmpty()) SyncClient(app).setServerUrl(it.url)
        servers += it
    }

    @After
    fun tearDown() {
        servers.forEach { it.stop() }
        dir.deleteRecursively()
        // Without this, a catalog replaced from a server would carry over into the next test in
        // the same process.
        BuildingCatalog.updateCatalog(BuildingCatalog.defaultItems)
    }

    /**
     * Saves one successful readout whose archive has one day record per daysAgo value, dated today
     * minus that many days, with energy 100 minus the day count. For example, 4 and 3 give records
     * with energy 96 and 97.
     */
    private fun saveReadout(serial: String, address: String, vararg daysAgo: Long) = MeterDbHelper(app).saveReadout(
        ReadoutResult(true, serialNumber = serial, model = "MULTICAL 66-C", readings = MeterReadings(energyTotal = 100.0),
            archiveRecords = daysAgo.map { DailyArchiveRecord(LocalDate.now().minusDays(it).toString(), 100.0 - it, 1.0, 50.0, 45.0, 5.0, 70.0, 50.0, 20.0, 24.0) }),
        address
    )

    @Test
    fun historyShowsSavedReadoutsAndTheirBadgesTurnSyncedAfterSendingOneFromItsCardThenTheRest() = runComposeUiTest {
        startServer()
        // Logs in before the activity starts, so sending from the history cards is authorised.
        runBlocking { SyncClient(app).login("operator", "field2024").getOrThrow() }
        saveReadout("5190351", "вул. Тестова, 1", 1)
        saveReadout("15693", "вул. Тестова, 2", 1)
        val activity = showMainActivity()

        onNodeWithText("📋 Історія зчитувань", substring = true).performScrollTo().performClick()
        onNodeWithText("вул. Тестова, 1").assertExists()
        // Both fresh readouts start as not sent.
        onAllNodesWithText("🔴 Не скинуто").assertCountEquals(2)
        // The first card is the readout saved last, so this sends serial 15693; the order check at
        // the end relies on that.
        onAllNodesWithText("⬆ Скинути")[0].performClick()
        // The wait needs both the count drop and syncingItemId cleared, so the badge has been
        // updated before the count below.
        idleUntil { activity.viewModel.uiState.value.unsyncedCount == 1 && activity.viewModel.uiState.value.syncingItemId == null }
        waitForIdle()
        onAllNodesWithText("🟢 Скинуто").assertCountEquals(1)
        onNodeWithText("Закрити").performClick()

        // The main send button shows the remaining unsent count, which is one after the card send.
        onNodeWithText("Відправити (1)").performScrollTo().performClick()
        idleUntil { activity.viewModel.uiState.value.unsyncedCount == 0 && !activity.viewModel.uiState.value.isSyncing }
        waitForIdle()
        onNodeWithText("Усе відправлено").assertExists()
        onNodeWithText("📋 Історія зчитувань", substring = true).performScrollTo().performClick()
        onAllNodesWithText("🟢 Скинуто").assertCountEquals(2)
        // received keeps arrival order: the card send comes first, then the bulk send.
        assertEquals(listOf("15693", "5190351"), servers[0].received.map { it.get("meterSerial").asString })
    }

    @Test
    fun settingsDialogKeepsTestOffForAnEmptyUrlThenSavesTheTestedUrlAndTheAutoSyncSwitch() = runComposeUiTest {
        val first = startServer()
        // Both servers share the stub users, but only first becomes the configured URL, so the
        // test has to switch to second by hand.
        val second = startServer()
        // The operator name is set outside the dialog to check that saving the dialog keeps it.
        SyncClient(app).setOperatorName("Петренко Іван")
        val activity = showMainActivity()

        onNodeWithContentDescription("Сервер").performClick()
        // Emptying the URL field must disable the connection check.
        onNodeWithText(first.url).performTextReplacement("")
        onNodeWithText("ПЕРЕВІРИТИ ЗВ'ЯЗОК З СЕРВЕРОМ").assertIsNotEnabled()
        // The address is typed without a scheme and with a trailing slash, yet the saved URL must
        // equal second.url, so the entered text is normalised before it is stored.
        onNodeWithText("URL сервера").performTextInput("127.0.0.1:${second.port}/")
        onNodeWithText("ПЕРЕВІРИТИ ЗВ'ЯЗОК З СЕРВЕРОМ").performScrollTo().performClick()
        idleUntil { activity.viewModel.uiState.value.logs.any { "Зв'язок є!" in it } }
        waitForIdle()
        onNodeWithText("✓ Зв'язок є! Сервер: Multical HUD Online").assertExists()
        // The only toggle in the dialog is auto-sync; it starts on, so one click turns it off, as
        // asserted below.
        onNode(isToggleable()).performScrollTo().performClick()
        onNodeWithText("Зберегти").performClick()
        waitForIdle()

        val client = SyncClient(app)
        assertEquals(second.url, client.getServerUrl())
        assertFalse(client.isAutoSyncEnabled())
        assertEquals("Петренко Іван", client.getOperatorName())
        // Shows that the check really reached the second server rather than the first.
        assertTrue("GET /api/ping 200" in second.log)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageThenTheRightOneLogsInAndLogoutLogsOut() = runComposeUiTest {
        startServer()
        val activity = showMainActivity()

        onNodeWithText("Увійти").performClick()
        onNodeWithText("Логін").performTextInput("operator")
        onNodeWithText("Пароль").performTextInput("wrong")
        // Two nodes read "Увійти", the main button and the dialog's; requiring a dialog ancestor
        // picks the one that submits.
        onNode(hasText("Увійти") and hasAnyAncestor(isDialog())).performClick()
        idleUntil { activity.viewModel.uiState.value.loginError != null }
        waitForIdle()
        // The server's rejection text reaches the user as a toast with the app's error prefix.
        assertEquals("❌ Помилка: Невірний логін або пароль", ShadowToast.getTextOfLatestToast())
        assertFalse(SyncClient(app).isLoggedIn())

        // The dialog stays open after a failure, so only the password needs replacing.
        onNodeWithText("Пароль").performTextReplacement("field2024")
        onNode(hasText("Увійти") and hasAnyAncestor(isDialog())).performClick()
        idleUntil { activity.viewModel.uiState.value.isLoggedIn }
        waitForIdle()
        onNodeWithText("@operator").assertExists()
        assertTrue(SyncClient(app).isLoggedIn())

        onNodeWithText("Вийти").performClick()
        waitForIdle()
        onNodeWithText("Увійти").assertExists()
        assertFalse(SyncClient(app).isLoggedIn())
    }

    @Test
    fun theSelectedBuildingsMeterShowsTheServersLastDateAndTheRecommendedDepth() = runComposeUiTest {
        startServer()
        val client = SyncClient(app)
        // Archive days from 4 and 3 days ago are synced before start, so the server's last date is
        // three days ago.
        saveReadout("5190351", "вул. Тестова, 1", 4, 3)
        runBlocking {
            client.login("operator", "field2024").getOrThrow()
            client.syncAll().getOrThrow()
        }
        val activity = showMainActivity()
        val state = activity.viewModel.uiState
        idleUntil { state.value.logs.any { "Оновлено каталог з сервера" in it } }

        // The address dialog's building list is job 6's; its selection is what this call stands for.
        activity.viewModel.selectBuilding(BuildingCatalog.findBySerial("5190351"))
        // Waits for the status request started by the selection to finish.
        idleUntil { state.value.serverLastDate != null && !state.value.isCheckingServerStatus }
        waitForIdle()
        onNodeWithText(LocalDate.now().minusDays(3).toString()).assertExists()
        // With the last day three days back, three days are missing, and one more is added for the
        // overlap check, which gives four.
        onNodeWithText("💡 Рекомендовано: 4 діб (3 пропущено + 1 для звірки)").assertExists()
    }

    @Test
    fun theServersCatalogReplacesTheBuildingCatalogAtStart() = runComposeUiTest {
        val catalog = File(dir, "catalog.json").apply {
            // A one-building catalog; the fetch at start must replace the whole list with it
            // rather than merge it.
            writeText("""[{"serialNumber": "90001", "address": "вул. Каталожна, 1", "meterType": "СКС-3", "protocol": "MBUS", "latitude": 48.0, "longitude": 33.4}]""")
        }
        startServer(catalog = catalog)
        showMainActivity()

        idleUntil { BuildingCatalog.findBySerial("90001") != null }
        // Only the server's single address remains, which shows the default items were dropped.
        assertEquals(listOf("вул. Каталожна, 1"), BuildingCatalog.items.map { it.address })
    }

    @Test
    fun aNewerVersionFoundAtStartIsDownloadedAndItsInstallerStarted() = runComposeUiTest {
        // Seeded random bytes give a fixed 200000-byte APK, so the downloaded copy can be compared
        // byte for byte.
        val apkBytes = Random(1).nextBytes(200_000)
        val server = startServer(
            version = File(dir, "version.json").apply { writeText("""{"versionCode": 19, "versionName": "2.9", "releaseNotes": "Виправлення"}""") },
            apk = File(dir, "app.apk").apply { writeBytes(apkBytes) },
        )
        // Makes the package manager report that the app may request package installs, so the
        // update path goes on to start the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = showMainActivity()

        idleUntil { activity.viewModel.uiState.value.availableUpdate != null }
        waitForIdle()
        onNodeWithText("Доступне оновлення: v2.9").performScrollTo().performClick()
        onNodeWithText("Виправлення", substring = true).assertExists()
        onNodeWithText("Оновити зараз").performClick()
        // Waits until the server has logged a completed download and the app has finished its
        // download work.
        idleUntil { "GET /api/app/download 200" in server.log && !activity.viewModel.uiState.value.isDownloadingUpdate }

        assertArrayEquals(apkBytes, File(app.cacheDir, "updates/update.apk").readBytes())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer is started with a view intent that carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun theSettingsUpdateCheckFindsAVersionPublishedAfterStart() = runComposeUiTest {
        val version = File(dir, "version.json")
        // The version file does not exist yet, so the check at start finds no update.
        val server = startServer(version = version, apk = File(dir, "app.apk").apply { writeBytes(ByteArray(100)) })
        val activity = showMainActivity()
        // Waits for that first check to finish before publishing a version, so only the manual
        // check below can see it.
        idleUntil { server.log.any { it.startsWith("GET /api/app/version") } && !activity.viewModel.uiState.value.isCheckingUpdate }
        version.writeText("""{"versionCode": 19, "versionName": "2.9", "releaseNotes": "Виправлення"}""")

        onNodeWithContentDescription("Сервер").performClick()
        onNodeWithText("Перевірити оновлення").performScrollTo().performClick()
        // The manual check must open the update dialog showing the new release notes.
        idleUntil { activity.viewModel.uiState.value.showUpdateDialog }
        waitForIdle()
        onNodeWithText("Виправлення", substring = true).assertExists()
    }
}
