/*
 * Tests ModelDownloader: a download from a loopback server is checked against its SHA-256 and
 * reports progress, a wrong hash fails and leaves no file, and only a file of exactly
 * EXPECTED_MODEL_SIZE counts as downloaded.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ModelDownloaderTest {

    private val dir = Files.createTempDirectory("htd").toFile()
    private val model = standInModel(ModelDownloader.MODEL_FILENAME)

    @Test
    fun `download fetches the model and checks its SHA-256`() {
        val server = serveOnLoopback(model.readBytes())
        try {
            val url = listOf("${server.baseUrl}/${ModelDownloader.MODEL_FILENAME}")
            val dl = ModelDownloader(dir.absolutePath, url, sha256OfFile(model))
            var last = 0L to 0L
            // The last callback's done and total both equal the model length.
            dl.download { done, total, _, _ -> last = done to total }
            assertContentEquals(model.readBytes(), dl.modelFile.readBytes())
            assertEquals(model.length() to model.length(), last)

            dl.delete()
            assertFalse(dl.modelFile.exists())
            // A hash of 64 zeros fails with SeparationException and leaves no model file.
            assertFailsWith<SeparationException> { ModelDownloader(dir.absolutePath, url, "0".repeat(64)).download() }
            assertFalse(dl.modelFile.exists())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `only a file of the model's size counts as downloaded`() {
        val dl = ModelDownloader(dir.absolutePath)
        model.copyTo(dl.modelFile)
        // The plain copy is smaller than EXPECTED_MODEL_SIZE, so it does not count.
        assertFalse(dl.isDownloaded)
        // padOnnxCopy grows it to exactly that size.
        padOnnxCopy(model, dl.modelFile, ModelDownloader.EXPECTED_MODEL_SIZE)
        assertTrue(dl.isDownloaded)
        // a model already in place is not fetched again (no source is reachable here)
        dl.download()
        assertEquals(ModelDownloader.EXPECTED_MODEL_SIZE, dl.modelFile.length())
    }
}
