/*
 * Scores a singer against a reference by bringing both signals to 44100 Hz mono float PCM and
 * passing them to KaraokeScorer. Entry points accept decoded audio files, a .kbx reference with
 * raw user PCM, raw PCM pairs, or a sentence time range. For the range case, a reference prepared
 * once by loadReferenceMonoPcm is sliced by milliseconds for each call. Scorer settings come from
 * a lazily built config that merges constructor overrides with KaraokeScoringConfig.loadConfig(),
 * and each stage is wrapped in timed so its duration is logged through PlatformLog.
 */
package com.zenvibex.audio.platform

import com.zenvibex.core.platform.PlatformLog
import java.io.File

/**
 * 卡拉OK评分服务（跨平台入口，日志完整）
 *
 * 配置加载：
 *   KaraokeScoringConfig.loadConfig()
 *   → parallelism / frameSize / hopSize（构造参数非空时优先）
 */
class KaraokeScoringService(
    private val parallelism: Int? = null,
    private val frameSize: Int? = null,
    private val hopSize: Int? = null,
) {

    private companion object {
        const val TAG = "KaraokeScoring"
        const val MS_PER_SECOND = 1000
    }

    /**
     * Built on first access and then reused. Each non-null constructor argument overrides only its
     * own field, so passing just hopSize still takes parallelism and frameSize from the loaded
     * config.
     */
    private val config: KaraokeScoringConfig.Config by lazy {
        val t0 = System.nanoTime()
        val c = KaraokeScoringConfig.loadConfig()
        val p = parallelism ?: c.parallelism
        val f = frameSize ?: c.frameSize
        val h = hopSize ?: c.hopSize
        val merged = KaraokeScoringConfig.Config(p, f, h)
        val ms = (System.nanoTime() - t0) / 1_000_000
        PlatformLog.i(TAG, "配置加载完成: $merged (${ms}ms)")
        merged
    }

    /**
     * Every resampling targets this rate, and scoreSentence converts milliseconds to sample
     * indices with it.
     */
    private val targetSampleRate = 44100

    /**
     * 对比两个音频文件并评分（文件级别）
     *
     * 两阶段解码：先参考后用户。
     */
    fun scoreFiles(referencePath: String, userPath: String): KaraokeScorer.ScoreResult {
        PlatformLog.i(TAG, "═══ 文件评分开始 ═══")
        PlatformLog.i(TAG, "  参考: $referencePath")
        PlatformLog.i(TAG, "  用户: $userPath")

        val totalStart = System.nanoTime()

        // Decoding runs sequentially, reference first, and each stage's time is logged separately.
        val refPcm = timed("解码参考音频") { decodeToMonoFloat(referencePath) }
        val userPcm = timed("解码用户音频") { decodeToMonoFloat(userPath) }

        val result = timed("评分计算") { scorePcm(refPcm, userPcm, targetSampleRate) }

        val totalMs = (System.nanoTime() - totalStart) / 1_000_000
        // Speed is reference audio seconds per wall-clock second. For example, 30 s scored in 3000
        // ms gives 30 × 1000 / 3000 = 10x. The totalMs > 0 guard reports 0 instead of dividing by
        // zero.
        val secs = refPcm.size.toFloat() / targetSampleRate
        val speed = if (totalMs > 0) secs * MS_PER_SECOND / totalMs else 0f

        PlatformLog.i(TAG, "═══ 文件评分完成 ═══")
        PlatformLog.i(
            TAG,
            "  总耗时: ${totalMs}ms | 音频时长: ${String.format("%.1f", secs)}s | 速度: ${String.format("%.1f", speed)}x 实时",
        )
        PlatformLog.i(
            TAG,
            "  评分: ${String.format("%.2f", result.total)} (等级 ${result.grade}) | " +
                "音准=${String.format("%.1f", result.pitchScore)} " +
                "节奏=${String.format("%.1f", result.rhythmScore)} " +
                "覆盖=${String.format("%.1f", result.coverageScore)}",
        )

        return result
    }

    /**
     * 对比 .kbx 加密参考音频与用户音频 PCM 进行评分
     *
     * 评分流水线:
     * 1. KbxFormat.read() → 解密得参考 PCM（原始格式）
     * 2. 参考音频下混为单声道 + 重采样到 44100Hz
     * 3. 用户 PCM 重采样到 44100Hz（若需要）
     * 4. KaraokeScorer.score() 执行完整评分
     */
    fun scoreWithKbxReference(
        referenceKbxPath: String,
        userPcm: FloatArray,
        userSampleRate: Int,
    ): KaraokeScorer.ScoreResult {
        PlatformLog.i(TAG, "═══ KBX 评分开始 ═══")
        PlatformLog.i(TAG, "  参考(KBX): $referenceKbxPath")
        PlatformLog.i(TAG, "  用户PCM: ${userPcm.size} samples @ ${userSampleRate}Hz")

        val totalStart = System.nanoTime()

        val refAudio = timed("KBX 解密") { KbxFormat.read(referenceKbxPath) }
        PlatformLog.d(TAG, "  KBX 音频: ${refAudio.samples.size} samples, ${refAudio.channels}ch, ${refAudio.sampleRate}Hz, ${refAudio.durationMs}ms")

        // The reference is downmixed before resampling, so interpolation runs over a single
        // channel.
        val refResampled = timed("参考音频下混+重采样") {
            val refMono = toMono(refAudio.samples, refAudio.channels)
            resampleLinear(refMono, refAudio.sampleRate, targetSampleRate)
        }
        // User PCM is never downmixed here; it is only resampled when its rate differs from 44100.
        val userResampled = if (userSampleRate != targetSampleRate) {
            timed("用户音频重采样") { resampleLinear(userPcm, userSampleRate, targetSampleRate) }
        } else {
            userPcm
        }

        // The scorer is built directly instead of through scorePcm, so scorePcm's input and config
        // logging is skipped on this path.
        val scorer = KaraokeScorer(
            sampleRate = targetSampleRate,
            frameSize = config.frameSize,
            hopSize = config.hopSize,
            parallelism = config.parallelism,
        )
        val result = timed("评分计算") { scorer.score(refResampled, userResampled) }

        val totalMs = (System.nanoTime() - totalStart) / 1_000_000

        PlatformLog.i(TAG, "═══ KBX 评分完成 ═══")
        PlatformLog.i(
            TAG,
            "  总耗时: ${totalMs}ms | 评分: ${String.format("%.2f", result.total)} (等级 ${result.grade})",
        )

        return result
    }

    /**
     * 对比两个 PCM 音频进行评分
     *
     * @param referencePcm 参考音频PCM
     * @param userPcm 用户录音PCM
     * @param sampleRate 采样率
     */
    fun scorePcm(
        referencePcm: FloatArray,
        userPcm: FloatArray,
        sampleRate: Int,
    ): KaraokeScorer.ScoreResult {
        PlatformLog.i(TAG, "── PCM 评分 ──")
        PlatformLog.i(TAG, "  参考: ${referencePcm.size} samples (${String.format("%.1f", referencePcm.size.toFloat() / sampleRate)}s)")
        PlatformLog.i(TAG, "  用户: ${userPcm.size} samples (${String.format("%.1f", userPcm.size.toFloat() / sampleRate)}s)")
        // On the first call, this config read triggers the lazy merge and its log line.
        PlatformLog.i(TAG, "  配置: parallelism=${config.parallelism}, frameSize=${config.frameSize}, hopSize=${config.hopSize}")

        // A new scorer is created on every call, so the latest merged config applies to each
        // score.
        val scorer = KaraokeScorer(
            sampleRate = sampleRate,
            frameSize = config.frameSize,
            hopSize = config.hopSize,
            parallelism = config.parallelism,
        )

        return scorer.score(referencePcm, userPcm)
    }

    /**
     * 加载 + 解密 + 下混 + 重采样参考人声（单次操作，用于批量评分复用）
     *
     * 只需调一次，后续所有句子复用此返回值，
     * 避免每次 scoreSentence 都重复解密和重采样。
     *
     * @param referenceKbxPath 参考人声(.kbx)路径
     * @return 44100Hz mono FloatArray，可传给 scoreSentence
     */
    fun loadReferenceMonoPcm(referenceKbxPath: String): FloatArray {
        PlatformLog.i(TAG, "── 加载参考人声 PCM: $referenceKbxPath")
        val refAudio = timed("KBX 解密") { KbxFormat.read(referenceKbxPath) }
        val refMono = timed("参考下混") { toMono(refAudio.samples, refAudio.channels) }
        // When the reference is already mono at 44100 Hz, both helpers return their input
        // unchanged. The result is then the very array produced by KbxFormat.read, not a copy.
        return timed("参考重采样") { resampleLinear(refMono, refAudio.sampleRate, targetSampleRate) }
    }

    /**
     * 对用户录音 PCM 重采样到 44100Hz（单次操作，用于批量评分复用）
     *
     * @param pcm 用户录音 PCM
     * @param fromRate 用户录音采样率
     * @return 44100Hz FloatArray
     */
    fun resampleUserPcm(pcm: FloatArray, fromRate: Int): FloatArray {
        // Returns pcm itself when fromRate is already 44100.
        return resampleLinear(pcm, fromRate, targetSampleRate)
    }

    /**
     * 对指定句子时间区间评分（支持多句循环 + 批量评分复用）
     *
     * 从预加载的参考 PCM 中按时间范围提取对应切片，
     * 与用户该时间段录音对比评分。
     *
     * @param referencePcm44k 已解密+下混+重采样的参考音频 (44100Hz mono)，由 loadReferenceMonoPcm 预加载
     * @param rangeStartMs 句子开始时间(毫秒)
     * @param rangeEndMs 句子结束时间(毫秒)
     * @param userPcm 用户录音PCM（已收集的该句时间段内容）
     * @param userSampleRate 用户录音采样率（默认 44100，若需重采样则自动处理）
     * @return 该句的评分结果
     */
    fun scoreSentence(
        referencePcm44k: FloatArray,
        rangeStartMs: Long,
        rangeEndMs: Long,
        userPcm: FloatArray,
        userSampleRate: Int = targetSampleRate,
    ): KaraokeScorer.ScoreResult {
        // 按时间范围提取参考音频切片
        val startSample = (rangeStartMs * targetSampleRate / MS_PER_SECOND).toInt()
            .coerceIn(0, referencePcm44k.size)
        // Long arithmetic keeps ms × 44100 from overflowing Int before the division; e.g. 1500 ms
        // → 1500 × 44100 / 1000 = 66150 samples. The lower bound keeps the slice at least one
        // sample long; a start at or past the end of the reference gives an empty slice.
        val endSample = (rangeEndMs * targetSampleRate / MS_PER_SECOND).toInt()
            .coerceIn(minOf(startSample + 1, referencePcm44k.size), referencePcm44k.size)
        // copyOfRange gives an independent slice, e.g. 1000–2500 ms → samples 44100 to 110250,
        // which is 66150 samples. The user PCM is not cut to the range and is compared whole, so
        // the caller must pass only that sentence's audio.
        val refSlice = referencePcm44k.copyOfRange(startSample, endSample)

        // 用户录音若需重采样到 44100
        val userResampled = if (userSampleRate != targetSampleRate) {
            timed("用户音频重采样") { resampleLinear(userPcm, userSampleRate, targetSampleRate) }
        } else {
            userPcm
        }

        PlatformLog.i(TAG, "── 单句评分 [$rangeStartMs, $rangeEndMs) ms: 参考${refSlice.size}样本, 用户${userResampled.size}样本")

        // Both sides are now at 44100 Hz, so that rate is passed regardless of the userSampleRate
        // given.
        return scorePcm(refSlice, userResampled, targetSampleRate)
    }

    /**
     * .kbx 加密参考人声 + 指定句子时间区间评分
     *
     * 对 scoreSentence 的封装：每次调用重新解密 + 重采样（重量级）。
     * 批量评分场景请改用 loadReferenceMonoPcm + scoreSentence 分离调用。
     */
    fun scoreSentenceWithKbxReference(
        referenceKbxPath: String,
        rangeStartMs: Long,
        rangeEndMs: Long,
        userPcm: FloatArray,
        userSampleRate: Int,
    ): KaraokeScorer.ScoreResult {
        // The whole reference is read, downmixed and resampled on every call, even though only one
        // range is scored.
        val refPcm44k = loadReferenceMonoPcm(referenceKbxPath)
        return scoreSentence(refPcm44k, rangeStartMs, rangeEndMs, userPcm, userSampleRate)
    }

    // ── 内部工具 ──

    private inline fun <T> timed(label: String, block: () -> T): T {
        // Uses nanoTime for wall time, integer-divided to milliseconds, so stages under 1 ms log
        // 0. If block throws, the exception propagates and nothing is logged.
        val t0 = System.nanoTime()
        val result = block()
        val ms = (System.nanoTime() - t0) / 1_000_000
        PlatformLog.i(TAG, "  [$label] ${ms}ms")
        return result
    }

    private fun decodeToMonoFloat(filePath: String): FloatArray {
        // Only the file name is used, for the log line.
        val name = File(filePath).name
        val decoded = AudioFileDecoder.decode(filePath)

        PlatformLog.d(TAG, "    解码详情: $name → ${decoded.samples.size} samples, ${decoded.channels}ch, ${targetSampleRate}Hz")

        return toMono(decoded.samples, decoded.channels)
    }

    /**
     * 多声道下混为单声道（均值法）
     */
    private fun toMono(samples: FloatArray, channels: Int): FloatArray {
        // Mono input is returned as the same array, not a copy, so callers share it.
        if (channels == 1) return samples
        // Samples are interleaved frame by frame, and integer division drops a trailing partial
        // frame. For example, stereo [L0, R0, L1, R1] becomes [(L0+R0)/2, (L1+R1)/2].
        val numFrames = samples.size / channels
        val mono = FloatArray(numFrames)
        for (i in 0 until numFrames) {
            var sum = 0f
            for (ch in 0 until channels) {
                sum += samples[i * channels + ch]
            }
            mono[i] = sum / channels
        }
        return mono
    }

    /**
     * 线性插值重采样
     */
    private fun resampleLinear(samples: FloatArray, fromRate: Int, toRate: Int): FloatArray {
        // Equal rates return the input array itself.
        if (fromRate == toRate) return samples

        val t0 = System.nanoTime()
        val ratio = toRate.toDouble() / fromRate
        // Output length is input length times ratio, truncated. For example, 48000 samples at
        // 48000→44100 (ratio 0.91875) give 44100 samples.
        val newLength = (samples.size * ratio).toInt()
        val resampled = FloatArray(newLength)
        for (i in 0 until newLength) {
            // Each output index maps back to a fractional source position. Upsampling 22050→44100
            // (ratio 2), output i = 3 maps to 1.5 and blends samples[1] and samples[2] equally.
            val srcPos = i / ratio
            val srcIdx = srcPos.toInt()
            val frac = srcPos - srcIdx
            // When no next source sample exists, the last input sample is held instead of
            // interpolating past the end.
            resampled[i] = if (srcIdx + 1 < samples.size) {
                samples[srcIdx] * (1 - frac).toFloat() + samples[srcIdx + 1] * frac.toFloat()
            } else {
                samples[samples.size - 1]
            }
        }

        val ms = (System.nanoTime() - t0) / 1_000_000
        // Logs the conversion and its duration separately from any timed wrapper around the call.
        PlatformLog.d(TAG, "    重采样: ${fromRate}Hz→${toRate}Hz, ${samples.size}→${newLength} samples (${ms}ms)")

        return resampled
    }
}
