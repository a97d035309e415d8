package com.zenvibex.audio.platform

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream

class DeepFilterNetSuppressorTest {

    private val dir = Files.createTempDirectory("dfn").toFile()

    /** The model archive as published: tmp/export/ with the three models (≥ 500 KB each) and config.ini (≥ 512 B). */
    private fun modelArchive(): ByteArray {
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(GzipCompressorOutputStream(out)).use { tar ->
            for (name in listOf("enc.onnx", "erb_dec.onnx", "df_dec.onnx", "config.ini")) {
                // The .onnx files are padded to 600 000 bytes. A line of 600 '#' characters pushes
                // config.ini past its size floor.
                val bytes = if (name.endsWith(".onnx")) padOnnxCopy(standInModel(name), File(dir, "pad/$name"), 600_000).readBytes()
                    else (standInModel(name).readText() + "#".repeat(600) + "\n").toByteArray()
                // A tar entry's size must be set before its bytes are written.
                tar.putArchiveEntry(TarArchiveEntry("tmp/export/$name").apply { size = bytes.size.toLong() })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
        }
        // Read only after use has closed the streams, which writes the gzip trailer.
        return out.toByteArray()
    }

    @Test
    fun `speech passes through the downloaded models with its length kept`() {
        val archive = modelArchive()
        val server = serveOnLoopback(archive)
        val modelsDir = File(dir, "models").absolutePath
        // Before any download, no models are found.
        assertNull(DeepFilterNetSuppressor.findLocalModels(modelsDir))
        val modelDir = try {
            // Downloads from the URL list and checks the archive against the given SHA-256. It
            // returns the folder the models were unpacked into.
            DeepFilterNetSuppressor.ensureModels(modelsDir, listOf("${server.baseUrl}/DeepFilterNet3_onnx.tar.gz"), sha256Of(archive))
        } finally {
            // The server is stopped even if the download throws.
            server.stop(0)
        }
        assertEquals(modelDir, DeepFilterNetSuppressor.findLocalModels(modelsDir))

        // 1 s of a voiced sound: 140 Hz with harmonics, four syllables
        val speech = FloatArray(48000) { i ->
            val t = i / 48000.0
            // A raised cosine with four humps a second, starting at zero.
            val env = 0.5 * (1 - cos(2 * PI * 4 * t))
            (env * (1..20).sumOf { h -> 0.3 / h * sin(2 * PI * 140 * h * t) }).toFloat()
        }
        val out = DeepFilterNetSuppressor(modelDir).use { it.process(speech, 48000) }

        assertEquals(speech.size, out.size)
        // away from the first and last half-window, the unit-gain stand-in gives the input back
        assertEquals(0f, (960 until speech.size - 960).maxOf { abs(out[it] - speech[it]) }, 1e-3f)
    }

    @Test
    fun `a missing folder and process after close fail`() {
        // The constructor rejects a folder that does not exist.
        assertFailsWith<IllegalArgumentException> { DeepFilterNetSuppressor(File(dir, "none").path) }
        val modelDir = File(dir, "local").apply { mkdirs() }
        for (name in listOf("enc.onnx", "erb_dec.onnx", "df_dec.onnx", "config.ini")) standInModel(name).copyTo(File(modelDir, name))
        val suppressor = DeepFilterNetSuppressor(modelDir.path)
        suppressor.close()
        // Processing after close fails with SeparationException.
        assertFailsWith<SeparationException> { suppressor.process(FloatArray(480), 48000) }
    }

    private fun sha256Of(bytes: ByteArray): String =
        File(dir, "archive.tar.gz").apply { writeBytes(bytes) }.let { sha256OfFile(it) }
}
