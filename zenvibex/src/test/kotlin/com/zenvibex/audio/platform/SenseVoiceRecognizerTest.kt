/*
 * Tests SenseVoiceRecognizer. prepare with a language either loads the sherpa-onnx model (laid
 * next to the Silero VAD model) or falls into placeholderMode; recognize returns words and leaves
 * progress at Idle. A release and a new prepare while a recognition is decoding must still free
 * the engine that recognition held. buildCoverageUnits must split the input into back-to-back
 * sample ranges, from VAD segments or from fixed windows.
 */
package com.zenvibex.audio.platform

import com.k2fsa.sherpa.onnx.OfflineRecognizer
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SenseVoiceRecognizerTest {
    /**
     * Fresh per-test folder from JUnit, removed after the test.
     */
    @TempDir lateinit var dir: File

    /** Lays the model and the VAD model in [dir] and returns a 16 kHz speech WAV. */
    private fun layModelsAndSpeech(): String {
        SpeechTestData.laySherpaModel(dir, SenseVoiceModelDownloader.MODEL_DIR_NAME)
        SpeechTestData.layVadModel(dir)
        // speech runs espeak-ng, so these tests need it installed; the result is written as 16 kHz
        // mono.
        return File(dir, "speech.wav").path.also { WavWriter.write(it, SpeechTestData.speech(dir, 16000), 16000, 1) }
    }

    @Test
    fun `prepare and recognize run through the engine when the model is laid down`() = runBlocking {
        val wav = layModelsAndSpeech()
        val recognizer = SenseVoiceRecognizer()
        recognizer.prepare(dir.path, "zh")
        assertTrue(recognizer.ready)
        assertFalse(recognizer.placeholderMode)
        // The engine stand-in recognizes nothing.
        assertEquals(emptyList(), recognizer.recognize(wav))
        // Unlike ParaformerRecognizer, progress returns to Idle after recognize.
        assertEquals(LyricRecognitionProgress.Idle, recognizer.progress.value)
        recognizer.release()
        assertFalse(recognizer.ready)
    }

    @Test
    fun `offline with no model a 12 s file gives a placeholder word every 5 s`() = runBlocking {
        val recognizer = SenseVoiceRecognizer()
        recognizer.prepare(dir.path, "zh")
        assertTrue(recognizer.placeholderMode)
        val words = recognizer.recognize(SpeechTestData.silentWav(dir, 12))
        SpeechTestData.assertPlaceholderWords(words)
        // The last placeholder word ends at the end of the 12 s file.
        assertEquals(12000L, words.last().endMs)
        assertEquals(LyricRecognitionProgress.Idle, recognizer.progress.value)
    }

    @Test
    fun `a prepare after a failed download tries again`() = runBlocking {
        val recognizer = SenseVoiceRecognizer()
        recognizer.prepare(dir.path, "zh")
        assertTrue(recognizer.placeholderMode)
        SpeechTestData.laySherpaModel(dir, SenseVoiceModelDownloader.MODEL_DIR_NAME)
        recognizer.prepare(dir.path, "zh")
        // The second prepare picks up the model laid after the first and leaves placeholder mode.
        assertFalse(recognizer.placeholderMode)
    }

    @Test
    fun `release then prepare during a recognition still frees the models that recognition used`() = runBlocking {
        val wav = layModelsAndSpeech()
        // A single worker means one OfflineRecognizer does all the decoding, and that is the one
        // the hook hands over.
        val recognizer = SenseVoiceRecognizer().apply { workerCountOverride = 1 }
        recognizer.prepare(dir.path, "zh")
        val decoding = CompletableDeferred<OfflineRecognizer>()
        val gate = CountDownLatch(1)
        // The hook hands over the recognizer that is decoding, then blocks its thread on the gate
        // until the test opens it.
        OfflineRecognizer.onDecode = { decoding.complete(it); gate.await() }
        try {
            // Runs on the IO pool because the hook blocks its thread; on the runBlocking thread
            // the test would deadlock.
            val recognition = async(Dispatchers.IO) { recognizer.recognize(wav) }
            // Suspends until decoding has actually begun.
            val old = decoding.await()
            recognizer.release()
            // Release and re-prepare happen while the old recognizer is held mid-decode.
            recognizer.prepare(dir.path, "zh")
            gate.countDown()
            recognition.await()
            // The old recognizer must be freed once its recognition ends, even though a newer
            // prepare replaced it.
            assertTrue(old.released)
        } finally {
            // Resets the hook and opens the gate even when an assertion fails, so no thread stays
            // blocked; countDown on a latch already at zero does nothing.
            OfflineRecognizer.onDecode = {}
            gate.countDown()
        }
        recognizer.release()
    }

    @Test
    fun `coverage units run back to back over the whole input`() {
        // 40 s at 16 kHz is 640000 samples.
        val total = 40 * 16000
        val vad = listOf(VadSegment(2000, 5000), VadSegment(5200, 9000), VadSegment(20000, 21000))
        val units = SenseVoiceRecognizer.buildCoverageUnits(vad, total)
        // Each unit starts at its VAD start less min(320 ms, half the gap before it): 5100 ms, 19680 ms.
        assertEquals(listOf(0, 5100 * 16, 19680 * 16), units.map { it.startSample })
        // Each unit ends where the next begins and the last ends at total, so there are no gaps or
        // overlaps.
        assertEquals(units.drop(1).map { it.startSample } + total, units.map { it.endSample })
        // Without VAD: fixed 15 s windows.
        assertEquals(listOf(0, 240000, 480000), SenseVoiceRecognizer.buildCoverageUnits(null, total).map { it.startSample })
    }
}
