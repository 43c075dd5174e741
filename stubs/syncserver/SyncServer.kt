// Stand-in: the operators' sync server, which is not available here. A small replacement on the
// JDK HttpServer that does the work SyncClient needs: logins from a users file, tokens, /api/sync
// storing what comes, meter status, the building catalog, /map, and the app version and APK it is
// given. It listens on loopback only.
package syncserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.TreeMap
import java.util.UUID
import kotlin.math.abs

/**
 * users: one user a line, "username:password:role:full name" ('#' starts a comment).
 * catalog: a JSON array of buildings keyed like BuildingInfo (serialNumber, address, meterType,
 * protocol, supplier, latitude, longitude, ...). version (optional): a JSON object keyed like
 * UpdateInfo (versionCode, versionName, releaseDate, releaseNotes); apk (optional): the file served
 * at /api/app/download. What /api/sync receives is kept in memory.
 */
class SyncServer(users: File, catalog: File, private val version: File? = null, private val apk: File? = null) {

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private class User(val id: Int, val username: String, val password: String, val role: String, val fullName: String)

    private val gson = Gson()
    private val users = users.readLines(Charsets.UTF_8).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        .mapIndexed { i, line -> line.split(":", limit = 4).let { User(i + 1, it[0], it[1], it[2], it[3]) } }
    private val catalog = JsonParser.parseString(catalog.readText(Charsets.UTF_8)).asJsonArray
    private val tokens = mutableMapOf<String, String>()
    private val apiKeys = mutableMapOf<String, String>()
    /** serial -> "<date> <recordType>" -> the archive record as last merged. */
    private val archive = mutableMapOf<String, TreeMap<String, JsonObject>>()
    /** serial -> the last readout sent for it. */
    private val readouts = mutableMapOf<String, JsonObject>()
    private var server: HttpServer? = null

    /** Every readout /api/sync accepted, in order, as sent. */
    val received: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    /** One "METHOD /path code" line a request. */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    var echo = false

    val port: Int get() = server?.address?.port ?: 0
    val url: String get() = "http://127.0.0.1:$port"

