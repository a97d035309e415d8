/*
 * Renders a practice song from saved attempts and checks the WAV it writes. Each request pairs a
 * fresh take for sentence 0 with a missing file for sentence 1, so sentence 0 uses the take and
 * sentence 1 falls back to the reference. The tests read back format, length and peaks, cover a
 * sentence that starts where the reference ends, and cover an accompaniment that won't decode.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.KbxFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import javax.sound.sampled.AudioSystem
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class PracticeSongRendererTest {

    private val dir = Files.createTempDirectory("render").toFile()
    private fun sine(n: Int, amp: Double) = FloatArray(n) { (amp * sin(2 * Math.PI * 440 * it / 44100)).toFloat() }
    private val sentences = listOf(PracticeSentence(0, 500, 1500, "一"), PracticeSentence(1, 2000, 3000, "二"))
    /**
     * The reference is 4 s at amplitude 0.3, half the take's level, so a sentence's peak shows
     * which source was used.
     */
    private val reference = sine(44100 * 4, 0.3)

    private fun request(accompPath: String, referencePcm: FloatArray = reference): PracticeSongRenderer.RenderRequest {
        val take = DesktopPracticeRecordingWriter(dir).save("歌", 0, sine(44100, 0.6), 44100)
        // gone.wav is never written, so sentence 1 has an attempt but no usable recording.
        val attempts = listOf(
            PracticeAttempt(0, System.currentTimeMillis(), 90f, "S", 90f, 90f, 90f, recordingPath = take),
            PracticeAttempt(1, 0L, 70f, "B", 70f, 70f, 70f, recordingPath = File(dir, "gone.wav").path),
        )
        return PracticeSongRenderer.RenderRequest("歌", sentences, attempts, referencePcm, accompPath, DesktopAccompanimentDecoder, dir)
    }

    @Test
    fun `the render uses the take and the reference slice over the accompaniment at 44_1 kHz stereo`() = runBlocking {
        // 伴奏：48 kHz 立体声 .kbx，恒定 0.1
        val accomp = File(dir, "accomp.kbx").path
        // The constant 0.1 bed lets the peak check subtract it and see only the vocal.
        KbxFormat.write(accomp, FloatArray(48000 * 4 * 2) { 0.1f }, 48000, 2, 4000)
        val renderer = PracticeSongRenderer()
        val request = request(accomp)

        val plans = renderer.buildSentencePlans("歌", sentences, request.attempts, reference, dir)
        assertEquals(listOf(true, false), plans.map { it.useRecording })
        val outcome = renderer.render(request, outputDir = File(dir, "out")).getOrThrow()

        assertEquals(1 to 1, outcome.recordingSentences to outcome.fallbackSentences)
        AudioSystem.getAudioInputStream(outcome.file).use { stream ->
            assertEquals(44100f to 2, stream.format.sampleRate to stream.format.channels)
            // The output is 44.1 kHz stereo even though the accompaniment is 48 kHz.
            val pcm = ByteBuffer.wrap(stream.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // 4 s × 44100 frames × 2 channels = 352800 samples.
            assertEquals(44100 * 4 * 2, pcm.limit())
            // 左声道去掉伴奏后的峰值：句 0 为录音 0.6，句 1 为原唱 0.3，句外为 0
            fun peak(fromMs: Int, toMs: Int) = (fromMs * 441 / 10 until toMs * 441 / 10).maxOf { abs(pcm[it * 2] / 32767f - 0.1f) }
            // In peak, ms × 441 / 10 is ms × 44.1, the frame index, so 600 ms gives frame 26460.
            // pcm[it * 2] is that frame's left sample. Each window stays 100 ms inside its
            // sentence. A 0.6 reading means the take sits at full level on the bed, 0.7 in all.
            assertEquals(0.6f, peak(600, 1400), 0.02f)
            assertEquals(0.3f, peak(2100, 2900), 0.02f)
            assertEquals(0f, peak(3200, 3900), 0.02f)
        }
    }

    @Test
    fun `a sentence that starts where the reference vocal ends still renders`() = runBlocking {
        val accomp = File(dir, "accomp.kbx").path
        KbxFormat.write(accomp, FloatArray(48000 * 4 * 2) { 0.1f }, 48000, 2, 4000)

        // 原唱只有 2 s：句 1 从 2000 ms 起，正落在原唱末尾
        val outcome = PracticeSongRenderer().render(request(accomp, reference.copyOf(44100 * 2)), outputDir = File(dir, "out")).getOrThrow()

        // The sentence that starts exactly at the reference's end still counts as a fallback, and
        // the render succeeds.
        assertEquals(1 to 1, outcome.recordingSentences to outcome.fallbackSentences)
    }

    @Test
    fun `an accompaniment that won't decode gives a failure and no file`() = runBlocking {
        val notKbx = File(dir, "accomp.wav").apply { writeBytes(ByteArray(100)) }.path

        val result = PracticeSongRenderer().render(request(notKbx), outputDir = File(dir, "out"))

        assertTrue(result.isFailure)
        // A failed render leaves no output folder behind.
        assertFalse(File(dir, "out").exists())
    }
}
