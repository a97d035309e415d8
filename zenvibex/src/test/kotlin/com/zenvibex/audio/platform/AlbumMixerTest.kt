/*
 * Writes synthetic KBX files at different sample rates and channel counts, then mixes them through
 * AlbumMixer. The test checks the returned duration, rate and watermark, and the header of the WAV
 * written. It also checks that a stereo vocal is refused and that exportToWav keeps the source's
 * frame count.
 */
package com.zenvibex.audio.platform

import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioSystem
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AlbumMixerTest {

    private val dir = Files.createTempDirectory("mix").toFile()
    private val watermark = KbxWatermark("rvc", "歌手", "hash", 1L, 2)

    private fun kbx(name: String, rate: Int, channels: Int, frames: Int, mark: KbxWatermark? = null) =
        File(dir, name).absolutePath.also {
            // Each file holds a 0.3-amplitude sine. Its duration in ms is frames × 1000 / rate, so
            // 11025 frames at 22050 Hz give 500 ms.
            KbxFormat.write(it, FloatArray(frames * channels) { i -> 0.3f * sin(i * 0.05f) }, rate, channels,
                frames * 1000L / rate, mark)
        }

    @Test
    fun `a mono vocal and a stereo accompaniment mix into a stereo WAV, a stereo vocal is refused`() = runBlocking {
        val vocal = kbx("vocal.kbx", 22050, 1, 11025, watermark)
        val accomp = kbx("accomp.kbx", 44100, 2, 22050)
        val out = File(dir, "mix.wav").absolutePath

        val result = AlbumMixer.mix(vocal, accomp, out, vocalGainDb = -6f)
        // The 500 ms mono vocal at 22050 Hz is brought to the accompaniment's 44.1 kHz, and the
        // watermark carried over is the vocal's.
        assertEquals(AlbumMixer.MixResult(out, 500L, 44100, watermark), result)
        val wav = AudioSystem.getAudioFileFormat(File(out))
        // 500 ms at 44.1 kHz stereo is 22050 frames.
        assertEquals(Triple(44100f, 2, 22050), Triple(wav.format.sampleRate, wav.format.channels, wav.frameLength))

        // Passing the stereo accompaniment as the vocal must be refused.
        assertFailsWith<IllegalArgumentException> { AlbumMixer.mix(accomp, accomp, out) }
        AlbumMixer.exportToWav(vocal, File(dir, "vocal.wav").absolutePath)
        // Export keeps the vocal at its own rate, with its 11025 frames.
        assertEquals(11025, AudioSystem.getAudioFileFormat(File(dir, "vocal.wav")).frameLength)
    }
}
