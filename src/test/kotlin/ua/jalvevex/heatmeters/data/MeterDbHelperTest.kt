/*
 * Saves two readouts through MeterDbHelper, one full and one bare, and reads them back through
 * history, the per-reading archive and the unsynced payloads. It then marks one of them as synced.
 * The unsent count and history must show that change while the other readout stays unsent.
 */
package ua.jalvevex.heatmeters.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ua.jalvevex.heatmeters.data.db.MeterDbHelper
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord
import ua.jalvevex.heatmeters.protocol.MeterReadings
import ua.jalvevex.heatmeters.protocol.ReadoutResult

@RunWith(RobolectricTestRunner::class)
class MeterDbHelperTest {

    /**
     * Builds a daily record where only the date and the energy vary; the other eight values are
     * fixed, so records differ only where the test checks them.
     */
    private fun record(date: String, energy: Double) =
        DailyArchiveRecord(date, energy, 1.5, 100.0, 90.0, 10.0, 70.0, 50.0, 20.0, 24.0)

    @Test
    fun savedReadoutComesBackWithArchiveAndEvidenceUntilSynced() {
        val db = MeterDbHelper(RuntimeEnvironment.getApplication())
        val result = ReadoutResult(
            success = true, serialNumber = "5190351", model = "MULTICAL 602",
            readings = MeterReadings(energyTotal = 123.456, m1Total = 100.0, t1 = 70.0, t2 = 50.0, dt = 20.0),
            archiveRecords = listOf(record("2026-12-12", 123.0), record("2026-12-11", 121.5)),
            sourceEvidence = """{"events":[1,2]}"""
        )
        // The returned id is the only handle used below to pick this row out of each query.
        val id = db.saveReadout(result, "вул. Шевченка 1", "raw log")
        // Leaves out the model, readings, archive, evidence and raw log, so the null checks below
        // have a case with none.
        val plain = db.saveReadout(ReadoutResult(success = true, serialNumber = "42"), "addr")

        val history = db.getHistory()
        assertEquals(2, history.size)
        val item = history.first { it.id == id }
        assertEquals("5190351", item.meterSerial)
        assertEquals(123.456, item.energyTotal, 1e-9)
        assertEquals(2, item.archiveCount)

        val archive = db.getArchiveForReading(id)
        // Sorted before comparing, so the test does not depend on the order the archive rows come
        // back in.
        assertEquals(listOf("2026-12-12", "2026-12-11"), archive.map { it.date }.sortedDescending())

        val unsynced = db.getUnsyncedReadings()
        assertEquals(2, unsynced.size)
        val payload = unsynced.first { it.id == id }
        assertEquals("""{"events":[1,2]}""", payload.sourceEvidence)
        assertEquals(2, payload.archive.size)
        assertEquals("raw log", payload.rawLog)
        // The readout saved without evidence comes back with null here, not an empty string.
        assertNull(unsynced.first { it.id == plain }.sourceEvidence)

        db.markAsSynced(listOf(id))
        // Marking only the full readout leaves the bare one, so the count drops from 2 to 1.
        assertEquals(1, db.getUnsyncedCount())
        // A synced readout stays in history, with its flag set.
        assertTrue(db.getHistory().first { it.id == id }.isSynced)
    }
}
