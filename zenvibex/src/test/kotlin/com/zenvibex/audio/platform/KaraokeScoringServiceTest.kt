/*
 * Tests KaraokeScoringService on generated sine tones: whole-clip scoring of pitch and grade,
 * scoring one sentence against its time window of a reference, loading a KBX reference, and
 * scoring two WAV files at different sample rates.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class KaraokeScoringServiceTest {

    private val dir = Files.createTempDirectory("score").toFile()
    private val service = KaraokeScoringService(parallelism = 2)

    private fun tone(hz: Double, seconds: Double, rate: Int = 44100) =
        FloatArray((seconds * rate).toInt()) { (0.4 * sin(2 * PI * hz * it / rate)).toFloat() }

    @Test
    fun `a sung tone is scored against the reference`() {
        val ref = tone(440.0, 1.0)
        val same = service.scorePcm(ref, tone(440.0, 1.0), 44100)
        assertEquals('S', same.grade)
        assertEquals(100f, same.pitchScore, 1f)
        // an octave up is the same note
        assertEquals(100f, service.scorePcm(ref, tone(880.0, 1.0), 44100).pitchScore, 1f)
        val sharp = service.scorePcm(ref, tone(466.16, 1.0), 44100)
        // 466.16 Hz is 440 × 2^(1/12), one semitone sharp, scored near two thirds.
        assertEquals(100f * 2 / 3, sharp.pitchScore, 2f)
        assertTrue(sharp.total < same.total)
        // All-zero samples give a total of 0 and grade D.
        val silent = service.scorePcm(ref, FloatArray(ref.size), 44100)
        assertEquals(0f, silent.total)
        assertEquals('D', silent.grade)
    }

    @Test
    fun `a sentence is scored against its own window of the reference`() {
        // 1 s of E5, then 1 s of A4
        val ref = tone(660.0, 1.0) + tone(440.0, 1.0)
        val user = tone(440.0, 1.0, 16000)
        // The 1000..2000 ms window of ref is the A4 second; resampleUserPcm converts the 16 kHz
        // input first, while the next overload takes the rate and converts itself.
        assertEquals('S', service.scoreSentence(ref, 1000, 2000, service.resampleUserPcm(user, 16000)).grade)
        assertEquals('S', service.scoreSentence(ref, 1000, 2000, user, 16000).grade)
        // The 0..1000 ms window is the 660 Hz tone, so a 440 Hz sentence scores under 10.
        assertTrue(service.scoreSentence(ref, 0, 1000, user, 16000).pitchScore < 10f)
        // a sentence past the end of the reference, or no reference at all, has nothing to match
        assertEquals(0f, service.scoreSentence(ref, 2000, 3000, user, 16000).total)
        assertEquals(0f, service.scoreSentence(FloatArray(0), 0, 1000, user, 16000).total)

        val kbx = File(dir, "vocals.kbx").absolutePath
        // Each sample is duplicated into interleaved stereo at 48 kHz.
        val stereo48k = (tone(660.0, 1.0, 48000) + tone(440.0, 1.0, 48000)).flatMap { listOf(it, it) }.toFloatArray()
        KbxFormat.write(kbx, stereo48k, 48000, 2, 2000)
        // Loading downmixes and resamples to 88200 samples, the length of ref at 44.1 kHz.
        assertEquals(ref.size, service.loadReferenceMonoPcm(kbx).size)
        assertEquals('S', service.scoreSentenceWithKbxReference(kbx, 1000, 2000, user, 16000).grade)
        // The user's 1 s covers half of the 2 s reference, so coverage is about 50.
        assertEquals(50f, service.scoreWithKbxReference(kbx, user, 16000).coverageScore, 3f)
    }

    @Test
    fun `two files are scored`() {
        val ref = File(dir, "ref.wav").absolutePath
        val user = File(dir, "user.wav").absolutePath
        WavWriter.write(ref, tone(440.0, 1.5), 44100, 1)
        WavWriter.write(user, tone(440.0, 1.5, 48000), 48000, 1)
        assertEquals('S', service.scoreFiles(ref, user).grade)
    }
}
