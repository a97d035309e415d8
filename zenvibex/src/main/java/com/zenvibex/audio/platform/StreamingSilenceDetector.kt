package com.zenvibex.audio.platform

import com.zenvibex.core.audio.SilenceDetector
import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.Platform
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * 실시간 오디오 스트림을 처리하는 스트리밍 무음 감지기.
 *
 * RMS 기반 에너지 감지 로직.
 * 프레임 단위로 PCM 오디오를 피드하고, 최종적으로 무음 구간과 CutPoint를 반환한다.
 *
 * @property sensitivity 무음 판정 감도 (임계값 + 최소 무음 길이)
 * @property sampleRate 오디오 샘플레이트
 */
class StreamingSilenceDetector(
    private val sensitivity: SilenceDetector.Sensitivity,
    private val sampleRate: Int,
) {

    companion object {
        // 분석 윈도우 / 홉 길이
        private const val FRAME_DURATION_MS = 50
        /**
         * Half the window, so consecutive frames overlap by 50%.
         */
        private const val HOP_DURATION_MS = 25

        // 16비트 PCM 최대 진폭
        private const val MAX_PCM_AMPLITUDE = 32768.0

        // dBFS ↔ 선형 계산용 상수
        private const val LN_10 = 2.302585f  // ln(10)

        private const val MIN_SEGMENT_MS = 2000L

        // 노이즈 필터에서 병합할 무음 구간 사이의 최대 간격
        private const val MAX_NOISE_DURATION_MS = 10000
    }

    /**
     * At 44100 Hz this gives 2205 samples per window and 1102 per hop. Integer division drops the
     * .5, and timestamps use the truncated hop.
     */
    private val frameSize: Int = sampleRate * FRAME_DURATION_MS / 1000
    private val hopSize: Int = sampleRate * HOP_DURATION_MS / 1000
    private val thresholdDb: Float = sensitivity.thresholdDb

    // 프레임 버퍼 (frameSize 크기, hopSize 단위 shift)
    private val frameBuf = ShortArray(frameSize)
    private var bufCount: Int = 0    // 현재 버퍼에 쌓인 샘플 수
    /**
     * The first frame waits for a full window. After that, each frame needs only hopSize new
     * samples.
     */
    private var samplesToNextFrame: Int = frameSize  // 다음 프레임까지 남은 샘플 수

    // 무음 구간 추적
    private val silentSegments = mutableListOf<SilentSegment>()
    /**
     * -1 means no silent segment is open.
     */
    private var segmentStartMs: Long = -1L
    private var lastFrameWasSilent: Boolean = false
    private var frameIndex: Int = 0

    /**
     * PCM 프레임 하나를 피드한다.
     *
     * FRAME_DURATION_MS 크기의 윈도우를 HOP_DURATION_MS 단위로 이동시키며
     * 각 프레임의 RMS를 계산하고 무음 구간을 실시간 추적한다.
     *
     * @param samples 현재 처리할 16비트 PCM 배열
     * @param offset 배열 시작 오프셋
     * @param length 처리할 샘플 수
     */
    fun feed(samples: ShortArray, offset: Int, length: Int) {
        var i = offset
        val end = offset + length

        while (i < end) {
            // 버퍼에 남은 공간만큼 복사
            if (bufCount < frameSize) {
                val need = frameSize - bufCount
                val take = minOf(need, end - i)
                samples.copyInto(frameBuf, bufCount, i, i + take)
                bufCount += take
                i += take
                samplesToNextFrame -= take
            }

            // After a shift, bufCount is frameSize - hopSize, so the buffer fills exactly when
            // samplesToNextFrame reaches zero.
            if (bufCount >= frameSize && samplesToNextFrame <= 0) {
                processFrame()

                // 프레임을 hopSize만큼 왼쪽으로 shift (overlap 유지)
                val keep = frameSize - hopSize
                if (keep > 0) {
                    // Source and target ranges overlap in the same array, and copyInto allows
                    // that.
                    frameBuf.copyInto(frameBuf, 0, hopSize, hopSize + keep)
                }
                bufCount = keep
                samplesToNextFrame = hopSize
            }
        }
    }

    /**
     * 열려 있는 무음 구간을 닫고 무음 분석을 완료한다.
     *
     * 스트림 종료 시 호출하여 오픈 상태의 무음 구간을 닫고,
     * 노이즈 필터링 및 CutPoint 생성을 수행한다.
     *
     * @param totalDurationMs 전체 미디어 길이 (ms)
     * @return SilenceAnalysisResult (CutPoint + 원시 무음 구간)
     */
    fun finalize(totalDurationMs: Long): SilenceAnalysisResult {
        // 마지막 프레임이 무음이면 구간 종료
        if (lastFrameWasSilent && segmentStartMs >= 0L) {
            // The end is the start time of the frame after the last one processed.
            val endMs = frameIndexToMs(frameIndex)
            silentSegments.add(SilentSegment(segmentStartMs, endMs))
        }

        // minSilenceMs 미만의 짧은 구간 제거
        val minSilenceMs = sensitivity.minSilenceMs
        // A minSilenceMs of zero or less keeps every segment. Short segments are dropped before
        // merging, so they never bridge other segments.
        val longEnoughSegments = if (minSilenceMs > 0) {
            silentSegments.filter { it.endMs - it.startMs >= minSilenceMs }
        } else {
            silentSegments
        }

        // 노이즈 필터
        val filtered = filterNoiseSegments(longEnoughSegments, totalDurationMs)
        val cutPoints = generateCutPoints(filtered, totalDurationMs)
        return SilenceAnalysisResult(cutPoints = cutPoints, silentSegments = filtered)
    }

    private fun processFrame() {
        val rmsDb = calculateRmsDb(frameBuf, 0, frameSize)
        // An all-zero frame gives negative infinity and always counts as silent.
        val isSilent = rmsDb < thresholdDb
        val frameStartMs = frameIndexToMs(frameIndex)

        if (isSilent) {
            if (!lastFrameWasSilent) {
                // 무음 구간 시작
                segmentStartMs = frameStartMs
            }
        } else {
            if (lastFrameWasSilent && segmentStartMs >= 0L) {
                // 무음 구간 종료
                val endMs = frameIndexToMs(frameIndex)
                silentSegments.add(SilentSegment(segmentStartMs, endMs))
                segmentStartMs = -1L
            }
        }

        lastFrameWasSilent = isSilent
        frameIndex++
    }

    private fun frameIndexToMs(frameIdx: Int): Long {
        return (frameIdx.toLong() * hopSize * 1000L / sampleRate).coerceAtLeast(0L)
    }

    // 구간의 RMS를 dBFS로 계산
    private fun calculateRmsDb(pcm: ShortArray, start: Int, end: Int): Float {
        var sumSquares = 0.0
        val count = end - start
        if (count <= 0) return Float.NEGATIVE_INFINITY

        for (i in start until end) {
            val sample = pcm[i].toDouble()
            sumSquares += sample * sample
        }

        val rms = sqrt(sumSquares / count)
        return if (rms > 0.0) {
            // dBFS = 20·log10(rms / 32768). An rms of 3277 gives about -20 dBFS.
            20f * ln(rms / MAX_PCM_AMPLITUDE).toFloat() / LN_10
        } else {
            Float.NEGATIVE_INFINITY
        }
    }

    // 간격이 짧은 무음 구간을 이전 구간과 병합하는 노이즈 필터
    private fun filterNoiseSegments(
        segments: List<SilentSegment>,
        totalDurationMs: Long,
    ): List<SilentSegment> {
        if (segments.isEmpty()) return segments
        val result = mutableListOf<SilentSegment>()
        var prevEndMs = 0L

        for (segment in segments) {
            // The gap is the sound since the previous segment ended. For example, 3000–4000 and
            // 6000–7000 ms have a 2000 ms gap and merge into 3000–7000. A gap of 0, or of 10000 ms
            // or more, starts a new segment, and the first segment never merges.
            val gapMs = segment.startMs - prevEndMs
            if (gapMs in 1 until MAX_NOISE_DURATION_MS && result.isNotEmpty()) {
                // 이전 구간과 병합
                val last = result.removeAt(result.lastIndex)
                result.add(last.copy(endMs = segment.endMs))
            } else {
                result.add(segment)
            }
            prevEndMs = segment.endMs
        }
        return result
    }

    // 시작/끝 부근을 제외한 무음 구간의 중앙에 CutPoint 생성
    private fun generateCutPoints(
        segments: List<SilentSegment>,
        totalDurationMs: Long,
    ): List<CutPoint> {
        if (segments.isEmpty()) return emptyList()

        val points = mutableListOf<CutPoint>()

        for (segment in segments) {
            // Segments that start in the first 2000 ms or end in the last 2000 ms get no cut. A
            // totalDurationMs of zero or less turns off the end check.
            val isAtStart = segment.startMs <= MIN_SEGMENT_MS
            val isAtEnd = totalDurationMs > 0 && segment.endMs >= totalDurationMs - MIN_SEGMENT_MS

            if (!isAtStart && !isAtEnd) {
                // Midpoint, e.g. 3000–7000 ms gives 5000 ms.
                val cutPositionMs = (segment.startMs + segment.endMs) / 2
                points.add(
                    CutPoint(
                        id = Platform.randomUUIDString(),
                        positionMs = cutPositionMs.coerceAtLeast(0L),
                        isSilentCut = true,
                        isManual = false,
                    )
                )
            }
        }

        return points.sortedBy { it.positionMs }
    }
}
