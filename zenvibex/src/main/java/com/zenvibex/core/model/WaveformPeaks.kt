/*
 * Holds downsampled peak values for drawing a waveform. EMPTY has no peaks and every count set to
 * zero.
 */
package com.zenvibex.core.model

/**
 * 归一化波形峰值（0..1），每个峰值覆盖 [samplesPerPeak] 个采样。
 */
data class WaveformPeaks(
    val peaks: List<Float>,
    val samplesPerPeak: Int,
    val totalSamples: Long,
    val sampleRate: Int,
) {
    companion object {
        val EMPTY = WaveformPeaks(emptyList(), 0, 0L, 0)
    }
}