    /** Port 0 takes a free one; url then names it. */
    fun start(port: Int = 0): SyncServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { ex -> handle(ex) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val reply = try {
            synchronized(this) { route(ex.requestMethod, path, ex) }
        } catch (e: Exception) {
            error(400, "Некоректний запит: ${e.message}")
        }
        val line = "${ex.requestMethod} $path ${reply.code}"
        log.add(line)
        if (echo) println(line)
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(method: String, path: String, ex: HttpExchange): Reply {
        val segments = path.split("/").filter { it.isNotEmpty() }
        return when {
            method == "GET" && path == "/api/ping" -> json(mapOf("status" to "ok", "server" to "HeatMeterSyncServer"))
            method == "POST" && path == "/api/auth/login" -> login(JsonParser.parseString(body(ex)).asJsonObject, ex)
            method == "POST" && path == "/api/sync" ->
                if (authorized(ex)) sync(JsonParser.parseString(body(ex)).asJsonArray) else error(401, "Потрібна авторизація")
            method == "GET" && path == "/api/catalog" -> json(catalogWithHeldData())
            method == "GET" && segments.size == 4 && segments[0] == "api" && segments[1] == "meters" && segments[3] == "status" ->
                json(status(segments[2]))
            method == "GET" && path == "/api/app/version" -> if (version == null) error(404, "Версію не задано") else json(
                JsonParser.parseString(version.readText(Charsets.UTF_8)).asJsonObject.apply {
                    if (get("apkUrl") == null) addProperty("apkUrl", "/api/app/download")
                    if (get("apkSize") == null && apk != null) addProperty("apkSize", apk.length())
                })
            method == "GET" && path == "/api/app/download" ->
                if (apk == null) error(404, "APK не задано") else Reply(200, apk.readBytes(), "application/vnd.android.package-archive")
            method == "GET" && path == "/map" -> Reply(200, mapPage().toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
            else -> error(404, "Not Found")
        }
    }

    private fun body(ex: HttpExchange) = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

    private fun json(value: Any) = Reply(200, gson.toJson(value).toByteArray(Charsets.UTF_8))

    private fun error(code: Int, detail: String) = Reply(code, gson.toJson(mapOf("detail" to detail)).toByteArray(Charsets.UTF_8))

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun JsonObject.num(key: String): Double =
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble ?: 0.0

    private fun login(credentials: JsonObject, ex: HttpExchange): Reply {
        val user = users.firstOrNull { it.username == credentials.str("username") && it.password == credentials.str("password") }
            ?: return error(401, "Невірний логін або пароль")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.username
        val apiKey = apiKeys.entries.firstOrNull { it.value == user.username }?.key
            ?: UUID.randomUUID().toString().also { apiKeys[it] = user.username }
        val device = listOfNotNull(ex.requestHeaders.getFirst("X-Device-Model"), ex.requestHeaders.getFirst("X-Device-OS")).joinToString(" / ")
        return json(mapOf(
            "success" to true, "token" to token, "api_key" to apiKey,
            "user" to mapOf("id" to user.id, "username" to user.username, "full_name" to user.fullName, "role" to user.role,
                "device_info" to device, "last_login_at" to LocalDateTime.now().withNano(0).toString())
        ))
    }

    private fun authorized(ex: HttpExchange): Boolean {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return (bearer != null && bearer in tokens) || ex.requestHeaders.getFirst("X-API-Key") in apiKeys
    }

    /**
     * Each archive record is compared with what is held for its meter, date and record type: unknown
     * is new; the same energy is an overlap, or enriched when it brings values the held one lacks;
     * another energy is a mismatch, and then nothing of the batch is stored. Days are counted once
     * a meter, in the highest of new > enriched > overlap.
     */
    private fun sync(items: JsonArray): Reply {
        val dayState = mutableMapOf<String, Int>()
        val updates = mutableListOf<Triple<String, String, JsonObject>>()
        var mismatchDays = 0
        for (element in items) {
            val item = element.asJsonObject
            if (item.get("id") == null) return error(422, "Запис без id")
            val serial = item.str("meterSerial") ?: return error(422, "Запис без meterSerial")
            for (recordElement in item.getAsJsonArray("archive") ?: JsonArray()) {
                val record = recordElement.asJsonObject
                val key = "${record.str("date")} ${record.str("recordType") ?: "DAILY"}"
                val held = archive[serial]?.get(key)
                val state = when {
                    held == null -> 2
                    abs(held.num("energyTotal") - record.num("energyTotal")) > 1e-6 -> { mismatchDays++; 0 }
                    record.keySet().any { record.num(it) != 0.0 && held.num(it) == 0.0 } -> 1
                    else -> 0
                }
                val day = "$serial ${key.take(10)}"
                dayState[day] = maxOf(dayState[day] ?: 0, state)
                if (state == 2) updates += Triple(serial, key, record)
                if (state == 1) updates += Triple(serial, key, held!!.deepCopy().also { merged ->
                    record.keySet().filter { record.num(it) != 0.0 && held.num(it) == 0.0 }.forEach { merged.add(it, record.get(it)) }
                })
            }
        }
        val newDays = dayState.values.count { it == 2 }
        val enrichedDays = dayState.values.count { it == 1 }
        val overlapDays = dayState.values.count { it == 0 }
        if (mismatchDays > 0) {
            return json(mapOf("success" to false, "count" to 0, "overlap_status" to "PARTIAL_MISMATCH",
                "overlap_days" to overlapDays, "new_days" to 0, "enriched_days" to 0,
                "message" to "Архів розходиться з даними сервера ($mismatchDays зап.): нічого не збережено"))
        }
        updates.forEach { (serial, key, record) -> archive.getOrPut(serial) { TreeMap() }[key] = record }
        items.forEach { element ->
            val item = element.asJsonObject
            readouts[item.str("meterSerial")!!] = item
            received.add(item)
        }
        return json(mapOf("success" to true, "count" to items.size(),
            "overlap_status" to if (overlapDays + enrichedDays > 0) "MATCH" else "NONE",
            "overlap_days" to overlapDays, "new_days" to newDays, "enriched_days" to enrichedDays,
            "message" to "Прийнято записів: ${items.size()} (нових діб $newDays, перевірено $overlapDays, збагачено $enrichedDays)"))
    }

    private fun building(serial: String) = catalog.map { it.asJsonObject }.firstOrNull { it.str("serialNumber") == serial }

    private fun lastDate(serial: String) = archive[serial]?.keys?.maxOfOrNull { it.take(10) }

    private fun catalogWithHeldData(): JsonArray = JsonArray().also { out ->
        catalog.forEach { element ->
            val b = element.asJsonObject.deepCopy()
            val serial = b.str("serialNumber") ?: ""
            lastDate(serial)?.let { b.addProperty("lastRecordDate", it) }
            archive[serial]?.let { b.addProperty("recordsCount", it.size) }
            out.add(b)
        }
    }

    /** No archive held: lastDate null and 360 days recommended; otherwise the days since it plus one. */
    private fun status(serialRaw: String): Map<String, Any?> {
        val serial = URLDecoder.decode(serialRaw, "UTF-8")
        val b = building(serial)
        val readout = readouts[serial]
        val lastDate = lastDate(serial)
        val today = LocalDate.now()
        val missing = lastDate?.let { runCatching { ChronoUnit.DAYS.between(LocalDate.parse(it), today).toInt() }.getOrNull() }
        val lastEnergy: JsonElement? = readout?.getAsJsonObject("readings")?.get("energyTotal")
        return mapOf(
            "meterId" to serial,
            "address" to (b?.str("address") ?: readout?.str("address") ?: ""),
            "meterType" to (b?.str("meterType") ?: readout?.str("meterModel") ?: ""),
            "lastDate" to lastDate,
            "recordsCount" to (archive[serial]?.size ?: 0),
            "lastEnergy" to lastEnergy?.asDouble,
            "daysMissing" to missing,
            "recommendedDays" to if (lastDate == null) 360 else maxOf(missing ?: 0, 0) + 1,
            "serverDate" to today.toString()
        )
    }

    private fun mapPage(): String {
        fun esc(s: String?) = (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val rows = catalog.joinToString("\n") { element ->
            val b = element.asJsonObject
            "<tr><td>${esc(b.str("serialNumber"))}</td><td>${esc(b.str("address"))}</td><td>${esc(b.str("meterType"))}</td>" +
                "<td>${esc(b.str("supplier"))}</td><td>${esc(b.str("latitude"))}, ${esc(b.str("longitude"))}</td></tr>"
        }
        return """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Об'єкти обліку</title></head>
<body><h1>Об'єкти обліку</h1>
<table border="1"><tr><th>№ лічильника</th><th>Адреса</th><th>Лічильник</th><th>Постачальник</th><th>Координати</th></tr>
$rows
</table></body></html>
"""
    }

    companion object {
        /** Arguments name=value: users, catalog (default: the samples beside this file), version, apk, port (default 0). */
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.associate { it.substringBefore('=') to it.substringAfter('=') }
            val server = SyncServer(
                File(opts["users"] ?: "stubs/syncserver/users.txt"),
                File(opts["catalog"] ?: "stubs/syncserver/catalog.json"),
                opts["version"]?.let { File(it) },
                opts["apk"]?.let { File(it) }
            ).start(opts["port"]?.toInt() ?: 0)
            server.echo = true
            println("SyncServer listening on ${server.url}")
            Thread.currentThread().join()
        }
    }
}
