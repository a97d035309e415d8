/*
 * Scores a sung take against a reference recording by turning each PCM buffer into a per-frame
 * pitch track, where null marks an unvoiced frame. The two tracks are aligned frame by frame over
 * the reference track's length. score drives the whole flow: it extracts both tracks, then calls
 * octaveAwareDeviation on each frame where both tracks are voiced. It derives pitch, rhythm and
 * coverage sub-scores and combines them with weights 0.6, 0.25 and 0.15. One detector and one
 * lazily created pool are kept per instance and reused by every call.
 */
package com.zenvibex.audio.platform

import com.zenvibex.core.platform.PlatformLog
import java.util.concurrent.Callable
import java.util.concurrent.ForkJoinPool
import java.util.stream.Collectors
import kotlin.math.abs

/**
 * 卡拉OK多维度评分器。
 *
 * 评分维度：
 * 1. 音准（Pitch Accuracy）— 参考音与用户音在 MIDI 尺度偏差
 *    - 使用八度自适应修正（不将八度差错当成跑调）
 * 2. 节奏（Rhythm Timing）— 有声/静音判断的时序 F1 分数
 * 3. 覆盖度（Vocal Coverage）— 参考有声帧中用户也有声的比例
 *
 * 性能：
 * - parallelism > 1 时，参考音和用户音的 pitch 检测使用 parallel stream 并行计算
 * - 逐帧没有数据依赖，天然适合并行
 *
 * 评分等级：S(≥90) / A(≥80) / B(≥70) / C(≥60) / D(<60)
 */
