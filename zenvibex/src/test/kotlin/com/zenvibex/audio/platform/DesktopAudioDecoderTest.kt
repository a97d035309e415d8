/*
 * Checks that the decoder from createAudioDecoder turns a 1 s 44.1 kHz stereo WAV into 22050 Hz
 * mono samples that are the mean of the channels, and returns null for a missing file.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class DesktopAudioDecoderTest {

    @Test
    fun `P5 a 1 s 44_1 kHz stereo WAV gives 22050 mono samples at 22050 Hz, a missing file null`() = runBlocking {
        val dir = Files.createTempDirectory("decoder").toFile()
        val wav = File(dir, "tone.wav").absolutePath
        // Left at 0.5, right silent: the mono mix is their mean.
        WavWriter.write(wav, FloatArray(88200) { if (it % 2 == 0) 0.5f else 0f }, 44100, 2)

        val audio = createAudioDecoder().decode(wav)!!
        // The 44100 frames halve to 22050 mono samples at 22050 Hz.
        assertEquals(listOf(22050, 22050, 1), listOf(audio.pcmData.size, audio.sampleRate, audio.channels))
        assertEquals(1000, audio.durationMs)
        // The mean of 0.5 and 0 is 0.25.
        assertEquals(0.25, audio.pcmData.average(), 0.01)
        assertNull(createAudioDecoder().decode(File(dir, "missing.wav").absolutePath))
    }
}
