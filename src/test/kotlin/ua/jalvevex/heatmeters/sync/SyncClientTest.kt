/*
 * Exercises SyncClient against a local SyncServer: login, sending saved readouts, logging in again
 * after a 401, the connection test, the catalog and meter status. Each test creates a client on
 * the Robolectric application and points it at this instance's server. Readouts go into the
 * client's own dbHelper, so syncAll finds them. The asserts then compare the result objects with
 * what the server recorded in received and log.
 */
package ua.jalvevex.heatmeters.sync

import java.io.File
import java.net.ServerSocket
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syncserver.SyncServer
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord
import ua.jalvevex.heatmeters.protocol.MeterReadings
import ua.jalvevex.heatmeters.protocol.ReadoutResult

@RunWith(RobolectricTestRunner::class)
class SyncClientTest {

    private fun newServer() = SyncServer(File("stubs/syncserver/users.txt"), File("stubs/syncserver/catalog.json")).start()

    /**
     * A var, so the 401 test can swap in a restarted server; tearDown stops whichever server is
     * current.
     */
    private var server = newServer()
    private lateinit var client: SyncClient

    @Before
    fun setUp() {
        client = SyncClient(RuntimeEnvironment.getApplication())
        client.setServerUrl(server.url)
    }

    @After
    fun tearDown() {
        server.stop()
        // The client's database helper is closed at the end of each test.
        client.dbHelper.close()
    }

    /**
     * Saves through the client's own dbHelper so that syncAll sees the readout, and returns the
     * new row id used in the order checks.
     */
    private fun saveReadout(serial: String, vararg daysAgo: Long, evidence: String? = null): Long {
        val archive = daysAgo.map { DailyArchiveRecord(LocalDate.now().minusDays(it).toString(), 100.0 - it, 1.0, 50.0, 45.0, 5.0, 70.0, 50.0, 20.0, 24.0) }
        val result = ReadoutResult(success = true, serialNumber = serial, model = "MULTICAL 66-C",
            readings = MeterReadings(energyTotal = 100.0), archiveRecords = archive, sourceEvidence = evidence)
        return client.dbHelper.saveReadout(result, "вул. Тестова, 1")
    }

    @Test
    fun loginAcceptsTheRightPasswordOnly() = runBlocking {
        assertTrue(client.login("operator", "wrong").isFailure)
        assertEquals(false, client.isLoggedIn())
        val auth = client.login("operator", "field2024").getOrThrow()
        assertEquals("Петренко Іван (Польовий інженер)", auth.user?.full_name)
        assertTrue(client.isLoggedIn())
        assertEquals("Петренко Іван (Польовий інженер)", client.getLoggedInFullName())
    }

    @Test
    fun syncAllSendsSavedReadoutsOnce() = runBlocking {
        client.login("operator", "field2024").getOrThrow()
        val first = saveReadout("5190351", 2, 1)
        val second = saveReadout("15693", evidence = """{"events":[1,2]}""")
        val sent = client.syncAll().getOrThrow()
        assertEquals(2, sent.count)
        // Only the first readout has archive days, 2 and 1 days ago, so two new days are reported.
        assertEquals(2, sent.new_days)
        assertEquals(0, client.getUnsyncedCount())
        // The server receives the rows in the order they were saved.
        assertEquals(listOf(first, second), server.received.map { it.get("id").asLong })

        val again = client.syncAll().getOrThrow()
        assertEquals(0, again.count)
        // The second call finds nothing unsent and makes no request, so only one sync POST appears
        // in the log.
        assertEquals(1, server.log.count { it.startsWith("POST /api/sync") })
    }

    @Test
    fun syncLogsInAgainOnceAfter401() = runBlocking {
        client.login("operator", "field2024").getOrThrow()
        server.stop()
        server = newServer() // a restarted server knows neither the token nor the api key
        client.setServerUrl(server.url)
        saveReadout("5190351", 1)
        assertEquals(1, client.syncAll().getOrThrow().count)
        // The exact sequence shows one rejected send, one fresh login, and then a single retry
        // that succeeds.
        assertEquals(listOf("POST /api/sync 401", "POST /api/auth/login 200", "POST /api/sync 200"), server.log.toList())
    }

    @Test
    fun testServerConnectionReachesTheServerAndNotAClosedPort() = runBlocking {
        assertEquals("Зв'язок є! Сервер: Multical HUD Online", client.testServerConnection(server.url).getOrThrow())
        // Binds a free port and closes it at once, which leaves a port where nothing listens.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(client.testServerConnection("http://127.0.0.1:$closedPort").isFailure)
    }

    @Test
    fun catalogAndMeterStatusComeFromTheServer() = runBlocking {
        val catalog = client.fetchCatalog().getOrThrow()
        // The stub catalog holds four buildings.
        assertEquals(4, catalog.size)
        assertEquals("5190351", catalog[0].serialNumber)
        assertEquals(48.0048069, catalog[0].latitude!!, 1e-9)

        // With no records for this meter yet, the server recommends 360 days.
        assertEquals(360, client.fetchMeterStatus("5190351").getOrThrow().recommendedDays)
        client.login("operator", "field2024").getOrThrow()
        saveReadout("5190351", 5, 4, 3)
        client.syncAll().getOrThrow()
        val status = client.fetchMeterStatus("5190351").getOrThrow()
        assertEquals(LocalDate.now().minusDays(3).toString(), status.lastDate)
        assertEquals(3, status.recordsCount)
        assertEquals(3, status.daysMissing)
        // The last record is 3 days ago, so 3 days are missing and 4 are recommended, one more for
        // the overlap check.
        assertEquals(4, status.recommendedDays)
        assertEquals("5-й Зарічний мкр-н, 86 (Домобудівник-2)", status.address)
    }
}
