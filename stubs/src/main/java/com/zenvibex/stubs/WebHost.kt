// Stand-in for the download hosts and online services that the code names (GitHub, Hugging Face and
// hf-mirror.com, alphacephei.com, raw.githubusercontent.com, the .example mirrors, api.acoustid.org, the
// ACRCloud identify host, api.audd.io), which this machine can't reach. A small HTTPS server on
// 127.0.0.1:443: it serves files from a folder laid out <root>/<host>/<path> ("Range: bytes=N-" or
// "bytes=N-M" gives 206 with Content-Range, a start past the end 416), and answers the AcoustID lookup, the
// ACRCloud identify and the AudD request from a catalogue file: the Chromaprint fingerprint of the query (sent
// compressed, or taken with fpcalc from the sent 16 kHz PCM) is matched against the catalogue's recordings.
// The JVM reaches it through stubs/webhost/hosts (-Djdk.net.hosts.file) and trusts it through
// stubs/webhost/truststore.p12; its key store is keystore.p12 beside the trust store.
//
// Catalogue: {"keys": ["<accepted keys and tokens>"], "recordings": [{"audio": "<file, relative to the
// catalogue>", "title": "…", "artists": [{"name": "…"}], "releasegroups": [{"title": "…"}]}]}
package com.zenvibex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class WebHost(private val root: File, catalogue: File? = null) : AutoCloseable {

    /** One line per request: "<host><path> <Range header or ->". */
    val requests = CopyOnWriteArrayList<String>()

    private val catalog = catalogue?.let { Json.parseToJsonElement(it.readText()).jsonObject }
    private val keys = catalog?.get("keys")?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
    private val recordings = catalog?.get("recordings")?.jsonArray.orEmpty().map { el ->
        val rec = el.jsonObject
        val (duration, fp) = fpcalc(catalogue!!.resolveSibling(rec.getValue("audio").jsonPrimitive.content))
        JsonObject(rec - "audio" + ("duration" to JsonPrimitive(duration))) to fp
    }

    private val executor = Executors.newCachedThreadPool()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        executor = this@WebHost.executor
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

    override fun close() {
        server.stop(0)
        executor.shutdown()
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").substringBefore(':')
        val path = ex.requestURI.path
        requests += "$host$path ${ex.requestHeaders.getFirst("Range") ?: "-"}"
        val reply = try {
            when ("$host$path") {
                "api.acoustid.org/v2/lookup" -> acoustId(form(ex))
                "identify-us-west-2.acrcloud.com/v1/identify" -> acrCloud(multipart(ex))
                "api.audd.io/" -> audd(form(ex))
                else -> null
            }
        } catch (e: Exception) {
            return ex.sendResponseHeaders(400, -1)
        } ?: return serveFile(ex, File(File(root, host), path))
        val body = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun serveFile(ex: HttpExchange, file: File) {
        if (!file.isFile) return ex.sendResponseHeaders(404, -1)
        val length = file.length()
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
        val start = range?.get(0)?.toLong() ?: 0L
        val end = minOf(range?.getOrNull(1)?.toLongOrNull() ?: (length - 1), length - 1)
        if (range != null && start >= length) {
            ex.responseHeaders.add("Content-Range", "bytes */$length")
            return ex.sendResponseHeaders(416, -1)
        }
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $start-$end/$length")
        val count = end - start + 1
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (count > 0) count else -1)
        file.inputStream().use { input ->
            input.skipNBytes(start)
            ex.responseBody.write(input.readNBytes(count.toInt()))
        }
    }

    // ---------- services ----------

    private fun acoustId(form: Map<String, String>): JsonObject {
        if (form["client"] !in keys) return Json.parseToJsonElement(
            """{"status":"error","error":{"code":4,"message":"invalid API key"}}""").jsonObject
        val hits = matches(decodeFingerprint(form.getValue("fingerprint")))
        val results = if (hits.isEmpty()) emptyList() else listOf(buildJsonObject {
            put("id", "stand-in-${hits.first().first.hashCode()}")
            put("score", 1.0 - hits.first().second)
            // Like the service, recordings only when "recordings" is among the meta tokens (form-decoded, so
            // a '+' between tokens is a space here).
            if ("recordings" in form["meta"].orEmpty().split(' ')) put("recordings", JsonArray(hits.map { it.first }))
        })
        return JsonObject(mapOf("status" to JsonPrimitive("ok"), "results" to JsonArray(results)))
    }

    private fun acrCloud(form: Map<String, String>): JsonObject {
        if (form["access_key"] !in keys) return status(3001, "Missing/Invalid Access Key")
        val hits = matches(pcmFingerprint(form.getValue("sample")))
        if (hits.isEmpty()) return status(1001, "No result")
        val music = hits.map { (rec, _) ->
            JsonObject(rec + mapOf(
                "album" to JsonObject(mapOf("name" to JsonPrimitive(album(rec)))),
                "duration_ms" to JsonPrimitive(rec.getValue("duration").jsonPrimitive.content.toInt() * 1000),
            ))
        }
        return JsonObject(status(0, "Success") + ("metadata" to JsonObject(mapOf("music" to JsonArray(music)))))
    }

    private fun audd(form: Map<String, String>): JsonObject {
        if (form["api_token"] !in keys) return Json.parseToJsonElement(
            """{"status":"error","error":{"error_code":900,"error_message":"Wrong API token"}}""").jsonObject
        val rec = matches(pcmFingerprint(form.getValue("audio"))).firstOrNull()?.first
        return JsonObject(mapOf("status" to JsonPrimitive("success"), "result" to (rec?.let {
            buildJsonObject {
                put("title", it["title"]!!)
                put("artist", it["artists"]?.jsonArray.orEmpty().joinToString(", ") { a -> name(a) })
                put("album", album(it))
            }
        } ?: JsonNull)))
    }

    private fun status(code: Int, msg: String) =
        JsonObject(mapOf("status" to buildJsonObject { put("code", code); put("msg", msg) }))

    private fun name(artist: JsonElement) = artist.jsonObject["name"]?.jsonPrimitive?.content ?: ""

    private fun album(rec: JsonObject) =
        rec["releasegroups"]?.jsonArray?.firstOrNull()?.jsonObject?.get("title")?.jsonPrimitive?.content ?: ""

    // ---------- fingerprints ----------

    /** Recordings whose fingerprint matches, best first, with their bit error rate. */
    private fun matches(query: IntArray): List<Pair<JsonObject, Double>> =
        recordings.map { (rec, fp) -> rec to bitErrorRate(query, fp) }
            .filter { it.second < MATCH_BER }.sortedBy { it.second }

    /** Lowest share of differing bits over every alignment that overlaps at least half of [q]. */
    private fun bitErrorRate(q: IntArray, r: IntArray): Double =
        (-q.size / 2..r.size - q.size / 2).minOfOrNull { off ->
            val idx = q.indices.filter { it + off in r.indices }
            if (idx.isEmpty() || idx.size < q.size / 2) 1.0
            else idx.sumOf { Integer.bitCount(q[it] xor r[it + off]) } / (32.0 * idx.size)
        } ?: 1.0

    /** The sent audio is 16-bit mono PCM at 16 kHz, base64 encoded. */
    private fun pcmFingerprint(base64: String): IntArray {
        val raw = File.createTempFile("webhost-", ".pcm")
        try {
            raw.writeBytes(Base64.getDecoder().decode(base64))
            return fpcalc(raw, "-format", "s16le", "-rate", "16000", "-channels", "1").second
        } finally {
            raw.delete()
        }
    }

    /** Runs fpcalc -raw: (duration in seconds, fingerprint). */
    private fun fpcalc(file: File, vararg options: String): Pair<Int, IntArray> {
        val proc = ProcessBuilder(listOf("fpcalc", "-raw", *options, file.absolutePath))
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val lines = proc.inputStream.bufferedReader().readLines().also { proc.waitFor() }
        fun value(key: String) = lines.firstOrNull { it.startsWith("$key=") }?.substringAfter('=')
        val fp = value("FINGERPRINT") ?: error("fpcalc gave no fingerprint for $file")
        return (value("DURATION")?.toIntOrNull() ?: 0) to fp.split(',').map { it.toLong().toInt() }.toIntArray()
    }

    /**
     * Chromaprint's compressed form: base64url of [algorithm, 24-bit item count], the XOR-deltas of the items
     * as 3-bit steps between set bits (0 ends an item, 7 adds a 5-bit extra stored after them).
     */
    private fun decodeFingerprint(text: String): IntArray {
        val b = Base64.getUrlDecoder().decode(text)
        fun bits(pos: Int, n: Int) = (0 until n).sumOf { j -> ((b[(pos + j) shr 3].toInt() shr ((pos + j) and 7)) and 1) shl j }
        val count = (b[1].toInt() and 0xff shl 16) or (b[2].toInt() and 0xff shl 8) or (b[3].toInt() and 0xff)
        val steps = ArrayList<Int>()
        var pos = 32
        while (steps.count { it == 0 } < count) steps += bits(pos, 3).also { pos += 3 }
        pos = (pos + 7) / 8 * 8
        for (i in steps.indices) if (steps[i] == 7) steps[i] += bits(pos, 5).also { pos += 5 }
        val items = IntArray(count)
        var i = 0
        var bit = 0
        for (step in steps) {
            if (step == 0) {
                if (i > 0) items[i] = items[i] xor items[i - 1]
                i++
                bit = 0
            } else {
                bit += step
                items[i] = items[i] or (1 shl (bit - 1))
            }
        }
        return items
    }

    // ---------- request bodies ----------

    private fun form(ex: HttpExchange): Map<String, String> =
        String(ex.requestBody.readBytes()).split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun multipart(ex: HttpExchange): Map<String, String> {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        return String(ex.requestBody.readBytes(), Charsets.ISO_8859_1).split(boundary).mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
    }

    private fun sslContext(): SSLContext {
        val trustStore = System.getProperty("javax.net.ssl.trustStore") ?: error("javax.net.ssl.trustStore is not set")
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(trustStore).resolveSibling("keystore.p12").inputStream().use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private companion object {
        /** Unrelated audio differs in about half of the bits; the same audio in under a tenth. */
        const val MATCH_BER = 0.25
    }
}
