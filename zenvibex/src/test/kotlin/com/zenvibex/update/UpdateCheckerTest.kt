/*
 * Tests UpdateChecker against a local server that records query strings, plus an in-memory
 * UpdateCheckStore keyed by platform. check sends the platform and versionCode and decodes the
 * reply. It records the check time only when the reply is usable. A clock lambda lets the throttle
 * test move time forward.
 */
package com.zenvibex.update

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class UpdateCheckerTest {

    private var reply = """{"latestVersion":"1.2.0","latestVersionCode":12,"downloadUrl":"https://d.example/a.exe","hasUpdate":true,"new":1}"""
    /**
     * The recorded queries let tests count how many requests reached the server.
     */
    private val queries = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/app/latest") { ex ->
            queries += ex.requestURI.query
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val baseUrl = "http://127.0.0.1:${server.address.port}"
    /**
     * The in-memory store returns 0 for a platform it has not seen, meaning it was never checked.
     */
    private val store = object : UpdateCheckStore {
        val times = mutableMapOf<String, Long>()
        override fun lastCheckAtMillis(platform: String) = times[platform] ?: 0L
        override fun markCheckedAtMillis(platform: String, atMillis: Long) { times[platform] = atMillis }
    }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `check fetches the latest version and stores the time`() = runBlocking {
        val info = UpdateChecker(baseUrl, store).check(UpdateChecker.PLATFORM_WINDOWS, 7)

        assertEquals(UpdateInfo(latestVersion = "1.2.0", latestVersionCode = 12, downloadUrl = "https://d.example/a.exe", hasUpdate = true), info)
        // PLATFORM_WINDOWS is sent as "windows", followed by the version code.
        assertEquals(listOf<String?>("platform=windows&versionCode=7"), queries)
        assertEquals(setOf("windows"), store.times.keys)
    }

    @Test
    fun `a second check within 6 h is skipped unless forced`() = runBlocking {
        var now = 1_000_000_000_000L
        // The trailing lambda is the clock, so the test controls what "now" is.
        val checker = UpdateChecker(baseUrl, store) { now }
        checker.check("android", 1)
        // One millisecond short of THROTTLE_MILLIS, so the second check still falls inside the
        // throttle window.
        now += UpdateChecker.THROTTLE_MILLIS - 1

        // A throttled check returns null without a request and leaves the stored time as it was.
        assertNull(checker.check("android", 1))
        assertEquals(1, queries.size)
        assertEquals(1_000_000_000_000L, store.times["android"])
        // force skips the throttle, and the stored time becomes the current clock value.
        checker.check("android", 1, force = true)
        assertEquals(2, queries.size)
        assertEquals(now, store.times["android"])
    }

    @Test
    fun `a reply without downloadUrl gives null and stores nothing`() = runBlocking {
        reply = """{"latestVersion":"1.2.0","latestVersionCode":12}"""

        assertNull(UpdateChecker(baseUrl, store).check("android", 1))
        // Nothing is stored, so the next check would not be throttled.
        assertEquals(emptyMap(), store.times)
        // Nothing listens on port 1; the failed connection gives null instead of an exception.
        assertNull(UpdateChecker("http://127.0.0.1:1").check("android", 1))
    }
}
