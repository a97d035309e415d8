/*
 * Checks DesktopPracticeMicRecorder's start, stop and cancel, feeding capture from a raw file
 * whose path comes from the ZV_SOUND_IN environment variable.
 */
package com.zenvibex.audio.practice

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class DesktopPracticeMicRecorderTest {

    @Test
    fun `start and stop give the captured samples at the line's rate`() {
        // 声卡替身：采集读 sound-in.raw（16-bit LE mono）
        val shorts = ShortArray(44100) { (sin(it * 0.06) * 16000).toInt().toShort() }
        // Two bytes per sample, little-endian, matching the 16-bit format the capture reads.
        val bytes = ByteBuffer.allocate(shorts.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        shorts.forEach { bytes.putShort(it) }
        File(System.getenv("ZV_SOUND_IN")).apply { parentFile.mkdirs() }.writeBytes(bytes.array())
        val recorder = DesktopPracticeMicRecorder()

        recorder.start()
        Thread.sleep(50)
        val take = recorder.stop()

        assertEquals(44100, take.sampleRate)
        // Each short maps to short / 32768, so 16000 becomes about 0.488. copyOf trims or
        // zero-pads pcm to 44100 samples before the comparison.
        assertContentEquals(FloatArray(shorts.size) { shorts[it] / 32768f }, take.pcm.copyOf(shorts.size))
        assertFalse(recorder.isRecording)
    }

    @Test
    fun `stop fails without a start and after a cancel`() {
        val recorder = DesktopPracticeMicRecorder()
        assertFailsWith<IllegalStateException> { recorder.stop() }

        recorder.start()
        recorder.cancel()

        assertFalse(recorder.isRecording)
        // After cancel the take is gone, so stop throws as if recording had never started.
        assertFailsWith<IllegalStateException> { recorder.stop() }
    }
}
