/*
 * Checks VoiceActivityDetector on espeak-ng speech padded with 1 s of silence on each side, using
 * the Silero model. It must return a single segment that follows the voiced span. It also checks
 * the rules mergeAndRescueSegments applies to short gaps and short segments.
 */
package com.zenvibex.audio.platform

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class VoiceActivityDetectorTest {
    @TempDir lateinit var dir: File

    @Test
    fun `detect finds one segment around the speech`() {
        val speech = SpeechTestData.speech(dir, 16000)
        // Sample indices of the first and last samples above 0.01.
        val (first, last) = SpeechTestData.voicedSpan(speech)
        // 16000 zero samples are 1 s at 16 kHz, so the expected times are 1000 ms plus the sample
        // index / 16.
        val audio = FloatArray(16000) + speech + FloatArray(16000)
        // use closes the detector even if detect throws.
        val segments = VoiceActivityDetector(SpeechTestData.layVadModel(dir)).use { it.detect(audio, 16000) }
        assertEquals(1, segments.size, "$segments")
        assertEquals(1000.0 + first / 16, segments[0].startMs.toDouble(), 150.0)
        // The end gets a looser 300 ms tolerance than the start's 150 ms.
        assertEquals(1000.0 + last / 16, segments[0].endMs.toDouble(), 300.0)
    }

    @Test
    fun `short gaps merge and short segments fold into the nearer neighbour within 2 s`() {
        // Turns the values into start and end pairs. In the first case, 0-1000 and 1200-2000 merge
        // into 0-2000, and 3000-3200 (1000 ms after 2000, 500 ms before 3700) joins 3700-5000 to
        // give 3000-5000.
        fun merge(vararg ms: Long) = VoiceActivityDetector.mergeAndRescueSegments(
            ms.toList().chunked(2) { VadSegment(it[0], it[1]) }
        ).map { it.startMs to it.endMs }
        // Gap 200 < 300 merges; 3000-3200 is nearer the next; 9000-9100 is over 2 s from any neighbour.
        assertEquals(
            listOf(0L to 2000L, 3000L to 5000L, 9000L to 9100L),
            merge(0, 1000, 1200, 2000, 3000, 3200, 3700, 5000, 9000, 9100),
        )
        // Equal gaps: the previous segment takes it.
        assertEquals(listOf(0L to 1700L, 2200L to 3000L), merge(0, 1000, 1500, 1700, 2200, 3000))
    }
}
