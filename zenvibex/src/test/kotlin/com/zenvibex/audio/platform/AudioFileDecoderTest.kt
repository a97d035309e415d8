/*
 * Tests AudioFileDecoder on files made on the fly. An MP3 encoded by the ffmpeg command line
 * should decode to 44.1 kHz stereo of the right length. decodeMonoShort should average the two
 * channels into one short per frame. A file no decoder can read should fail with
 * SeparationException.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AudioFileDecoderTest {

    private val dir = Files.createTempDirectory("filedecoder").toFile()

    @Test
    fun `P6 an MP3 decodes through ffmpeg to 44_1 kHz stereo of the right length`() {
        val wav = File(dir, "tone.wav").absolutePath
        // 96000 interleaved samples make 48000 frames, or 1 s at 48 kHz. it/2 is the frame index,
        // so both channels carry the same value.
        WavWriter.write(wav, FloatArray(96000) { sin(2 * PI * 440 * (it / 2) / 48000).toFloat() * 0.3f }, 48000, 2)
        val mp3 = File(dir, "tone.mp3").absolutePath
        // Needs ffmpeg on the PATH. Exit status 0 means the MP3 was written.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-i", wav, mp3).start().waitFor())

        val audio = AudioFileDecoder.decode(mp3)
        assertEquals(44100 to 2, audio.sampleRate to audio.channels)
        // Resampled to 44.1 kHz, so one second is about 44100 frames, give or take 1% for encoder
        // padding.
        assertEquals(44100.0, audio.numFrames.toDouble(), 441.0)
        assertEquals(1000.0, audio.durationMs.toDouble(), 10.0)
        val mono = AudioFileDecoder.decodeMonoShort(mp3)
        assertEquals(audio.numFrames, mono.numFrames)
    }

    @Test
    fun `decodeMonoShort mixes left and right into one short each frame`() {
        val wav = File(dir, "lr.wav").absolutePath
        WavWriter.write(wav, FloatArray(8820) { if (it % 2 == 0) 0.5f else -0.25f }, 44100, 2)
        val mono = AudioFileDecoder.decodeMonoShort(wav)
        assertEquals(4410, mono.numFrames)
        // The test expects 0.5 to become 16383 and −0.25 to become −8191, their sum to be halved
        // by a shift to give 4096, and that value to appear in every frame.
        assertEquals(setOf(((16383 - 8191) shr 1).toShort()), mono.samples.toSet())
    }

    @Test
    fun `a file neither Java Sound nor ffmpeg can read fails with SeparationException`() {
        val bad = File(dir, "noise.mp3").apply { writeText("not audio") }
        // Plain text in a .mp3 file, which neither Java Sound nor ffmpeg can decode.
        assertFailsWith<SeparationException> { AudioFileDecoder.decode(bad.absolutePath) }
    }
}
