/*
 * Tests FallbackVoiceConverter wrapping SoulxVoiceConverter with OnnxVoiceConverter: a working
 * adapter run gives the SoulX output with no fallback reason, and a missing or failing adapter
 * gives the RVC output and sets lastFallbackReason. The fields build a temporary model folder, a
 * 220 Hz half-second vocal and the output file expected from the RVC path for that vocal.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FallbackVoiceConverterTest {

    private val dir = Files.createTempDirectory("soulx").toFile()
    private val modelDir = svcModelDir(File(dir, "voice")).absolutePath
    private val vocal = svcToneWav(File(dir, "soulxVocal.wav"), 220.0, 0.5)
    private val converted = svcConvertedKbx(vocal)

    /**
     * SoulX is pointed at the Python adapter script in the stubs folder, run with the system
     * python3 on the CPU.
     */
    private fun withAdapter() = FallbackVoiceConverter(
        SoulxVoiceConverter(File("../stubs/python/soulx_adapter.py").absolutePath, "/usr/bin/python3", "/usr/bin/python3", "cpu"),
        OnnxVoiceConverter(),
    )

    @Test
    fun `the quality engine converts through the SoulX adapter, or through RVC when no adapter is installed`() = runBlocking<Unit> {
        // Without an adapter, the SOULX kind still returns the fallback decorator, whose
        // conversion ends at the RVC output with a reason recorded.
        val noAdapter = createVoiceConverter(VoiceEngineKind.SOULX)
        assertIs<FallbackVoiceConverter>(noAdapter)
        noAdapter.prepare(modelDir)
        assertEquals(converted.absolutePath, noAdapter.convert(vocal).outputPath)
        assertNotNull(noAdapter.lastFallbackReason)

        // A reference tone in the model folder; the second test shows a silent one makes the
        // adapter fail.
        svcToneWav(File(modelDir, "reference.wav"), 330.0, 0.5, amp = 0.2f)
        val soulx = withAdapter()
        soulx.prepare(modelDir)
        val seen = mutableListOf<ConversionProgress>()
        // The Unconfined collector records each progress value as it is emitted until it is
        // cancelled after convert.
        val watch = launch(Dispatchers.Unconfined) { soulx.progress.collect { seen += it } }
        val result = soulx.convert(vocal, pitchShift = 12)
        watch.cancel()
        assertNull(soulx.lastFallbackReason)
        // the adapter's phases show through the decorator, which ends as SoulX does: Idle
        assertTrue(seen.any { it is ConversionProgress.Running }, "progress $seen")
        assertEquals(ConversionProgress.Idle, soulx.progress.value)
        assertTrue(File(result.outputPath).name.startsWith("soulx_out_"))
        val out = KbxFormat.read(result.outputPath)
        // the adapter's WAV, read at its own rate: the input an octave up (--pitch-shift 12)
        assertEquals(16000, out.sampleRate)
        // 220 Hz raised 12 semitones is 440 Hz; the 430..450 window allows for pitch-estimate
        // error.
        assertTrue(svcToneHz(out.samples, 16000) in 430.0..450.0)
        // the adapter's WAV is read and let go: no descriptor of this process still points at it
        val wav = result.outputPath.removeSuffix(".kbx") + ".wav"
        // Lists the targets of this process's open descriptors through Linux's /proc/self/fd
        // links.
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { "${Files.readSymbolicLink(it.toPath())}" }.getOrNull() }
        assertEquals(emptyList(), open.filter { it.startsWith(wav) })
        File(result.outputPath).delete()
    }

    @Test
    fun `a failing adapter run falls back to RVC, prepared on the spot`() = runBlocking {
        WavWriter.write(File(modelDir, "reference.wav").absolutePath, FloatArray(8000), 16000, 1)  // silent: the adapter fails
        val soulx = withAdapter()
        soulx.prepare(modelDir)
        // Deleting the expected output first means the returned path must be a file the fallback
        // writes anew.
        converted.delete()
        assertEquals(converted.absolutePath, soulx.convert(vocal).outputPath)
        assertTrue("SoulX" in soulx.lastFallbackReason!!)
    }
}
