package com.zenvibex.audio.platform

import com.zenvibex.core.model.WaveformPeaks
import kotlin.math.abs

/**
 * 실시간 PCM 스트림에서 파형 피크를 추출하는 클래스.
 *
 * windowSize 단위로 최대 진폭을 수집하고,
 * 가변 길이 배열을 다운샘플링 + 정규화 처리한다.
 *
 * @property targetPeakCount 최종 출력 피크 개수 (기본 2000)
 * @property windowSize 피크 추출 윈도우 크기 (기본 256)
 */
class StreamingWaveformAnalyzer(
    private val targetPeakCount: Int = 2000,
    private val windowSize: Int = 256,
) {

    // 가변 길이 피크 버퍼
    private var rawPeaks = FloatArray(65536)
    private var rawPeakCount = 0

    // 현재 윈도우의 최대값
    private var currentWindowMax = 0f
    private var currentWindowCount = 0

    // 전체 최대값 (정규화용)
    private var globalMax = 0f
    private var totalSamples = 0L

    /**
     * PCM 프레임을 피드한다.
     *
     * @param samples 현재 처리할 16비트 PCM 배열
     * @param offset 배열 시작 오프셋
     * @param length 처리할 샘플 수
     */
    fun feed(samples: ShortArray, offset: Int, length: Int) {
        val end = offset + length
        for (i in offset until end) {
            // Converted to Float before abs, so -32768 yields 32768.
            val absVal = abs(samples[i].toFloat())
            if (absVal > currentWindowMax) currentWindowMax = absVal
            currentWindowCount++

            if (currentWindowCount >= windowSize) {
                appendRawPeak(currentWindowMax)
                if (currentWindowMax > globalMax) globalMax = currentWindowMax
                currentWindowMax = 0f
                currentWindowCount = 0
            }
        }
        totalSamples += length.toLong()
    }

    /**
     * 추출 완료 후 피크를 처리하여 WaveformPeaks를 반환한다.
     *
     * @param sampleRate 오디오 샘플레이트 (WaveformPeaks 메타데이터용)
     * @return 정규화된 파형 피크 (EMPTY 가능)
     */
    fun finalize(sampleRate: Int): WaveformPeaks {
        // 나머지 윈도우 피크 추가
        if (currentWindowCount > 0) {
            // A trailing partial window still adds a peak: 1000 samples with windowSize 256 give 4
            // peaks.
            appendRawPeak(currentWindowMax)
            if (currentWindowMax > globalMax) globalMax = currentWindowMax
        }

        if (rawPeakCount == 0 || totalSamples == 0L) return WaveformPeaks.EMPTY

        // The copy is skipped only when the buffer is exactly full.
        val raw = if (rawPeakCount == rawPeaks.size) rawPeaks else rawPeaks.copyOf(rawPeakCount)

        // 다운샘플링 + 정규화
        val downsampled = downsample(raw, targetPeakCount)
        val normalized = normalize(downsampled)

        // A truncated average over the output peaks, not windowSize. For example, 1,000,000
        // samples into 2000 peaks gives 500.
        val samplesPerPeak = if (normalized.isNotEmpty())
            (totalSamples / normalized.size).toInt()
        else 0

        return WaveformPeaks(
            peaks = normalized.toList(),
            samplesPerPeak = samplesPerPeak,
            totalSamples = totalSamples,
            sampleRate = sampleRate,
        )
    }

    private fun appendRawPeak(peak: Float) {
        if (rawPeakCount >= rawPeaks.size) {
            // Doubling keeps appends amortized constant time.
            rawPeaks = rawPeaks.copyOf(rawPeaks.size * 2)
        }
        rawPeaks[rawPeakCount++] = peak
    }

    // 구간별 최대값으로 다운샘플링
    private fun downsample(peaks: FloatArray, targetCount: Int): FloatArray {
        if (peaks.isEmpty()) return FloatArray(0)
        if (peaks.size <= targetCount) return peaks.copyOf()

        val result = FloatArray(targetCount)
        // Buckets have a fractional width: 4500 raw peaks into 2000 gives 2.25. Each bucket ends
        // where the next begins, so none overlap.
        val segmentSize = peaks.size.toFloat() / targetCount
        for (i in 0 until targetCount) {
            val start = (i * segmentSize).toInt()
            val end = minOf(((i + 1) * segmentSize).toInt(), peaks.size)
            var maxVal = 0f
            for (j in start until end) {
                if (peaks[j] > maxVal) maxVal = peaks[j]
            }
            result[i] = maxVal
        }
        return result
    }

    // 전체 최대값 기준으로 0~1 범위 정규화
    private fun normalize(peaks: FloatArray): FloatArray {
        if (peaks.isEmpty()) return FloatArray(0)
        // When globalMax is at most 1, raw values already lie in 0..1. This also avoids dividing
        // by zero on silence.
        if (globalMax <= 1.0f) return peaks

        val result = FloatArray(peaks.size)
        for (i in peaks.indices) {
            // Each output is a maximum of raw peaks, so the largest one becomes exactly 1.
            result[i] = (peaks[i] / globalMax).coerceIn(0f, 1f)
        }
        return result
    }
}
