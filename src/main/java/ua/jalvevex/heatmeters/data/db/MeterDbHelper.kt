/*
 * Persists meter readouts in a local SQLite database with two tables: one row per readout in
 * field_readings, and any number of archive rows in daily_archive_records linked back through
 * reading_id. saveReadout writes a readout and its archive rows in one transaction. The evidence
 * JSON is written to its own file under the app's files directory, and the row keeps only a
 * "file:" reference to it. Rows start with is_synced = 0. The sync side lists them by ID or as
 * full UnsyncedPayload objects, then sets the flag with markAsSynced or clears it with
 * markSingleAsUnsynced. The other queries feed a history list capped at 100 rows and archive views
 * per reading or per meter serial.
 */
package ua.jalvevex.heatmeters.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import ua.jalvevex.heatmeters.protocol.DailyArchiveRecord
import ua.jalvevex.heatmeters.protocol.MeterReadings
import ua.jalvevex.heatmeters.protocol.ReadoutResult

/**
 * SQLiteOpenHelper calls onCreate when the database file does not exist yet, and onUpgrade when
 * the stored schema version is below DATABASE_VERSION.
 */
class MeterDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "meter_field_readings.db"
        /**
         * Raising this number is what makes onUpgrade run on existing installs. Each step there is
         * keyed by the old version, so a new column belongs both in onCreate and in a guarded
         * ALTER in onUpgrade.
         */
        const val DATABASE_VERSION = 4
        const val TABLE_READINGS = "field_readings"
        const val TABLE_ARCHIVE = "daily_archive_records"
    }

    // RAW-evidence зберігається окремими файлами на диску, у БД — лише посилання "file:<ім'я>"
    private val evidenceDir = File(context.filesDir, "evidence_payloads")

    /**
     * Writes the JSON as UTF-8 to a new file and returns "file:<name>" for the evidence_json
     * column. Null input returns null, so the column stays NULL. fd.sync() pushes the bytes to
     * storage before the row that references the file is inserted.
     */
    private fun saveEvidence(json: String?): String? {
        if (json == null) return null
        // mkdirs does nothing when the directory already exists, so calling it on every save only
        // matters for the first one.
        evidenceDir.mkdirs()
        // The random UUID gives each saved payload its own file, so a new save does not overwrite
        // an earlier one.
        val name = UUID.randomUUID().toString() + ".json"
        FileOutputStream(File(evidenceDir, name)).use { out ->
            out.write(json.toByteArray(Charsets.UTF_8))
            out.fd.sync()
        }
        return "file:" + name
    }

    /**
     * Reverses saveEvidence. A "file:" value is resolved against the evidence directory and read
     * back as UTF-8 text, and reading a file that is no longer there throws. Any other non-null
     * value is taken to be the JSON itself and returned unchanged.
     */
    private fun loadEvidence(value: String?): String? {
        if (value == null) return null
        return if (value.startsWith("file:")) File(evidenceDir, value.removePrefix("file:")).readText() else value
    }

    /**
     * Creates both tables with every column onUpgrade would add. A fresh install therefore starts
     * at the current schema and onUpgrade never runs for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE $TABLE_READINGS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                timestamp TEXT,
                address TEXT,
                meter_serial TEXT,
                meter_model TEXT,
                energy_total REAL,
                energy_unit TEXT,
                m1_total REAL,
                m2_total REAL,
                dm REAL,
                t1 REAL,
                t2 REAL,
                dt REAL,
                flow_rate REAL,
                power REAL,
                hours_work REAL,
                info_code INTEGER,
                is_synced INTEGER DEFAULT 0,
                raw_log TEXT,
                evidence_json TEXT
            )
        """.trimIndent())

        // Archive rows keep their own copies of meter_serial and address, so per-meter queries
        // such as getLastArchiveDateAndCount need no join with the readings table. record_type
        // falls back to 'DAILY' when an insert leaves it out.
        db.execSQL("""
            CREATE TABLE $TABLE_ARCHIVE (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                reading_id INTEGER,
                meter_serial TEXT,
                address TEXT,
                record_date TEXT,
                record_type TEXT DEFAULT 'DAILY',
                energy_total REAL,
                energy_day REAL,
                m1_total REAL,
                m2_total REAL,
                dm REAL,
                t1 REAL,
                t2 REAL,
                dt REAL,
                hours_work REAL,
                info_code INTEGER,
                FOREIGN KEY(reading_id) REFERENCES $TABLE_READINGS(id) ON DELETE CASCADE
            )
        """.trimIndent())
    }

    /**
     * Each block adds the column of one schema version and is chosen by comparing oldVersion. From
     * version 2, the evidence_json and raw_log blocks run and record_type is skipped; from version
     * 1, all three run in the order written. The record_type and raw_log ALTERs discard any
     * exception, so a column that already exists does not stop the upgrade. The evidence_json
     * ALTER has no such catch.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE $TABLE_READINGS ADD COLUMN evidence_json TEXT")
        }
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE $TABLE_ARCHIVE ADD COLUMN record_type TEXT DEFAULT 'DAILY'")
            } catch (e: Exception) {}
        }
        if (oldVersion < 3) {
            try {
                db.execSQL("ALTER TABLE $TABLE_READINGS ADD COLUMN raw_log TEXT")
            } catch (e: Exception) {}
        }
    }

    /**
     * Stores one readout and returns the new field_readings id. If anything throws before
     * setTransactionSuccessful, endTransaction in the finally block rolls back the reading row and
     * its archive rows together, and the exception reaches the caller.
     */
    fun saveReadout(result: ReadoutResult, targetAddress: String, rawLog: String = ""): Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val r = result.readings
            // The fallback timestamp uses Kyiv local time. For example, a save at 10:00 UTC in
            // summer (UTC+3) is stored with hour 13. A non-blank timestamp from the readings is
            // kept as it is.
            val sdfKyiv = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("uk", "UA")).apply {
                timeZone = TimeZone.getTimeZone("Europe/Kiev")
            }
            val timeNow = if (r.timestamp.isNotBlank()) r.timestamp else sdfKyiv.format(Date())

            val cv = ContentValues().apply {
                put("timestamp", timeNow)
                put("address", targetAddress)
                put("meter_serial", result.serialNumber)
                put("meter_model", result.model)
                put("energy_total", r.energyTotal)
                put("energy_unit", r.energyUnit)
                put("m1_total", r.m1Total)
                put("m2_total", r.m2Total)
                put("dm", r.dm)
                put("t1", r.t1)
                put("t2", r.t2)
                put("dt", r.dt)
                put("flow_rate", r.flowRate)
                put("power", r.power)
                put("hours_work", r.hoursWork)
                put("info_code", r.infoCode)
                put("is_synced", 0)
                put("raw_log", rawLog)
                // saveEvidence runs while the values are built, before the row insert. A failed
                // file write therefore throws before any row exists.
                put("evidence_json", saveEvidence(result.sourceEvidence)) // посилання на файл, не inline
            }

            // insertOrThrow turns a rejected insert into an exception and a rollback. Plain insert
            // would instead return -1, and the archive rows would then be linked to id -1.
            val id = db.insertOrThrow(TABLE_READINGS, null, cv)

            for (arc in result.archiveRecords) {
                val acv = ContentValues().apply {
                    put("reading_id", id)
                    put("meter_serial", result.serialNumber)
                    put("address", targetAddress)
                    put("record_date", arc.date)
                    put("record_type", arc.recordType)
                    put("energy_total", arc.energyTotal)
                    put("energy_day", arc.energyDay)
                    put("m1_total", arc.m1Total)
                    put("m2_total", arc.m2Total)
                    put("dm", arc.dm)
                    put("t1", arc.t1)
                    put("t2", arc.t2)
                    put("dt", arc.dt)
                    put("hours_work", arc.hoursWork)
                    put("info_code", arc.infoCode)
                }
                // Plain insert returns -1 rather than throwing, so a rejected archive row is
                // skipped and the rest of the readout still commits.
                db.insert(TABLE_ARCHIVE, null, acv)
            }
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    // ─── Облік черги: лише ID, без blob'ів ───

    fun getUnsyncedIds(): List<Long> {
        // Reads only the id column of unsynced rows, in ascending id order. Pairing it with
        // getSingleReadingPayload loads one full payload at a time instead of all of them at once.
        val ids = mutableListOf<Long>()
        readableDatabase.rawQuery(
            "SELECT id FROM $TABLE_READINGS WHERE is_synced = 0 ORDER BY id",
            null
        ).use { c -> while (c.moveToNext()) ids.add(c.getLong(0)) }
        return ids
    }

    /**
     * COUNT(*) always returns exactly one row, so moveToFirst succeeds and the result is 0 when
     * nothing is pending.
     */
    fun getUnsyncedCount(): Int {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_READINGS WHERE is_synced = 0",
            null
        ).use { c ->
            c.moveToFirst()
            return c.getInt(0)
        }
    }

    /**
     * Builds full payloads for every unsynced reading. For each row it runs a nested archive query
     * on the same connection and resolves the evidence reference, so every evidence file is read
     * into memory. The query has no ORDER BY, so rows come in whatever order SQLite returns. Text
     * columns are passed through as read, without the "" defaults that getSingleReadingPayload
     * applies.
     */
    fun getUnsyncedReadings(): List<UnsyncedPayload> {
        val list = mutableListOf<UnsyncedPayload>()
        val db = readableDatabase
        db.rawQuery("SELECT * FROM $TABLE_READINGS WHERE is_synced = 0", null).use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndexOrThrow("id"))
                val time = c.getString(c.getColumnIndexOrThrow("timestamp"))
                val addr = c.getString(c.getColumnIndexOrThrow("address"))
                val serial = c.getString(c.getColumnIndexOrThrow("meter_serial"))
                val model = c.getString(c.getColumnIndexOrThrow("meter_model"))

                val eTot = c.getDouble(c.getColumnIndexOrThrow("energy_total"))
                val eUnit = c.getString(c.getColumnIndexOrThrow("energy_unit"))
                val m1 = c.getDouble(c.getColumnIndexOrThrow("m1_total"))
                val m2 = c.getDouble(c.getColumnIndexOrThrow("m2_total"))
                val dm = c.getDouble(c.getColumnIndexOrThrow("dm"))
                val t1 = c.getDouble(c.getColumnIndexOrThrow("t1"))
                val t2 = c.getDouble(c.getColumnIndexOrThrow("t2"))
                val dt = c.getDouble(c.getColumnIndexOrThrow("dt"))
                val flow = c.getDouble(c.getColumnIndexOrThrow("flow_rate"))
                val power = c.getDouble(c.getColumnIndexOrThrow("power"))
                val hours = c.getDouble(c.getColumnIndexOrThrow("hours_work"))
                val info = c.getInt(c.getColumnIndexOrThrow("info_code"))

                // MeterReadings takes its values by position, so this argument order must match
                // its constructor; the stored timestamp goes last.
                val readings = MeterReadings(eTot, eUnit, m1, m2, dm, t1, t2, dt, flow, power, hours, info, time)
                val archiveList = mutableListOf<DailyArchiveRecord>()

                db.rawQuery("SELECT * FROM $TABLE_ARCHIVE WHERE reading_id = ?", arrayOf(id.toString())).use { ac ->
                    val recTypeCol = ac.getColumnIndex("record_type")
                    while (ac.moveToNext()) {
                        val rType = if (recTypeCol != -1) ac.getString(recTypeCol) ?: "DAILY" else "DAILY"
                        archiveList.add(DailyArchiveRecord(
                            date = ac.getString(ac.getColumnIndexOrThrow("record_date")),
                            energyTotal = ac.getDouble(ac.getColumnIndexOrThrow("energy_total")),
                            energyDay = ac.getDouble(ac.getColumnIndexOrThrow("energy_day")),
                            m1Total = ac.getDouble(ac.getColumnIndexOrThrow("m1_total")),
                            m2Total = ac.getDouble(ac.getColumnIndexOrThrow("m2_total")),
                            dm = ac.getDouble(ac.getColumnIndexOrThrow("dm")),
                            t1 = ac.getDouble(ac.getColumnIndexOrThrow("t1")),
                            t2 = ac.getDouble(ac.getColumnIndexOrThrow("t2")),
                            dt = ac.getDouble(ac.getColumnIndexOrThrow("dt")),
                            hoursWork = ac.getDouble(ac.getColumnIndexOrThrow("hours_work")),
                            infoCode = ac.getInt(ac.getColumnIndexOrThrow("info_code")),
                            recordType = rType
                        ))
                    }
                }

                // raw_log is looked up the same tolerant way. An absent column gives null; a
                // present one gives whatever saveReadout stored, an empty string by default.
                val rawLogCol = c.getColumnIndex("raw_log")
                val rawLog = if (rawLogCol != -1) c.getString(rawLogCol) else null

                // loadEvidence throws if the referenced file is missing, and that abandons the
                // whole list, not just this entry.
                val evidenceJson = loadEvidence(c.getString(c.getColumnIndexOrThrow("evidence_json")))

                list.add(UnsyncedPayload(id, time, addr, serial, model, readings, archiveList, rawLog, evidenceJson))
            }
        }
        return list
    }

    /**
     * Loads one reading by id, or returns null when no row has that id. Unlike getUnsyncedReadings
     * it ignores is_synced. It replaces NULL text columns with "" and a NULL energy unit with
     * "Гкал".
     */
    fun getSingleReadingPayload(targetId: Long): UnsyncedPayload? {
        val db = readableDatabase
        db.rawQuery("SELECT * FROM $TABLE_READINGS WHERE id = ?", arrayOf(targetId.toString())).use { c ->
            if (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndexOrThrow("id"))
                val time = c.getString(c.getColumnIndexOrThrow("timestamp")) ?: ""
                val addr = c.getString(c.getColumnIndexOrThrow("address")) ?: ""
                val serial = c.getString(c.getColumnIndexOrThrow("meter_serial")) ?: ""
                val model = c.getString(c.getColumnIndexOrThrow("meter_model")) ?: ""

                val eTot = c.getDouble(c.getColumnIndexOrThrow("energy_total"))
                val eUnit = c.getString(c.getColumnIndexOrThrow("energy_unit")) ?: "Гкал"
                val m1 = c.getDouble(c.getColumnIndexOrThrow("m1_total"))
                val m2 = c.getDouble(c.getColumnIndexOrThrow("m2_total"))
                val dm = c.getDouble(c.getColumnIndexOrThrow("dm"))
                val t1 = c.getDouble(c.getColumnIndexOrThrow("t1"))
                val t2 = c.getDouble(c.getColumnIndexOrThrow("t2"))
                val dt = c.getDouble(c.getColumnIndexOrThrow("dt"))
                val flow = c.getDouble(c.getColumnIndexOrThrow("flow_rate"))
                val power = c.getDouble(c.getColumnIndexOrThrow("power"))
                val hours = c.getDouble(c.getColumnIndexOrThrow("hours_work"))
                val info = c.getInt(c.getColumnIndexOrThrow("info_code"))

                val rawLogCol = c.getColumnIndex("raw_log")
                val rawLog = if (rawLogCol != -1) c.getString(rawLogCol) else null

                val readings = MeterReadings(eTot, eUnit, m1, m2, dm, t1, t2, dt, flow, power, hours, info, time)
                val archiveList = mutableListOf<DailyArchiveRecord>()

                // This archive query has no ORDER BY, unlike getArchiveForReading, which sorts by
                // id.
                db.rawQuery("SELECT * FROM $TABLE_ARCHIVE WHERE reading_id = ?", arrayOf(id.toString())).use { ac ->
                    val recTypeCol = ac.getColumnIndex("record_type")
                    while (ac.moveToNext()) {
                        val rType = if (recTypeCol != -1) ac.getString(recTypeCol) ?: "DAILY" else "DAILY"
                        archiveList.add(DailyArchiveRecord(
                            date = ac.getString(ac.getColumnIndexOrThrow("record_date")),
                            energyTotal = ac.getDouble(ac.getColumnIndexOrThrow("energy_total")),
                            energyDay = ac.getDouble(ac.getColumnIndexOrThrow("energy_day")),
                            m1Total = ac.getDouble(ac.getColumnIndexOrThrow("m1_total")),
                            m2Total = ac.getDouble(ac.getColumnIndexOrThrow("m2_total")),
                            dm = ac.getDouble(ac.getColumnIndexOrThrow("dm")),
                            t1 = ac.getDouble(ac.getColumnIndexOrThrow("t1")),
                            t2 = ac.getDouble(ac.getColumnIndexOrThrow("t2")),
                            dt = ac.getDouble(ac.getColumnIndexOrThrow("dt")),
                            hoursWork = ac.getDouble(ac.getColumnIndexOrThrow("hours_work")),
                            infoCode = ac.getInt(ac.getColumnIndexOrThrow("info_code")),
                            recordType = rType
                        ))
                    }
                }
                val evidenceJson = loadEvidence(c.getString(c.getColumnIndexOrThrow("evidence_json")))
                return UnsyncedPayload(id, time, addr, serial, model, readings, archiveList, rawLog, evidenceJson)
            }
        }
        return null
    }

    /**
     * Marks the given readings as synced in one UPDATE with one "?" per id. For example, ids [5,
     * 7, 9] give "id IN (?,?,?)" with arguments "5", "7", "9". Ids that match no row change
     * nothing. An empty list returns before the writable database is opened.
     */
    fun markAsSynced(ids: List<Long>) {
        if (ids.isEmpty()) return
        val db = writableDatabase
        val idsStr = ids.joinToString(",") { "?" }
        val args = ids.map { it.toString() }.toTypedArray()
        db.execSQL("UPDATE $TABLE_READINGS SET is_synced = 1 WHERE id IN ($idsStr)", args)
    }

    fun markSingleAsSynced(id: Long) {
        markAsSynced(listOf(id))
    }

    /**
     * Puts one reading back in the unsynced queue; an id with no row changes nothing.
     */
    fun markSingleAsUnsynced(id: Long) {
        val db = writableDatabase
        db.execSQL("UPDATE $TABLE_READINGS SET is_synced = 0 WHERE id = ?", arrayOf(id.toString()))
    }

    // ─── Історія показів (останні 100; кількість архівних записів — вкладеним COUNT) ───

    fun getHistory(): List<HistoryItem> {
        // Returns the 100 most recently inserted readings, newest first by id, whatever their sync
        // state. The correlated subquery counts each reading's archive rows, so the list has
        // archive counts without loading the records themselves.
        val list = mutableListOf<HistoryItem>()
        val db = readableDatabase
        val query = """
            SELECT r.id, r.timestamp, r.address, r.meter_serial, r.meter_model,
                   r.energy_total, r.energy_unit, r.t1, r.t2, r.dt, r.m1_total, r.is_synced,
                   r.raw_log,
                   (SELECT COUNT(*) FROM $TABLE_ARCHIVE WHERE reading_id = r.id) AS arc_count
            FROM $TABLE_READINGS r
            ORDER BY r.id DESC
            LIMIT 100
        """.trimIndent()

        db.rawQuery(query, null).use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndexOrThrow("id"))
                val time = c.getString(c.getColumnIndexOrThrow("timestamp")) ?: ""
                val addr = c.getString(c.getColumnIndexOrThrow("address")) ?: ""
                val serial = c.getString(c.getColumnIndexOrThrow("meter_serial")) ?: ""
                val model = c.getString(c.getColumnIndexOrThrow("meter_model")) ?: ""
                val eTot = c.getDouble(c.getColumnIndexOrThrow("energy_total"))
                val eUnit = c.getString(c.getColumnIndexOrThrow("energy_unit")) ?: "Гкал"
                val t1 = c.getDouble(c.getColumnIndexOrThrow("t1"))
                val t2 = c.getDouble(c.getColumnIndexOrThrow("t2"))
                val dt = c.getDouble(c.getColumnIndexOrThrow("dt"))
                val m1 = c.getDouble(c.getColumnIndexOrThrow("m1_total"))
                // Only the stored value 1 counts as synced; 0 or any other value reads as false.
                val synced = c.getInt(c.getColumnIndexOrThrow("is_synced")) == 1
                val arcCount = c.getInt(c.getColumnIndexOrThrow("arc_count"))

                val rawLogCol = c.getColumnIndex("raw_log")
                val rawLog = if (rawLogCol != -1) c.getString(rawLogCol) else null

                list.add(HistoryItem(id, time, addr, serial, model, eTot, eUnit, t1, t2, dt, m1, arcCount, synced, rawLog))
            }
        }
        return list
    }

    // ─── Архівні показники по readingId або останньому зчитуванню ───

    fun getArchiveForReading(readingId: Long): List<DailyArchiveRecord> {
        // Returns the archive rows saved with one readout in ascending id order, which is the
        // order saveReadout inserted them. An unknown readingId gives an empty list.
        val list = mutableListOf<DailyArchiveRecord>()
        val db = readableDatabase
        db.rawQuery(
            "SELECT * FROM $TABLE_ARCHIVE WHERE reading_id = ? ORDER BY id ASC",
            arrayOf(readingId.toString())
        ).use { ac ->
            val recTypeCol = ac.getColumnIndex("record_type")
            while (ac.moveToNext()) {
                val rType = if (recTypeCol != -1) ac.getString(recTypeCol) ?: "DAILY" else "DAILY"
                list.add(DailyArchiveRecord(
                    date = ac.getString(ac.getColumnIndexOrThrow("record_date")),
                    energyTotal = ac.getDouble(ac.getColumnIndexOrThrow("energy_total")),
                    energyDay = ac.getDouble(ac.getColumnIndexOrThrow("energy_day")),
                    m1Total = ac.getDouble(ac.getColumnIndexOrThrow("m1_total")),
                    m2Total = ac.getDouble(ac.getColumnIndexOrThrow("m2_total")),
                    dm = ac.getDouble(ac.getColumnIndexOrThrow("dm")),
                    t1 = ac.getDouble(ac.getColumnIndexOrThrow("t1")),
                    t2 = ac.getDouble(ac.getColumnIndexOrThrow("t2")),
                    dt = ac.getDouble(ac.getColumnIndexOrThrow("dt")),
                    hoursWork = ac.getDouble(ac.getColumnIndexOrThrow("hours_work")),
                    infoCode = ac.getInt(ac.getColumnIndexOrThrow("info_code")),
                    recordType = rType
                ))
            }
        }
        return list
    }

    fun getLatestArchive(): List<DailyArchiveRecord> {
        // Takes the highest id as the latest readout, so "latest" means last inserted, not the
        // newest timestamp text. No readings give an empty list. If that readout has no archive
        // rows, the list is also empty, even when older readouts have some.
        val latestReadingId = readableDatabase.rawQuery(
            "SELECT id FROM $TABLE_READINGS ORDER BY id DESC LIMIT 1", null
        ).use { c -> if (c.moveToNext()) c.getLong(0) else null }
        return if (latestReadingId != null) getArchiveForReading(latestReadingId) else emptyList()
    }

    // Дата останнього архівного запису та кількість архівних записів для обраного лічильника
    fun getLastArchiveDateAndCount(meterSerial: String): Pair<String?, Int> {
        // Takes MAX(record_date) and the row count over all archive rows for the trimmed serial,
        // across every readout. MAX compares record_date as text, so it finds the latest date only
        // when dates sort as text, as in yyyy-MM-dd. With no matching rows the aggregate still
        // returns one row, giving (null, 0). Any exception also gives (null, 0).
        val db = readableDatabase
        try {
            db.rawQuery(
                "SELECT MAX(record_date), COUNT(*) FROM $TABLE_ARCHIVE WHERE meter_serial = ?",
                arrayOf(meterSerial.trim())
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val maxDate = cursor.getString(0)
                    val count = cursor.getInt(1)
                    return Pair(maxDate, count)
                }
            }
        } catch (e: Exception) {}
        return Pair(null, 0)
    }
}
