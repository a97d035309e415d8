/*
 * Builds a models folder with the VAD, DeepFilterNet and SenseVoice test models. It runs
 * AudioIntelligencePipeline on speech placed after 3 s of silence, with 1 s of silence after it.
 * It checks that exactly one VAD segment brackets the voiced span and that the completion step is
 * reported last.
 */
package com.zenvibex.audio.platform

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class AudioIntelligencePipelineTest {
    @TempDir lateinit var dir: File

    @Test
    fun `a 44_1 kHz speech file gives VAD segments where the speech is`() = runBlocking {
        val models = File(dir, "models")
        SpeechTestData.layVadModel(models)
        SpeechTestData.layDeepFilterNet(models)
        SpeechTestData.laySherpaModel(models, SenseVoiceModelDownloader.MODEL_DIR_NAME)
        val speech = SpeechTestData.speech(dir, 44100)
        // The first and last voiced sample indices within the speech clip.
        val (first, last) = SpeechTestData.voicedSpan(speech)
        val wav = File(dir, "song.wav").path
        // 3 s of silence before the speech and 1 s after, all mono at 44.1 kHz.
        WavWriter.write(wav, FloatArray(3 * 44100) + speech + FloatArray(44100), 44100, 1)
        val steps = mutableListOf<String>()
        val result = AudioIntelligencePipeline(models.path).use { it.process(wav) { step, _ -> steps += step } }
        assertEquals(1, result.vadSegments.size, "${result.vadSegments}")
        // A sample index divided by 44.1 gives ms, and the 3000 ms lead-in is added. The end is
        // allowed a wider margin of 300 ms.
        assertEquals(3000.0 + first / 44.1, result.vadSegments[0].startMs.toDouble(), 150.0)
        assertEquals(3000.0 + last / 44.1, result.vadSegments[0].endMs.toDouble(), 300.0)
        // The progress callback's final step is the completion label.
        assertEquals("完成", steps.last())
    }
}
