/*
 * Writes takes with DesktopPracticeRecordingWriter into a temp directory and checks that
 * PracticeRecordingLocator.resolve finds them by song, sentence index and attempt time, or by the
 * attempt's stored path.
 */
package com.zenvibex.audio.practice

import java.io.File
import java.nio.file.Files
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PracticeRecordingLocatorTest {

    private val dir = Files.createTempDirectory("recordings").toFile()
    private val writer = DesktopPracticeRecordingWriter(dir)
    /**
     * 4800 samples, 0.1 s at 48000 Hz.
     */
    private val tone = FloatArray(4800) { (0.5 * sin(it * 0.05)).toFloat() }

    private fun attempt(index: Int, timestampMs: Long, path: String? = null) =
        PracticeAttempt(index, timestampMs, 80f, "A", 80f, 80f, 80f, recordingPath = path)

    @Test
    fun `the writer's file is found by the locator from the attempt's timestamp`() {
        val path = writer.save("歌:名", 3, tone, 48000)

        val wav = assertNotNull(PracticeRecordingLocator.resolve("歌:名", attempt(3, System.currentTimeMillis()), tone, dir))

        // The colon in the song name becomes an underscore, followed by the sentence index.
        assertTrue(File(path).name.startsWith("歌_名_3_"))
        assertEquals(48000, wav.sampleRate)
        assertEquals(tone.size, wav.monoPcm.size)
        // The round trip keeps every sample within 1e-4.
        assertTrue(tone.indices.all { kotlin.math.abs(tone[it] - wav.monoPcm[it]) < 1e-4f })
    }

    @Test
    fun `a silent take, another sentence or a far timestamp is not found`() {
        writer.save("歌", 0, FloatArray(4800), 48000)
        writer.save("歌", 1, tone, 48000)
        val now = System.currentTimeMillis()

        // The silent sentence-0 take is not matched even at the current time. Sentence 2 has no
        // file, and sentence 1 sixty seconds later is too far off.
        assertNull(PracticeRecordingLocator.resolve("歌", attempt(0, now), tone, dir))
        assertNull(PracticeRecordingLocator.resolve("歌", attempt(2, now), tone, dir))
        assertNull(PracticeRecordingLocator.resolve("歌", attempt(1, now + 60_000), tone, dir))
        // 记录里的确切路径优先，即使时间戳对不上
        val exact = writer.save("歌", 5, tone, 48000)
        assertNotNull(PracticeRecordingLocator.resolve("歌", attempt(5, 0, exact), tone, dir))
    }
}
