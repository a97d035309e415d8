/*
 * Drives AlbumLoudnessNormalizer with synthetic 16-bit little-endian square waves, whose RMS
 * equals their peak. computeGains should pull each track toward the album's median RMS, let a gain
 * rise only as far as the track's peak allows, and keep silence at unity. normalizeAll and
 * applyGain are checked on the resulting levels.
 */
package com.zenvibex.audio.platform

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class AlbumLoudnessNormalizerTest {

    /** A square wave of the given level, so its RMS and peak are both [level]. */
    private fun pcm(level: Float, n: Int = 1000): ByteArray {
        val buf = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Samples alternate sign every sample. For example, level 0.1 gives ±3276.
        repeat(n) { buf.putShort(((if (it % 2 == 0) level else -level) * 32768).toInt().toShort()) }
        return buf.array()
    }

    /**
     * Reads only the first sample, which for these waves is the positive level.
     */
    private fun level(pcm: ByteArray) = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).short / 32768f

    @Test
    fun `tracks of RMS 0_1 and 0_2 meet at their median`() {
        val gains = AlbumLoudnessNormalizer.computeGains(listOf(pcm(0.1f), pcm(0.2f)))
        // The median of 0.1 and 0.2 is 0.15, so the gains are 0.15/0.1 = 1.5 and 0.15/0.2 = 0.75.
        assertEquals(1.5f, gains[0], 1e-3f)
        assertEquals(0.75f, gains[1], 1e-3f)
        val out = AlbumLoudnessNormalizer.normalizeAll(listOf(pcm(0.1f), pcm(0.2f)))
        out.forEach { assertEquals(0.15f, level(it), 1e-3f) }
    }

    @Test
    fun `the peak caps a gain, silence and a lone track keep unity`() {
        val silent = pcm(0f)
        // median of 0.1, 0.6, 0.9 is 0.6; the 0.1 track would need 6, its peak allows 9.8; 0.9 may only fall
        val gains = AlbumLoudnessNormalizer.computeGains(listOf(pcm(0.1f), pcm(0.6f), pcm(0.9f), silent))
        listOf(6f, 1f, 0.667f, 1f).zip(gains).forEach { (want, got) -> assertEquals(want, got, 2e-3f) }
        val peaky = pcm(0.1f) + pcm(0.5f, 2) // RMS ≈ 0.1, peak 0.5
        // The short 0.5 burst barely moves the RMS but sets the peak, so the gain is capped at
        // 0.98/0.5 = 1.96.
        assertEquals(0.98f / 0.5f, AlbumLoudnessNormalizer.computeGains(listOf(peaky, pcm(0.9f)))[0], 1e-3f)
        val lone = pcm(0.1f)
        // When the only other track is silent, normalizeAll hands back the lone track's own array,
        // not a scaled copy.
        assertSame(lone, AlbumLoudnessNormalizer.normalizeAll(listOf(lone, silent))[0])
        // 0.6 × 3 would be 1.8, so the expected reading of full scale shows that the result is
        // clamped.
        assertEquals(1f, level(AlbumLoudnessNormalizer.applyGain(pcm(0.6f), 3f)), 1e-3f)
    }
}
