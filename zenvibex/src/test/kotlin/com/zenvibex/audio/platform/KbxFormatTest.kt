/*
 * Round-trips samples, sample rate, channel count, a Long value and a watermark through KbxFormat,
 * and checks that a WAV file is told apart by its content.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KbxFormatTest {

    private val dir = Files.createTempDirectory("kbx").toFile()

    @Test
    fun `write then read gives back samples, format and watermark`() {
        val samples = FloatArray(4410) { kotlin.math.sin(it * 0.05f) * 0.5f }
        val watermark = KbxWatermark("RVC-v2", "歌手", "abc123", 1_700_000_000_000L, -3)
        val path = File(dir, "track.bin").absolutePath

        KbxFormat.write(path, samples, 44100, 2, 50L, watermark = watermark)

        assertTrue(KbxFormat.isKbxFile(path))
        assertEquals(KbxAudioData(samples, 44100, 2, 50L, watermark), KbxFormat.read(path))
    }

    @Test
    fun `a WAV file is not a KBX file`() {
        // The .kbx name on WAV content means detection must read the bytes, not the extension.
        val wav = File(dir, "tone.kbx").absolutePath
        WavWriter.write(wav, FloatArray(441), 44100, 1)

        assertFalse(KbxFormat.isKbxFile(wav))
        // Reading it fails with SeparationException rather than returning data.
        assertFailsWith<SeparationException> { KbxFormat.read(wav) }
    }
}
