/*
 * Checks PitchDetector at 16 kHz. A 768-sample 220 Hz sine must give 220 ± 1 Hz, while silence,
 * frames too short for the lowest pitch and tones below the minimum frequency must give null. It
 * also checks the MIDI conversions and note names.
 */
package com.zenvibex.audio.platform

import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class PitchDetectorTest {

    /**
     * Sine at amplitude 0.5; n samples, starting at phase 0.
     */
    private fun tone(hz: Double, n: Int, rate: Int) = FloatArray(n) { (0.5 * sin(2 * PI * hz * it / rate)).toFloat() }

    @Test
    fun `a 220 Hz frame is detected and silence is not`() {
        val detector = PitchDetector(16000)
        // 768 samples at 16 kHz is 48 ms, about 10.6 periods of 220 Hz.
        assertEquals(220f, assertNotNull(detector.detect(tone(220.0, 768, 16000))), 1f)
        assertNull(detector.detect(FloatArray(768)))
        // shorter than two periods of the lowest pitch (2 × 200 lags at 16 kHz)
        assertNull(detector.detect(tone(220.0, 399, 16000)))
        // 60 Hz is below minFreq, 80 Hz
        assertNull(detector.detect(tone(60.0, 800, 16000)))
        // A4 at 440 Hz is MIDI 69, and 81 is one octave above it, so 880 Hz.
        assertEquals(69f, PitchDetector.freqToMidi(440f), 1e-4f)
        assertEquals(880f, PitchDetector.midiToFreq(81f), 1e-2f)
        assertEquals("C4", PitchDetector.midiToNoteName(60))
        // Note names use sharps: 58 is two semitones below C4.
        assertEquals("A#3", PitchDetector.midiToNoteName(58))
    }
}