class KaraokeScorer(
    private val sampleRate: Int,
    private val frameSize: Int = KaraokeScoringConfig.DEFAULT_FRAME_SIZE,
    private val hopSize: Int = KaraokeScoringConfig.DEFAULT_HOP_SIZE,
    /** 并行线程数（默认 1，即串行） */
    private val parallelism: Int = 1,
) {
    /**
     * Used for both tracks and, in parallel mode, called from several pool threads at once.
     */
    private val detector = PitchDetector(sampleRate)
    /** 延迟初始化的并行线程池 */
    private val forkJoinPool = lazy {
        // Created on first extraction and only when parallelism > 1; otherwise it stays null and
        // extraction runs serially.
        if (parallelism > 1) ForkJoinPool(parallelism) else null
    }

    data class ScoreResult(
        val total: Float,
        val pitchScore: Float,
        val rhythmScore: Float,
        val coverageScore: Float,
        val frameCount: Int,
        val matchedFrames: Int,
        /** 音准平均偏差（半音），用于诊断 */
        val avgDeviation: Float,
    ) {
        /**
         * Thresholds are checked from the highest down, so a total of 89.9 gives 'A'.
         */
        val grade: Char get() = when {
            total >= 90 -> 'S'
            total >= 80 -> 'A'
            total >= 70 -> 'B'
            total >= 60 -> 'C'
            else -> 'D'
        }
    }

    fun score(reference: FloatArray, user: FloatArray): ScoreResult {
        val scoreStart = System.nanoTime()
        val t0 = System.nanoTime()
        val refTrack = extractPitchTrack(reference)
        val tRef = System.nanoTime()
        val userTrack = extractPitchTrack(user)
        val tUser = System.nanoTime()

        PlatformLog.i(TAG,
            "  音高检测: 参考=${refTrack.size}帧(${(tRef-t0)/1_000_000}ms), " +
            "用户=${userTrack.size}帧(${(tUser-tRef)/1_000_000}ms)")

        val frameCount = refTrack.size
        if (frameCount == 0) {
            PlatformLog.w(TAG, "  参考音频帧数为 0，返回零分")
            return ScoreResult(0f, 0f, 0f, 0f, 0, 0, 0f)
        }

        // 以参考轨道长度为准，用户轨道可能较短，缺失帧视为无声
        val refVoiced = refTrack.map { it != null }

        // 填充用户轨道到对齐长度
        val userPadded = userTrack + List(maxOf(0, frameCount - userTrack.size)) { null }
        // Only indexes below frameCount are read by the loops, but user frames beyond the
        // reference length remain in this list.
        val userVoicedPadded = userPadded.map { it != null }

        // --- 逐帧匹配 ---
        val tMatchStart = System.nanoTime()
        var matchedFrames = 0
        var totalDeviation = 0f // 总半音偏差

        for (i in 0 until frameCount) {
            val refPitch = refTrack[i]
            val userPitch = userPadded[i]

            if (refPitch != null && userPitch != null) {
                matchedFrames++
                val refMidi = PitchDetector.freqToMidi(refPitch)
                val userMidi = PitchDetector.freqToMidi(userPitch)
                val devSemi = octaveAwareDeviation(refMidi, userMidi)
                // The average deviation maps linearly onto the pitch score; for example, an
                // average of 0.75 semitones gives (3 - 0.75) / 3 * 100 = 75, and 3 or more
                // semitones gives 0.
                totalDeviation += abs(devSemi)
            }
        }
        val tMatchEnd = System.nanoTime()

        // 音准分数：基于平均半音偏差
        val avgDev = if (matchedFrames > 0) totalDeviation / matchedFrames else 0f
        // 线性映射：0 半音偏差 = 100 分，3 半音偏差 = 0 分
        val pitchScore = if (matchedFrames > 0) {
            ((3f - avgDev) / 3f * 100f).coerceIn(0f, 100f)
        } else 0f

        // --- 节奏评分（F1） ---
        val refVoicedCount = refVoiced.count { it }
        // Counts every user frame, including any past the reference end, so a longer user take
        // lowers precision even though overlapCount cannot see those frames.
        val userVoicedCount = userVoicedPadded.count { it }
        val overlapCount = (0 until frameCount).count { i ->
            refVoiced[i] && userVoicedPadded[i]
        }
        // Example: 100 reference voiced frames, 80 user voiced frames and 60 overlapping give
        // precision 0.75 and recall 0.6. The F1 score is 2 * 0.45 / 1.35, about 66.7, and coverage
        // is 60.
        val rhythmScore = if (refVoicedCount > 0 && userVoicedCount > 0) {
            val precision = overlapCount.toFloat() / userVoicedCount
            val recall = overlapCount.toFloat() / refVoicedCount
            // The sum is zero only when overlapCount is 0.
            if (precision + recall > 0) {
                (2f * precision * recall / (precision + recall)) * 100f
            } else 0f
        } else 0f

        // --- 覆盖度评分 ---
        val coverageScore = if (refVoicedCount > 0) {
            (overlapCount.toFloat() / refVoicedCount * 100f).coerceIn(0f, 100f)
        } else 0f

        // --- 最终加权分数 ---
        val total = pitchScore * 0.6f + rhythmScore * 0.25f + coverageScore * 0.15f

        // Continuing the examples, 75 * 0.6 + 66.7 * 0.25 + 60 * 0.15 gives about 70.7, which is
        // grade 'B'.
        val scoreEnd = System.nanoTime()
        PlatformLog.i(TAG,
            "  匹配计算: ${matchedFrames}/${frameCount}帧匹配 " +
            "(${(tMatchEnd-tMatchStart)/1_000_000}ms)")
        PlatformLog.i(TAG,
            "  评分核心总耗时: ${(scoreEnd - scoreStart)/1_000_000}ms | " +
            "参考${refVoicedCount}有声帧, 用户${userVoicedCount}有声帧, " +
            "重叠${overlapCount}帧, 平均偏差${"%.2f".format(avgDev)}半音")

        return ScoreResult(total, pitchScore, rhythmScore, coverageScore,
            frameCount, matchedFrames, avgDev)
    }

    /**
     * 将 PCM 转换为音高序列。
     *
     * 当 [parallelism] > 1 时使用并行流进行帧级别 pitch 检测
     * （逐帧无数据依赖，天然适合并行），否则串行 map。
     */
    private fun extractPitchTrack(pcm: FloatArray): List<Float?> {
        // A buffer shorter than one frame yields a one-element track, so frameCount is 1 instead
        // of 0.
        if (pcm.size < frameSize) {
            PlatformLog.d(TAG, "    音高轨迹: PCM(${pcm.size}) < frameSize($frameSize)，单帧检测")
            return listOf(detector.detect(pcm))
        }

        // 先收集所有帧的起始偏移
        val offsets = mutableListOf<Int>()
        var offset = 0
        // Only whole frames are taken. With 5000 samples, frameSize 2048 and hopSize 512, the
        // offsets are 0 to 2560 (six frames), and samples past 4608 are ignored.
        while (offset + frameSize <= pcm.size) {
            offsets.add(offset)
            offset += hopSize
        }

        // 逐帧 pitch 检测 — 可并行（无数据依赖）
        val detectFrame = { off: Int ->
            detector.detect(pcm.copyOfRange(off, off + frameSize))
        }

        val pool = forkJoinPool.value
        val t0 = System.nanoTime()
        // collect(toList) keeps encounter order, so frame i still lines up with offset i. get()
        // blocks until every frame is done and rethrows detector failures wrapped in
        // ExecutionException.
        val result = if (parallelism > 1 && pool != null) {
            pool.submit(Callable {
                offsets.parallelStream().map(detectFrame).collect(Collectors.toList())
            }).get()
        } else {
            offsets.map(detectFrame::invoke)
        }
        val dt = (System.nanoTime() - t0) / 1_000_000

        // When the elapsed time rounds down to 0 ms, the frames/ms rate is logged as 0.
        PlatformLog.d(TAG,
            "    音高轨迹: ${offsets.size}帧, ${if (parallelism <= 1) "串行" else "并行(${parallelism}线程)"}, " +
            "${result.count { it != null }}有声, ${dt}ms " +
            "(${"%.0f".format(if (dt > 0) offsets.size.toDouble() / dt else 0.0)}帧/ms)")

        return result
    }

    /**
     * 八度自适应偏差计算。
     *
     * 如果两端相差一个或两个八度（12 / 24 个 MIDI 半音），
     * 视为同一个音的八度响应，只计入剩余的偏差。
     *
     * 这避免了用户声音比原声高一个八度时被惩罚的不公平。
     */
    private fun octaveAwareDeviation(refMidi: Float, userMidi: Float): Float {
        val rawDev = userMidi - refMidi
        // 检测八度差
        val shifts = intArrayOf(12, -12, 24, -24)
        // Example: a reference at 60 and a user at 73 give a raw value of 13, which the 12 shift
        // reduces to 1. Because the comparison is strict, a raw value of 6 stays 6 and is not
        // replaced by -6.
        var best = rawDev
        for (shift in shifts) {
            val corrected = rawDev - shift
            if (abs(corrected) < abs(best)) {
                best = corrected
            }
        }
        return best
    }

    companion object {
        private const val TAG = "KaraokeScoring"
    }
}
