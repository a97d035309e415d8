/*
 * Runs PromotionFetcher against a local HttpServer whose status and reply the tests change through
 * mutable fields. An array reply decodes into PromotionInfo entries: unknown keys are ignored and
 * missing ones take defaults. Any reply that is not an array, or any error status, gives an empty
 * list.
 */
package com.zenvibex.update

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class PromotionFetcherTest {

    private var status = 200
    private var reply = """[{"appId":"a1","name":"Cut","downloadUrl":"https://d.example/c","extra":true},{}]"""
    /**
     * Port 0 lets the system choose a free port, which baseUrl reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The handler reads status and reply on each request, so a test can change them before
        // calling fetch.
        createContext("/api/app/promotions") { ex ->
            val bytes = reply.toByteArray()
            // The content length is the byte count, which differs from the character count for
            // non-ASCII text.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val baseUrl = "http://127.0.0.1:${server.address.port}"

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `fetch decodes the promotions`() = runBlocking {
        assertEquals(
            listOf(PromotionInfo(appId = "a1", name = "Cut", downloadUrl = "https://d.example/c"), PromotionInfo()),
            PromotionFetcher.fetch(baseUrl),
        )
    }

    @Test
    fun `anything but an array gives an empty list`() = runBlocking {
        reply = """{"appId":"a1"}"""
        assertEquals(emptyList(), PromotionFetcher.fetch(baseUrl))
        reply = "[]"
        // A 500 status gives an empty list even with a valid array body.
        status = 500
        assertEquals(emptyList(), PromotionFetcher.fetch(baseUrl))
    }
}
