package com.zenvibex.audio.platform

import org.jtransforms.fft.FloatFFT_1D
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * RMVPE 前端：单声道 PCM → nMelChannels 维 HTK mel 谱（无归一化）→
 * 逐元素 log(max(mel, clamp)) 所得 "mel_log"，作为 RMVPE ONNX 模型的输入特征。
 *
 * 流程：两端各镜像填充 pad = nFft/2；winLength 点 Hann 窗；STFT(nFft, hop) → 单边幅度谱
 *   （numBins = nFft/2 + 1）；mel 谱 = melBasis · 幅度谱；逐元素 log(max(mel, clamp))。
 *
 * 输出布局：[nMelChannels, T] 行主序——`out[m * T + t]` 为第 m 个 mel 通道、第 t 帧。
 */
class RmvpeMelExtractor(
    private val samplingRate: Int = 16000,
    private val nFft: Int = 1024,
    private val winLength: Int = 1024,
    private val hopLength: Int = 160,
    private val nMelChannels: Int = 128,
    private val melFmin: Float = 0.0f,
    private val melFmax: Float = samplingRate.toFloat() / 2.0f,
    private val clamp: Float = 1e-5f,
) {
    // 单边谱：numBins = nFft/2 + 1
    private val numBins = nFft / 2 + 1

    // 对称 Hann 窗（分母 winLength - 1）
    private val window: FloatArray = FloatArray(winLength) { i ->
        (0.5 * (1.0 - cos(2.0 * PI * i / (winLength - 1)))).toFloat()
    }

    /**
     * realForward transforms exactly nFft floats, so frameBuf must have length nFft.
     */
    private val fft = FloatFFT_1D(nFft.toLong())

    // melBasis: Array(nMelChannels) { FloatArray(numBins) }，HTK mel 三角滤波器
    private val melBasis: Array<FloatArray> = buildMelFilterbank()

    /**
     * 将单声道 PCM 转为 RMVPE ONNX 输入特征。
     *
     * @param audio 单声道 PCM，长度 = audioLen
     * @return 平铺的 [nMelChannels, T] 行主序 float 数组（布局 channel*T + frame）
     */
    fun extract(audio: FloatArray): FloatArray {
        val pad = nFft / 2

        // 镜像填充（含边缘样本）：padded[0:pad] = audio[0:pad] 反转，padded[pad:pad+L] = audio，
        // padded[pad+L:...] = 尾部 pad 个样本反转；audio 不足 pad 时补 0
        val padded = FloatArray(audio.size + 2 * pad)
        // The left pad mirrors the edge sample too: padded[pad - 1] = audio[0]. Audio shorter than
        // pad leaves zeros at the outer end.
        for (i in 0 until pad) padded[pad - 1 - i] = if (i < audio.size) audio[i] else 0f
        audio.copyInto(padded, destinationOffset = pad)
        for (i in 0 until pad) {
            // The right pad mirrors the tail: padded[pad + L] = audio[L - 1]. Empty audio gives
            // nFft zeros.
            val srcIdx = audio.size - 1 - i
            padded[pad + audio.size + i] = if (srcIdx >= 0) audio[srcIdx] else 0f
        }

        // Ceiling division, so the last frame may run past padded. With the defaults, 16000
        // samples give padded 17024 and (16000 + 159) / 160 + 1 = 101 frames. Empty audio gives 1
        // frame.
        val numFrames = if (padded.size <= nFft) 1 else (padded.size - nFft + hopLength - 1) / hopLength + 1

        // 每帧单边幅度谱存为平铺 [numFrames, numBins] 行主序
        val magnitude = FloatArray(numFrames * numBins)
        val frameBuf = FloatArray(nFft)

        for (f in 0 until numFrames) {
            val start = f * hopLength
            val copyLen = minOf(nFft, padded.size - start).coerceAtLeast(0)
            // Requires winLength >= nFft, because window is indexed up to nFft - 1.
            for (i in 0 until copyLen) frameBuf[i] = padded[start + i] * window[i]
            for (i in copyLen until nFft) frameBuf[i] = 0f  // 末帧不足 nFft 时补零

            // realForward：frameBuf 就地变换，布局 [r0, r_{n/2}, re1, im1, re2, im2, ...]
            fft.realForward(frameBuf)

            // 幅度 = sqrt(re^2 + im^2)：
            // bin 0（数组首）= DC；bin nFft/2（数组第 2 个）= Nyquist；
            // bin k（1..nFft/2-1）= (frame[2k], frame[2k+1])。
            val offset = f * numBins
            // DC and Nyquist are purely real, so their magnitude is the absolute value. This
            // packed layout assumes nFft is even.
            magnitude[offset] = sqrt(frameBuf[0] * frameBuf[0])
            magnitude[offset + numBins - 1] = sqrt(frameBuf[1] * frameBuf[1])
            for (k in 1 until numBins - 1) {
                val re = frameBuf[2 * k]
                val im = frameBuf[2 * k + 1]
                magnitude[offset + k] = sqrt(re * re + im * im)
            }
        }

        // mel 谱 = melBasis · 幅度谱；逐元素 log(max(mel, clamp))。
        // 输出行主序 [nMelChannels, numFrames]：out[m * numFrames + t]
        val output = FloatArray(nMelChannels * numFrames)
        for (m in 0 until nMelChannels) {
            val filter = melBasis[m]
            val outRow = m * numFrames
            for (f in 0 until numFrames) {
                val magOffset = f * numBins
                var sum = 0.0f
                for (k in 0 until numBins) {
                    sum += filter[k] * magnitude[magOffset + k]
                }
                // Natural log. The clamp floors silent bins at ln(1e-5) ≈ -11.51.
                output[outRow + f] = ln(max(sum, clamp))
            }
        }

        return output
    }

    /** 帧数 = ceil((audioLen + 2*pad - nFft) / hopLength) + 1（至少 1） */
    fun computeNumFrames(audioLen: Int): Int {
        val pad = nFft / 2
        val paddedLen = audioLen + 2 * pad
        // Must stay in step with the frame formula in extract(), or callers size buffers wrongly.
        return if (paddedLen <= nFft) 1 else (paddedLen - nFft + hopLength - 1) / hopLength + 1
    }

    // HTK mel 刻度三角滤波器组（无归一化）：mel 点在 [melFmin, melFmax] 的 mel 刻度上等距，
    //   bin 边界 = floor((nFft + 1) * hz / samplingRate)。
    private fun buildMelFilterbank(): Array<FloatArray> {
        // mel 频率点（n_mels + 2 个，线性等距在 mel 中）
        val fminMel = hzToMelHtk(melFmin.toDouble())
        val fmaxMel = hzToMelHtk(melFmax.toDouble())
        // nMelChannels + 2 points, so filter m spans points m, m+1 and m+2.
        val melPoints = DoubleArray(nMelChannels + 2) { i ->
            fminMel + (fmaxMel - fminMel) * i / (nMelChannels + 1)
        }
        val hzPoints = DoubleArray(nMelChannels + 2) { melToHzHtk(melPoints[it]) }

        // bin 频率点
        val binPoints = DoubleArray(nMelChannels + 2) { i ->
            floor((nFft + 1) * hzPoints[i] / samplingRate)
        }

        // 每行 = numBins（单边谱宽）
        val filters = Array(nMelChannels) { FloatArray(numBins) { 0f } }
        for (m in 0 until nMelChannels) {
            val left = binPoints[m]
            val center = binPoints[m + 1]
            val right = binPoints[m + 2]
            for (k in left.toInt() until center.toInt()) {
                // Low-frequency points can floor to the same bin. Such zero-width slopes stay
                // empty, which avoids dividing by zero.
                if (k >= 0 && k < numBins && center > left) {
                    filters[m][k] = ((k - left) / (center - left)).toFloat()
                }
            }
            // Starting at center gives the peak bin weight 1.0, with no area normalization. The
            // right edge bin stays 0.
            for (k in center.toInt() until right.toInt()) {
                if (k >= 0 && k < numBins && right > center) {
                    filters[m][k] = ((right - k) / (right - center)).toFloat()
                }
            }
        }

        return filters
    }

    /**
     * HTK scale: 1000 Hz maps to about 1000 mel.
     */
    private fun hzToMelHtk(hz: Double): Double = 2595.0 * log10(1.0 + hz / 700.0)

    private fun melToHzHtk(mel: Double): Double = 700.0 * (10.0.pow(mel / 2595.0) - 1.0)

}
