/*
 * Checks AppUpdater against a local SyncServer that serves a version file naming versionCode 19
 * and a 300,000-byte APK. JUnit builds a new instance for each test, so each test gets its own
 * temp folder and started server from the field initialisers, and tearDown stops that server and
 * deletes the folder. Each test first stores the server URL through SyncClient and passes on the
 * value read back, so the URL goes through the app's own setting.
 */
package ua.jalvevex.heatmeters.updater

import android.content.Intent
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import syncserver.SyncServer
import ua.jalvevex.heatmeters.sync.SyncClient

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("update").toFile()
    /**
     * Seed 1 gives the same bytes on every run, so the downloaded file can be compared byte for
     * byte.
     */
    private val apkBytes = Random(1).nextBytes(300_000)
    private val server = SyncServer(
        File("stubs/syncserver/users.txt"), File("stubs/syncserver/catalog.json"),
        File(dir, "version.json").apply { writeText("""{"versionCode": 19, "versionName": "2.9", "releaseNotes": "test"}""") },
        File(dir, "app.apk").apply { writeBytes(apkBytes) }
    ).start()

    /** The app's server URL setting, pointed at url first. */
    private fun serverUrlSetting(url: String) = SyncClient(app).run {
        setServerUrl(url)
        getServerUrl()
    }

    @After
    fun tearDown() {
        server.stop()
        dir.deleteRecursively()
    }

    @Test
    fun newerVersionIsDownloadedAndInstallerStarted() = runBlocking {
        val serverUrl = serverUrlSetting(server.url)
        // 18 is below the served 19, so an update is reported; the !! fails the test if null comes
        // back.
        val info = AppUpdater.checkForUpdate(18, serverUrl)!!
        assertEquals("2.9", info.versionName)

        // Without this install permission the download-and-install path would not reach the
        // installer intent asserted below.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val progress = mutableListOf<Float>()
        val errors = mutableListOf<String>()
        AppUpdater.downloadAndInstall(app, info, serverUrl, onProgress = { progress += it }, onError = { errors += it })

        assertEquals(emptyList<String>(), errors)
        // At least two progress reports are needed, and no report may be smaller than the one
        // before it.
        assertTrue(progress.size > 1 && progress.zipWithNext().all { (a, b) -> a <= b })
        assertEquals(1f, progress.last())
        // The APK lands under cacheDir/updates, the one root the FileProvider stub maps to a
        // content URI with the updates/ prefix.
        assertArrayEquals(apkBytes, File(app.cacheDir, "updates/update.apk").readBytes())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://ua.jalvevex.heatmeters.fileprovider/updates/update.apk", intent.data.toString())
    }

    @Test
    fun sameVersionGivesNull() = runBlocking {
        // An equal version code is not newer, so no update is reported.
        assertNull(AppUpdater.checkForUpdate(19, serverUrlSetting(server.url)))
    }

    @Test
    fun serverDownGivesNull() = runBlocking {
        // Binding port 0 takes a free port, and use closes the socket at once, so nothing listens
        // there and the connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(AppUpdater.checkForUpdate(18, serverUrlSetting("http://127.0.0.1:$closedPort")))
    }
}
