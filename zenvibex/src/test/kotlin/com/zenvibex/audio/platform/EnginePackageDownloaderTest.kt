/*
 * Tests EnginePackageDownloader against a served copy of 60000 random bytes. It covers resuming
 * chunks with Range, failing on a wrong hash over retry rounds, a server that ignores Range, the
 * order in which a round with a failed chunk ends, and the helper functions. Each test runs inside
 * withHome, so part files and the finished file live in a fresh home folder that is removed
 * afterwards.
 */
package com.zenvibex.audio.platform

import com.sun.net.httpserver.HttpServer
import com.zenvibex.audio.platform.DownloadTestData.hosting
import com.zenvibex.audio.platform.DownloadTestData.serve
import com.zenvibex.audio.platform.DownloadTestData.sha256
import com.zenvibex.audio.platform.DownloadTestData.withHome
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class EnginePackageDownloaderTest {
    /**
     * Seed 3 gives the same bytes on every run, so sha256(data) is a fixed expected hash.
     */
    private val data = Random(3).nextBytes(60_000)
    private val url = "https://dl.models-mirror.example/dl/pkg.bin"

    /**
     * Three chunks and a threshold of 1 force the chunked path even for 60000 bytes, giving
     * 0..19999, 20000..39999 and 40000..59999; parts are named pkg.bin.part-<index>.
     */
    private fun download(home: File, sha: String, progress: (VoiceEngineState.Downloading) -> Unit = {}) =
        EnginePackageDownloader(listOf(url), progress, chunkCount = 3, multiThreadThreshold = 1).downloadVerified(File(home, "pkg.bin"), sha)

    @Test
    fun `a chunked download resumes its chunks with Range and is verified`() = withHome { home ->
        home.serve(url, data)
        // Chunk 1 is 20000..39999; a quarter of it is already on disk.
        File(home, "pkg.bin.part-1").writeBytes(data.copyOfRange(20_000, 25_000))
        val progress = mutableListOf<VoiceEngineState.Downloading>()
        home.hosting { host ->
            download(home, sha256(data).uppercase()) { progress += it }
            // 5000 bytes of chunk 1 were on disk, so the request starts at 20000 + 5000 = 25000
            // and still ends at the chunk's last byte, 39999.
            assertTrue("dl.models-mirror.example/dl/pkg.bin bytes=25000-39999" in host.requests)
        }
        assertContentEquals(data, File(home, "pkg.bin").readBytes())
        assertEquals(VoiceEngineState.Downloading(60_000, 60_000, 0, 0), progress.last())
        // Success leaves only the joined file; every part file is gone.
        assertEquals(listOf("pkg.bin"), home.list()!!.filter { it.startsWith("pkg") })
    }

    @Test
    fun `a wrong SHA-256 fails after three rounds and leaves no parts`() = withHome { home ->
        home.serve(url, data)
        home.hosting { host ->
            assertFailsWith<TrainingException> { download(home, "0".repeat(64)) }
            // Three requests for chunk 0's whole range mean three full rounds before the
            // TrainingException.
            assertEquals(3, host.requests.count { it.endsWith("bytes=0-19999") })
        }
        // Unlike the round failure below, a hash failure removes all parts and the result.
        assertEquals(emptyList(), home.list()!!.filter { it.startsWith("pkg") })
    }

    @Test
    fun `a source that ignores Range replaces a part file kept from an earlier attempt`() = withHome { home ->
        File(home, "pkg.bin.part-0").writeBytes(data.copyOfRange(0, 5_000))
        val server = serveOnLoopback(data)
        try {
            EnginePackageDownloader(listOf("${server.baseUrl}/pkg.bin"), {}).downloadVerified(File(home, "pkg.bin"), sha256(data))
        } finally {
            server.stop(0)
        }
        // The result equals data, so the stale 5000 bytes were not kept in front of the full body.
        assertContentEquals(data, File(home, "pkg.bin").readBytes())
    }

    @Test
    fun `a round with a failed chunk ends only after its other chunks, so the next round does not write beside them`() = withHome { home ->
        // Chunk 0 (0..29999) always fails; chunk 1 (30000..59999) first sends 10000 bytes and holds the rest
        // until chunk 1 is asked for again, or for 3 s.
        val chunk1 = CopyOnWriteArrayList<String>()
        val askedAgain = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                try {
                    val range = ex.requestHeaders.getFirst("Range")
                    val start = range.removePrefix("bytes=").substringBefore('-').toInt()
                    val end = if (range == "bytes=0-0") 0 else 59_999
                    if (start >= 30_000 && chunk1.add(range) && chunk1.size > 1) askedAgain.countDown()
                    // Chunk 0's full range always gets 500, so every round has a failed chunk.
                    if (start == 0 && end > 0) return@createContext ex.sendResponseHeaders(500, -1)
                    ex.responseHeaders.add("Content-Range", "bytes $start-$end/60000")
                    ex.sendResponseHeaders(206, end - start + 1L)
                    // Only the first request for chunk 1 is held after 10000 bytes; any later one
                    // is sent whole.
                    val held = if (start == 30_000 && chunk1.size == 1) 10_000 else 0
                    ex.responseBody.write(data, start, held)
                    ex.responseBody.flush()
                    // A round that restarted before chunk 1 finished would ask again and open the
                    // latch; otherwise the handler waits 3 s and completes the body.
                    if (held > 0) askedAgain.await(3, TimeUnit.SECONDS)
                    ex.responseBody.write(data, start + held, end - start + 1 - held)
                } finally {
                    ex.close()
                }
            }
            start()
        }
        try {
            assertFailsWith<TrainingException> {
                EnginePackageDownloader(listOf("${server.baseUrl}/pkg.bin"), {}, chunkCount = 2, multiThreadThreshold = 1)
                    .downloadVerified(File(home, "pkg.bin"), sha256(data))
            }
        } finally {
            server.stop(0)
        }
        // One entry only: chunk 1 was never asked for again, because its part was complete before
        // the next round.
        assertEquals(listOf("bytes=30000-59999"), chunk1)
        assertContentEquals(data.copyOfRange(30_000, 60_000), File(home, "pkg.bin.part-1").readBytes())
    }

    @Test
    fun `helpers split ranges, read URL lists and take the checksum from the first source that has one`() = withHome { home ->
        assertEquals(listOf(0L..3L, 4L..6L, 7L..9L), computeChunkRanges(10, 3))
        assertEquals(listOf(0L..4L), computeChunkRanges(5, 3))
        assertFailsWith<IllegalArgumentException> { computeChunkRanges(0, 3) }
        // Commas, semicolons, newlines and surrounding spaces separate entries; the ftp entry is
        // dropped and order is kept.
        assertEquals(listOf("https://a.example/x", "http://b.example/y", "https://c.example/z"),
            parseEngineUrlList(" https://a.example/x,http://b.example/y; ftp://d.example/w\nhttps://c.example/z "))
        // The first token of the .sha256 file is the hash; the rest of the text is ignored.
        home.serve("https://github.com/e/engine.zip.sha256", "ABCDEF  engine.zip\nignored".toByteArray())
        // Nothing is served at the first source's .sha256, so the hash comes from the second and
        // is lower-cased.
        assertEquals("abcdef", home.hosting { fetchExpectedSha256(listOf("https://files.example/e/engine.zip", "https://github.com/e/engine.zip")) })
    }
}
