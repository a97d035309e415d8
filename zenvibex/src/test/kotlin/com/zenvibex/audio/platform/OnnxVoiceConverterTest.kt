/*
 * Helpers and tests for the RVC ONNX voice converter. svcModelDir lays down the three model files
 * prepare needs, svcToneWav writes a mono sine, svcToneHz estimates a tone's pitch, and
 * svcConvertedKbx predicts where each output lands. The tests prepare on a model folder, run
 * convertBatch on tones, then read each KBX to check its rate, duration, watermark and pitch. A
 * missing folder must fail in prepare and leave convert refused.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A model folder holding the stand-in SVC, HuBERT and RMVPE models (stubs/models). */
internal fun svcModelDir(dir: File): File = dir.apply {
    // Creates the folder, parents included, before any file is copied into it.
    mkdirs()
    for (name in listOf("voice_model", "hubert_v2", "rmvpe")) {
        // With overwrite true, copyTo replaces an existing file instead of throwing, so the same
        // folder can be laid twice.
        standInModel("$name.onnx").copyTo(File(this, "$name.onnx"), overwrite = true)
    }
}

/** A mono 16-bit WAV of a sine tone. */
internal fun svcToneWav(file: File, hz: Double, seconds: Double, rate: Int = 16000, amp: Float = 0.5f): String {
    // The sample count is truncated: 0.1 s at 16000 Hz gives 1600 samples, and 40 s gives 640000.
    val samples = FloatArray((seconds * rate).toInt()) { amp * sin(2 * PI * hz * it / rate).toFloat() }
    WavWriter.write(file.absolutePath, samples, rate, 1)
    return file.absolutePath
}

/** Frequency of a tone from its rising zero crossings. */
internal fun svcToneHz(samples: FloatArray, rate: Int): Double =
    (1 until samples.size).count { samples[it - 1] < 0f && samples[it] >= 0f } * rate.toDouble() / samples.size

/** Where the RVC converter writes the result for [input]: its base name plus a hash of its full path. */
internal fun svcConvertedKbx(input: String): File = File(System.getProperty("user.home"),
    ".zenvibex/converted/${File(input).nameWithoutExtension}_${Integer.toHexString(input.hashCode())}/converted.kbx")

class OnnxVoiceConverterTest {

    // Per-instance temp folder; the model folder and the tones go under it.
    private val dir = Files.createTempDirectory("rvc").toFile()

    @Test
    fun `a short and a segmented long vocal convert to 48 kHz KBX at the sung pitch, with a watermark`() = runBlocking {
        val converter = VoiceConverter.create()
        assertIs<OnnxVoiceConverter>(converter)
        // The RVC_ONNX kind must map to the same implementation as the default factory.
        assertIs<OnnxVoiceConverter>(createVoiceConverter(VoiceEngineKind.RVC_ONNX))
        // The folder name alto reappears as the watermark's speakerName below.
        converter.prepare(svcModelDir(File(dir, "alto")).absolutePath)
        val short = svcToneWav(File(dir, "rvcShort.wav"), 220.0, 1.0)
        val long = svcToneWav(File(dir, "rvcLong.wav"), 220.0, 40.0, amp = 0.1f)

        // 12 semitones is one octave up, so the output should be about twice the input frequency.
        val results = converter.convertBatch(listOf(short, long), pitchShift = 12)

        // Outputs come back in input order, each at the path built from its base name and path
        // hash.
        assertEquals(listOf(short, long).map { svcConvertedKbx(it).absolutePath }, results.map { it.outputPath })
        // (durationMs + 50) / 100 rounds to tenths of a second, so 950 to 1049 ms all count as 10.
        assertEquals(listOf(10L, 400L), results.map { (it.durationMs + 50) / 100 })  // 1 s, 40 s
        assertIs<ConversionProgress.Done>(converter.progress.value)
        for (r in results) {
            val kbx = KbxFormat.read(r.outputPath)
            assertEquals(48000 to 1, kbx.sampleRate to kbx.channels)
            // The watermark records the engine id, the speaker taken from the folder name and the
            // pitch shift used.
            assertEquals(listOf("RVC-v2", "alto", "12"), kbx.watermark!!.let { listOf(it.modelId, it.speakerName, "${it.pitchShift}") })
            // +12 semitones: the 220 Hz vocal comes out near 440 Hz all through, across the segment seam too
            val hz = svcToneHz(kbx.samples, 48000)
            // svcToneHz counts rising zero crossings over the whole clip, so a bad seam in the 40
            // s take would drag the average out of the 400 to 480 Hz window.
            assertTrue(hz in 400.0..480.0, "pitch $hz Hz")
        }
        converter.release()
    }

    @Test
    fun `inputs of the same name in different folders keep their own results`() = runBlocking {
        val converter = createVoiceConverter()
        converter.prepare(svcModelDir(File(dir, "alto")).absolutePath)
        // Both files are named take.wav, but their lengths differ (0.5 s and 1 s), so each output
        // can be traced to its input.
        val takes = listOf(svcToneWav(File(dir, "a/take.wav"), 220.0, 0.5), svcToneWav(File(dir, "b/take.wav"), 220.0, 1.0))

        val results = converter.convertBatch(takes)

        // If the two outputs overwrote each other, both would show the same length.
        assertEquals(listOf(5L, 10L), results.map { (KbxFormat.read(it.outputPath).durationMs + 50) / 100 })  // 0.5 s, 1 s
        converter.release()
    }

    @Test
    fun `a missing model folder fails in prepare and convert is refused`(): Unit = runBlocking {
        val converter = createVoiceConverter()
        // The folder does not exist, so prepare fails on the first required model it checks.
        val e = assertFailsWith<ConversionException> { converter.prepare(File(dir, "none").absolutePath) }
        // The message must name the missing HuBERT model file.
        assertTrue("hubert_v2.onnx" in e.message!!)
        assertIs<ConversionProgress.Error>(converter.progress.value)
        // After a failed prepare, convert throws instead of running.
        assertFailsWith<ConversionException> { converter.convert(svcToneWav(File(dir, "x.wav"), 220.0, 0.1)) }
    }
}
