package com.zenvibex.audio.platform

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Plays on the sound-device stand-in: what the engine writes lands in $ZV_SOUND_OUT (16-bit stereo, 44.1 kHz). */
class DesktopPlayerEngineTest {

    private val dir = Files.createTempDirectory("player").toFile()
    private val deviceFile = File(System.getenv("ZV_SOUND_OUT"))

    /**
     * Amplitude 0.3.
     */
    private fun sine(hz: Int, frame: Int) = sin(2 * PI * hz * frame / 44100).toFloat() * 0.3f

    /** A stereo tone, or a centre tone plus an out-of-phase side tone. */
    private fun tone(name: String, hz: Int, seconds: Int = 1, sideHz: Int = 0): String {
        val path = File(dir, name).absolutePath
        val samples = FloatArray(44100 * seconds * 2) {
            // it/2 is the frame index. (1 − it%2·2) is +1 on the left and −1 on the right, so the
            // side tone is out of phase between channels.
            val side = if (sideHz > 0) sine(sideHz, it / 2) * (1 - it % 2 * 2) else 0f
            (sine(hz, it / 2) + side) / 2
        }
        WavWriter.write(path, samples, 44100, 2)
        return path
    }

    /** Waits for READY, plays to COMPLETED and releases, which closes the line and flushes the device file. */
    private fun PlayerEngine.playThrough(beforePlay: PlayerEngine.() -> Unit = {}): Long = runBlocking {
        withTimeout(10_000) { state.first { it == PlaybackState.READY } }
        // Duration is read before beforePlay runs, so a seek does not change the value returned.
        val durationMs = duration.value
        beforePlay()
        play()
        withTimeout(10_000) { state.first { it == PlaybackState.COMPLETED } }
        release()
        durationMs
    }

    /** Left channel of the first [maxBytes] at the device. */
    private fun device(maxBytes: Int = Int.MAX_VALUE): ShortArray {
        val bytes = deviceFile.inputStream().use { it.readNBytes(maxBytes) }
        val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // A stereo frame is two shorts, so every other short is the left channel.
        return ShortArray(shorts.remaining() / 2) { shorts.get(it * 2) }
    }

    /** Frequency from the zero crossings. */
    private fun hz(pcm: ShortArray) = (1 until pcm.size).count { (pcm[it - 1] < 0) != (pcm[it] < 0) } * 22050.0 / pcm.size

    @Test
    fun `P1 a WAV, the same tone as MP3 and a KBX play to COMPLETED at the device`() {
        val wav = tone("tone.wav", 440, seconds = 3)
        // 3 s of WAV reports 3000 ms and writes 132 300 left samples.
        assertEquals(3000, createPlayerEngine().apply { prepare(wav) }.playThrough())
        assertEquals(3 * 44100, device().size)
        assertEquals(440.0, hz(device()), 5.0)

        val mp3 = File(dir, "tone.mp3").absolutePath
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-i", wav, mp3).start().waitFor())
        // The MP3 may be off by up to 60 ms, as the encoder pads the stream.
        assertEquals(3000.0, createPlayerEngine().apply { prepare(mp3) }.playThrough().toDouble(), 60.0)
        assertEquals(3 * 44100.0, device().size.toDouble(), 2000.0)

        val kbx = File(dir, "tone.kbx").absolutePath
        // 88200 stereo samples are 1 s, so 1000 ms.
        KbxFormat.write(kbx, FloatArray(88200) { sine(440, it / 2) }, 44100, 2, 1000L)
        assertEquals(1000, createPlayerEngine().apply { prepare(kbx) }.playThrough())
        assertEquals(440.0, hz(device()), 5.0)
    }

    @Test
    fun `seekTo before play starts playback at that position`() {
        createPlayerEngine().apply { prepare(tone("tone.wav", 440, seconds = 3)) }.playThrough { seekTo(2000) }
        // Seeking to 2000 ms of 3000 ms leaves only the last second, 44100 frames.
        assertEquals(44100, device().size)
    }

    @Test
    fun `P1 a seek made after the end, then play, plays from the seek target`() {
        // This block plays to the end itself, then seeks. playThrough's own play then runs from
        // the seek target.
        createPlayerEngine().apply { prepare(tone("tone.wav", 440, seconds = 3)) }.playThrough {
            play()
            runBlocking { withTimeout(10_000) { state.first { it == PlaybackState.COMPLETED } } }
            seekTo(2000)
        }
        // the whole tone once, then its last second
        assertEquals(4 * 44100, device().size)
    }

