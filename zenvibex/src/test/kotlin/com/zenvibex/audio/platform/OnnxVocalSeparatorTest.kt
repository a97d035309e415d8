/*
 * Tests the ONNX vocal separator end to end. A WAV goes in; vocals and accompaniment KBX stems
 * come out where SeparationFileResult.findExisting finds them, and the outcome shows in progress
 * and isReady. Each test puts the model from standInModel, padded by padOnnxCopy to
 * ModelDownloader.EXPECTED_MODEL_SIZE, in the folder that prepare is given, then calls separate.
 * The calls must come in order: prepare before separate, and release ends readiness.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class OnnxVocalSeparatorTest {

    /**
     * Temp folder created with the class instance; it holds the model, the songs and any
     * subfolders the tests add.
     */
    private val dir = Files.createTempDirectory("sep").toFile()

    @Test
    fun `a stereo song splits into vocals and accompaniment across segments`() = runBlocking {
        // 9 s: two model segments joined by the 1 s crossfade
        val n = 44100 * 9
        val song = File(dir, "sepsong.wav").absolutePath
        // Interleaved stereo: even indices are the left channel at 220 Hz and odd ones the right
        // at 330 Hz, with it / 2 as the frame index (index 5 is the right sample of frame 2), at
        // amplitude 0.4.
        WavWriter.write(song, FloatArray(n * 2) { 0.4f * sin(2 * PI * (if (it % 2 == 0) 220 else 330) * (it / 2) / 44100).toFloat() })
        // Puts the model under the downloader's file name in the folder handed to prepare.
        padOnnxCopy(standInModel(ModelDownloader.MODEL_FILENAME), File(dir, ModelDownloader.MODEL_FILENAME), ModelDownloader.EXPECTED_MODEL_SIZE)

        val separator = VocalSeparator.create()
        separator.prepare(dir.absolutePath)
        val result = separator.separate(song)
        // After separate returns, progress must be Done and hold exactly the result that was
        // returned.
        assertEquals(SeparationProgress.Done(result), separator.progress.value)
        separator.release()

        val input = AudioFileDecoder.decode(song).samples
        val vocals = KbxFormat.read(result.vocalsPath)
        val accomp = KbxFormat.read(result.accompanimentPath).samples
        // The stems must sit where a later lookup for the same song path will find them.
        assertEquals(SeparationFileResult.findExisting(song), result.vocalsPath to result.accompanimentPath)
        assertEquals(44100 to 2, vocals.sampleRate to vocals.channels)
        assertEquals(input.size, vocals.samples.size)
        // Every sample of both stems must be half the input within 1e-5. The input spans two
        // segments, so any crossfade weights that do not sum to one at the seam would break this.
        assertEquals(0f, input.indices.maxOf { maxOf(abs(0.5f * input[it] - vocals.samples[it]), abs(0.5f * input[it] - accomp[it])) }, 1e-5f)
        // With both stems at half the input, the reported vocalRatio must be 0.5 within 1e-3.
        assertEquals(0.5f, result.vocalRatio, 1e-3f)
    }

    @Test
    fun `same-named songs in two folders keep their own stems, and a release during inference lets it finish`() = runBlocking {
        padOnnxCopy(standInModel(ModelDownloader.MODEL_FILENAME), File(dir, ModelDownloader.MODEL_FILENAME), ModelDownloader.EXPECTED_MODEL_SIZE)
        // The amplitude doubles as the folder name, giving 0.2/samename.wav and 0.4/samename.wav:
        // same file name, different content.
        val songs = listOf(0.2f, 0.4f).map { amp ->
            File(dir, "$amp/samename.wav").absolutePath.also { WavWriter.write(it, FloatArray(44100) { amp * sin(it * 0.05f) }) }
        }
        val separator = OnnxVocalSeparator()
        separator.prepare(dir.absolutePath)
        val first = separator.separate(songs[0])
        // released by a progress observer on the separating thread, as inference starts
        launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            separator.progress.first { it is SeparationProgress.Running && it.phase == SeparationPhase.INFERRING }
            separator.release()
        }
        // Even though release runs mid-inference, this call must still finish and return full
        // stems.
        val second = separator.separate(songs[1])
        // The release from the observer takes effect once the separation has finished.
        assertEquals(false, separator.isReady)

        assertNotEquals(first.vocalsPath, second.vocalsPath)
        for ((song, result) in songs.zip(listOf(first, second))) {
            assertEquals(SeparationFileResult.findExisting(song), result.vocalsPath to result.accompanimentPath)
            val input = AudioFileDecoder.decode(song).samples
            val vocals = KbxFormat.read(result.vocalsPath).samples
            // The two songs differ in amplitude, so swapped or shared stems would miss half the
            // input by far more than 1e-5.
            assertEquals(0f, input.indices.maxOf { abs(0.5f * input[it] - vocals[it]) }, 1e-5f)
        }
    }

    @Test
    fun `separate before prepare and a missing model offline fail`() = runBlocking {
        val separator = OnnxVocalSeparator()
        // A separator that was never prepared refuses to separate.
        assertFailsWith<SeparationException> { separator.separate(File(dir, "x.wav").path) }
        // The folder holds no model, and prepare throws when it cannot get one.
        assertFailsWith<SeparationException> { separator.prepare(File(dir, "empty").absolutePath) }
        // The failed prepare leaves progress in Error.
        assertIs<SeparationProgress.Error>(separator.progress.value)
        assertEquals(false, separator.isReady)
    }
}
