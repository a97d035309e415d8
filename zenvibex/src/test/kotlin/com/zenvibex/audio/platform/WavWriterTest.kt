/*
 * Checks WavWriter's 16-bit output. write scales the whole signal down when its peak is above 0.99
 * and keeps it unchanged otherwise. writePcmSegment copies frames from a stream after skipping a
 * start offset, stops at the stream's end, and writes only a header when the offset is past the
 * end.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import javax.sound.sampled.AudioSystem
import kotlin.test.Test
import kotlin.test.assertEquals

class WavWriterTest {

    private val dir = Files.createTempDirectory("wav").toFile()

    /**
     * Reads the data of a WAV as little-endian 16-bit samples through AudioSystem.
     */
    private fun shorts(path: String): List<Short> {
        val bytes = AudioSystem.getAudioInputStream(File(path)).use { it.readAllBytes() }
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return List(buf.remaining()) { buf.get() }
    }

    @Test
    fun `a peak above 0_99 scales the whole signal down, a lower one is kept`() {
        val loud = File(dir, "loud.wav").absolutePath
        val quiet = File(dir, "quiet.wav").absolutePath
        WavWriter.write(loud, floatArrayOf(0.5f, -1.98f))
        WavWriter.write(quiet, floatArrayOf(0.5f, -0.9f), 22050, 1)

        // Peak 1.98 scales by 0.5 to a 0.99 peak: 0.25 × 32767 truncates to 8191 and −0.99 × 32767
        // to −32439.
        assertEquals(listOf<Short>(8191, -32439), shorts(loud))
        // Peak 0.9 stays as is: 0.5 × 32767 truncates to 16383 and −0.9 × 32767 to −29490.
        assertEquals(listOf<Short>(16383, -29490), shorts(quiet))
        val format = AudioSystem.getAudioFileFormat(File(quiet)).format
        assertEquals(22050f to 1, format.sampleRate to format.channels)
    }

    @Test
    fun `a PCM segment skips its start frames and stops at the stream's end`() {
        val src = File(dir, "src.wav").absolutePath
        // Ten samples rising 0.0, 0.1, … 0.9.
        WavWriter.write(src, FloatArray(10) { it / 10f }, 44100, 1)
        val out = File(dir, "seg.wav").absolutePath

        // Skips 7 frames and asks for 5, but only 3 remain, so the copy stops at the stream's end.
        AudioSystem.getAudioInputStream(File(src)).use { WavWriter.writePcmSegment(out, it, 7, 5, 44100, 1) }
        assertEquals(shorts(src).drop(7), shorts(out))
        AudioSystem.getAudioInputStream(File(src)).use { WavWriter.writePcmSegment(out, it, 12, 5, 44100, 1) }
        // An offset of 12 is past the 10 frames, leaving a 44-byte file: the WAV header with no
        // data.
        assertEquals(44L, File(out).length())
    }
}