    @Test
    fun `P2 with vocal gain 0 in dual-track mode only the accompaniment reaches the device`() {
        createPlayerEngine().apply {
            setVocalGain(0f)
            prepareDualTrack(tone("vocals.wav", 880), tone("accomp.wav", 220))
        }.playThrough()
        assertEquals(220.0, hz(device()), 5.0)
    }

    @Test
    fun `in single-file mode vocal gain 0 takes out the centre and keeps the side`() {
        // The 2000 Hz centre is the same in both channels and the 300 Hz side is opposite, so
        // removing the centre leaves 300 Hz.
        createPlayerEngine().apply { setVocalGain(0f); prepare(tone("song.wav", 2000, sideHz = 300)) }.playThrough()
        assertEquals(300.0, hz(device()), 10.0)
    }

    @Test
    fun `P3 +12 semitones doubles the frequency and tempo 2 halves the bytes played`() {
        val wav = tone("tone.wav", 440, seconds = 3)
        createPlayerEngine().apply { setPitchSemitones(12f); prepare(wav) }.playThrough()
        // +12 semitones is ×2, so 440 Hz becomes 880 Hz.
        assertEquals(880.0, hz(device()), 15.0)
        createPlayerEngine().apply { setTempoRatio(2f); prepare(wav) }.playThrough()
        // Tempo 2 plays 3 s in 1.5 s, about 66 150 frames, within 1%.
        assertEquals(3 * 44100 / 2.0, device().size.toDouble(), 3 * 441.0)
    }

    @Test
    fun `P4 playLooping repeats the window, fading at the seam, until stopLooping`() = runBlocking {
        val engine = createPlayerEngine()
        // On the stand-in the loop is not paced: it writes about 35 MB/s until released.
        try {
            engine.playLooping(tone("tone.wav", 440, seconds = 3), 500, 1500)
            withTimeout(10_000) { engine.state.first { it == PlaybackState.PLAYING } }
            assertTrue(engine.isLoopingActive)
            val positions = HashSet<Long>()
            val until = System.currentTimeMillis() + 200
            // Busy-samples the position for 200 ms.
            while (System.currentTimeMillis() < until) positions += engine.position.value
            assertTrue(positions.all { it in 500..1500 }, "positions ${positions.min()}..${positions.max()}")
            // Two passes of the window: never louder than the tone, so the fades scale down, not wrap around.
            val passes = device(2 * 176400)
            assertEquals(2 * 44100, passes.size)
            // A lone tone peaks at 0.15 of full scale, with 1 allowed for rounding.
            assertTrue(passes.all { abs(it.toInt()) <= 0.15 * 32768 + 1 }, "peak ${passes.maxOf { abs(it.toInt()) }}")

            engine.stopLooping()
            assertFalse(engine.isLoopingActive)
            // Stopping the loop leaves the engine READY, not completed.
            assertEquals(PlaybackState.READY, engine.state.value)
        } finally {
            engine.release()
        }
    }

    @Test
    fun `P4 pause and play inside a loop stay PLAYING and keep repeating the window`() = runBlocking {
        val engine = createPlayerEngine()
        try {
            engine.playLooping(tone("tone.wav", 440, seconds = 3), 500, 1500)
            withTimeout(10_000) { engine.state.first { it == PlaybackState.PLAYING } }
            engine.pause()
            engine.play()
            // Gives the resumed loop a second to run.
            delay(1000)
            assertEquals(PlaybackState.PLAYING, engine.state.value)
            assertTrue(engine.isLoopingActive)
            val positions = HashSet<Long>()
            val until = System.currentTimeMillis() + 200
            while (System.currentTimeMillis() < until) positions += engine.position.value
            // More than one position shows the playhead is still moving, and staying within
            // 500–1500 shows it is still inside the window.
            assertTrue(positions.size > 1 && positions.all { it in 500..1500 }, "positions $positions")
            engine.stopLooping()
            assertEquals(PlaybackState.READY, engine.state.value)
        } finally {
            engine.release()
        }
    }
}
