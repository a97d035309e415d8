package com.zenvibex.audio.platform

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 专辑导出前把每轨 16-bit LE PCM 拉到一致响度。
 *
 * 算法：每轨算 RMS + 绝对峰值 → 把所有「有效轨」(RMS 高于静音底) 的 RMS 取**中位数
 * 作目标响度** → 每轨增益 = target/RMS，但封顶到 `PEAK_CEILING / 峰值`（再放大会
 * 削顶）。取**中位数**而非均值：防异常轨拖偏整专辑的目标响度。
 *
 * 轨数或有效轨不足 2 首时返回增益 1.0（退化为不做匹配）。
 */
object AlbumLoudnessNormalizer {

    /** Int16 → [-1,1] 的缩放系数。 */
    private const val SHORT_SCALE = 32768f
    /** 写回 Int16 时的满幅。 */
    private const val SHORT_MAX = 32767f

    /** 峰值封顶到 0.98：再放大会削顶。 */
    private const val PEAK_CEILING = 0.98f

    /** RMS 不高于此视为静音轨，跳过归一化（也不参与中位数） */
    private const val SILENCE_RMS_FLOOR = 1e-5f

    /** 增益与 1 相差小于此（<0.01%）视为 unity，跳过 PCM 处理。 */
    private const val UNITY_GAIN_EPSILON = 1e-4f

    /**
     * 算每轨增益（逐元素对齐 [pcms]）。增益 ≈ 1 的轨 [normalizeAll]
     * 直接透传不做处理。轨数或有效轨 <2 返回全 1.0。
     */
    fun computeGains(pcms: List<ByteArray>): List<Float> {
        val tracks = pcms.map { analyze(it) }
        val loud = tracks.filter { it.rms > SILENCE_RMS_FLOOR }
        // With fewer than two audible tracks there is nothing to match, so every track keeps unity
        // gain.
        if (pcms.size < 2 || loud.size < 2) return List(pcms.size) { 1f }
        val targetRms = median(loud.map { it.rms })
        return tracks.map { t ->
            if (t.rms <= SILENCE_RMS_FLOOR) 1f
            else {
                // For example, target 0.2 and rms 0.1 give a gain of 2.0, but a peak of 0.6 caps
                // it at about 1.63.
                val rmsGain = targetRms / t.rms
                // rms above the floor implies at least one nonzero sample, so peak is positive
                // here.
                val peakCap = PEAK_CEILING / t.peak
                minOf(rmsGain, peakCap)
            }
        }
    }

    /**
     * 把每轨按算出的增益缩放（逐轨对齐）。返回同长度列表；增益 ≈ 1 的轨原数组
     * 透传，其余轨输出新数组（可用引用相等区分）。
     */
    fun normalizeAll(pcms: List<ByteArray>): List<ByteArray> {
        val gains = computeGains(pcms)
        return pcms.mapIndexed { i, pcm ->
            // 增益 ≈ unity（见 [UNITY_GAIN_EPSILON]）原样透传，不做 PCM 处理。
            if (abs(gains[i] - 1f) < UNITY_GAIN_EPSILON) pcm else applyGain(pcm, gains[i])
        }
    }

    /**
     * 对 16-bit LE PCM 逐样本乘增益，clamp 到 [-1,1] 后写回 Int16 新数组。长度不变。
     */
    fun applyGain(pcm: ByteArray, gain: Float): ByteArray {
        val out = ByteArray(pcm.size)
        val shin = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val shout = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        while (shin.hasRemaining()) {
            // Dividing by 32768 maps -32768 to exactly -1.0.
            val v = shin.get() / SHORT_SCALE * gain
            // Scaling by 32767 keeps +1.0 inside the Short range. The clamp also keeps any gain
            // above the peak cap from wrapping.
            shout.put((v.coerceIn(-1f, 1f) * SHORT_MAX).toInt().toShort())
        }
        return out
    }

    class TrackLevels(internal val rms: Float, internal val peak: Float)

    /** 单轨归一化 [-1,1] 样本的 RMS + 绝对峰值。空 PCM → rms 0 / peak 0。 */
    internal fun analyze(pcm: ByteArray): TrackLevels {
        val sh = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var sumSq = 0.0
        var peak = 0f
        var n = 0
        while (sh.hasRemaining()) {
            val v = sh.get() / SHORT_SCALE
            sumSq += v * v
            val a = abs(v)
            if (a > peak) peak = a
            n++
        }
        /**
         * Empty PCM gives n = 0; the guard avoids a 0/0 NaN.
         */
        val rms = if (n == 0) 0f else sqrt(sumSq / n).toFloat()
        return TrackLevels(rms, peak)
    }

    private fun median(values: List<Float>): Float {
        val s = values.sorted()
        val mid = s.size / 2
        // For an even count the two middle values are averaged. For example, [0.1, 0.2, 0.3, 0.4]
        // gives 0.25.
        return if (s.size % 2 == 1) s[mid] else (s[mid - 1] + s[mid]) / 2f
    }
}
