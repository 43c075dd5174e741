/*
 * Records a session's raw exchange as one JSON object per line in a file under the app's files
 * directory, then assembles those lines into a single JSON document. begin must be called first:
 * until it sets the file, event and the bytes, command and driverMode helpers drop records
 * silently. The first write failure is kept, and each later event rethrows it. finish reports that
 * failure as captureComplete false, then clears the file so further events are ignored.
 */
package ua.jalvevex.heatmeters.usb

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID

/** Записує первинний протокол обміну сеансу у файл JSONL і збирає його в один JSON наприкінці. */
class WireEvidence(private val context: Context) {
    private val gson = Gson()
    private var sessionId = ""
    private var startedAt = ""
    private var startNanos = 0L
    /**
     * Numbers events from 0 within one session; begin resets it.
     */
    private var sequence = 0L
    private var file: File? = null
    /**
     * Holds the first write error message; while it is set, each event call throws.
     */
    private var failure: String? = null

    @Synchronized
    fun begin(metadata: Map<String, Any?>) {
        sessionId = UUID.randomUUID().toString()
        startedAt = Instant.now().toString()
        // The monotonic start point that elapsedUs is measured from, which keeps it unaffected by
        // wall-clock changes.
        startNanos = System.nanoTime()
        sequence = 0L
        failure = null
        val directory = File(context.filesDir, "readout_evidence").apply { mkdirs() }
        // Naming the file after a random session UUID keeps each session in its own file.
        file = File(directory, "$sessionId.jsonl").apply { createNewFile() }
        event("START", metadata)
    }

    @Synchronized
    fun event(kind: String, fields: Map<String, Any?> = emptyMap()) {
        val target = file ?: return
        // Stops the capture after a failed write instead of letting it continue with a gap.
        failure?.let { throw IOException(it) }
        try {
            // The size check runs before appending, so the file can pass 24 MiB (25,165,824 bytes)
            // by at most one line.
            if (target.length() > 24L * 1024L * 1024L) {
                throw IOException("Ліміт протоколу: зупиніть і збережіть цей сеанс")
            }
            target.appendText(gson.toJson(mapOf(
                "seq" to sequence++,
                "elapsedUs" to ((System.nanoTime() - startNanos) / 1_000),
                "at" to Instant.now().toString(),
                "kind" to kind,
                "fields" to fields,
            )) + "\n")
        } catch (e: Exception) {
            // Stores the error so later events and finish can report the capture as incomplete.
            failure = "Не вдалося повністю зберегти первинний протокол: ${e.message}"
            throw e
        }
    }

    /**
     * Logs data as hex plus its length, for example bytes 0x01 and 0xFF become "01FF" with length
     * 2.
     */
    fun bytes(kind: String, data: ByteArray) = event(kind, mapOf(
        "hex" to data.joinToString("") { "%02X".format(it.toInt() and 0xFF) },
        "length" to data.size,
    ))

    fun command(driver: String, description: String, data: ByteArray) = event("COMMAND", mapOf(
        "driver" to driver,
        "description" to description,
        "hex" to data.joinToString("") { "%02X".format(it.toInt() and 0xFF) },
        "length" to data.size,
    ))

    fun driverMode(
        driver: String,
        baudRate: Int,
        dataBits: Int,
        stopBits: Int,
        parity: String,
        dtr: Boolean,
        rts: Boolean,
        address: String = "",
        archiveType: String = "",
        archiveDepth: Int = 0,
    ) = event("DRIVER_MODE", mapOf(
        "driver" to driver,
        "baudRate" to baudRate,
        "dataBits" to dataBits,
        "stopBits" to stopBits,
        "parity" to parity,
        "dtr" to dtr,
        "rts" to rts,
        "address" to address,
        "archiveType" to archiveType,
        "archiveDepth" to archiveDepth,
    ))

    @Synchronized
    fun finish(metadata: Map<String, Any?>): String {
        // Errors while writing END are swallowed so that finish still returns whatever was
        // captured.
        try {
            event("END", metadata)
        } catch (e: Exception) {
        }
        // Each non-blank line is parsed back into a JSON tree, so events are embedded as objects,
        // not quoted strings. Without a file the list is empty.
        val events = file?.useLines { lines ->
            lines.filter { it.isNotBlank() }.map { JsonParser.parseString(it) }.toList()
        } ?: emptyList()
        // Clearing file after building the result ends the session; later events return without
        // writing.
        return gson.toJson(mapOf(
            "schemaVersion" to 1,
            "sessionId" to sessionId,
            "startedAt" to startedAt,
            "finishedAt" to Instant.now().toString(),
            "captureComplete" to (failure == null),
            "captureError" to failure,
            "events" to events,
        )).also { file = null }
    }
}
