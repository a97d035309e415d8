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
import kotlinx.coroutines.runBlocking

class OnnxVocalSeparatorTest {

    private val dir = Files.createTempDirectory("sep").toFile()

    @Test
    fun `a stereo song splits into vocals and accompaniment across segments`() = runBlocking {
        // 9 s: two model segments joined by the 1 s crossfade
        val n = 44100 * 9
        val song = File(dir, "sepsong.wav").absolutePath
        WavWriter.write(song, FloatArray(n * 2) { 0.4f * sin(2 * PI * (if (it % 2 == 0) 220 else 330) * (it / 2) / 44100).toFloat() })
        padOnnxCopy(standInModel(ModelDownloader.MODEL_FILENAME), File(dir, ModelDownloader.MODEL_FILENAME), ModelDownloader.EXPECTED_MODEL_SIZE)

        val separator = VocalSeparator.create()
        separator.prepare(dir.absolutePath)
        val result = separator.separate(song)
        assertEquals(SeparationProgress.Done(result), separator.progress.value)
        separator.release()

        val input = AudioFileDecoder.decode(song).samples
        val vocals = KbxFormat.read(result.vocalsPath)
        val accomp = KbxFormat.read(result.accompanimentPath).samples
        assertEquals(SeparationFileResult.findExisting(song), result.vocalsPath to result.accompanimentPath)
        assertEquals(44100 to 2, vocals.sampleRate to vocals.channels)
        assertEquals(input.size, vocals.samples.size)
        assertEquals(0f, input.indices.maxOf { maxOf(abs(0.5f * input[it] - vocals.samples[it]), abs(0.5f * input[it] - accomp[it])) }, 1e-5f)
        assertEquals(0.5f, result.vocalRatio, 1e-3f)
    }

    @Test
    fun `separate before prepare and a missing model offline fail`() = runBlocking {
        val separator = OnnxVocalSeparator()
        assertFailsWith<SeparationException> { separator.separate(File(dir, "x.wav").path) }
        assertFailsWith<SeparationException> { separator.prepare(File(dir, "empty").absolutePath) }
        assertIs<SeparationProgress.Error>(separator.progress.value)
        assertEquals(false, separator.isReady)
    }
}
