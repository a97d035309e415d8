package com.zenvibex.audio.platform

import kotlin.math.PI
import kotlin.math.sin
import org.jtransforms.fft.FloatFFT_1D

/**
 * 独立的 STFT 工具。
 *
 * 参数：
 *  - [fftSize] = 960
 *  - [hopSize] = 480
 *  - 窗函数：Vorbis window（平方后满足 COLA）
 *
 * 使用 org.jtransforms 的 FFT 实现。
 */
class DeepFilterStft(
    val fftSize: Int = DEFAULT_FFT_SIZE,
    val hopSize: Int = DEFAULT_HOP_SIZE
) {
    private val window = vorbisWindow(fftSize)
    private val fft = FloatFFT_1D(fftSize.toLong())

    /** 单侧频点数 = fftSize/2 + 1。 */
    val numBins: Int get() = fftSize / 2 + 1

    /**
     * 对单声道信号计算 STFT。
     *
     * 约定：
     *  - 对 [input] 以 [hopSize] 步长滑窗
     *  - 末尾不足一帧时补零
     *  - 返回单边谱（[0, fftSize/2]）的实、虚部
     */
    fun stft(input: FloatArray): StftResult {
        val inputLen = input.size
        if (inputLen == 0) return StftResult(FloatArray(0), FloatArray(0), 0, numBins, 0)

        // 预计算帧数：帧 i 起始 = i*hopSize，末帧起点 ≤ inputLen-1
        val frames = if (inputLen <= fftSize) 1 else (inputLen - fftSize + hopSize - 1) / hopSize + 1

        val real = FloatArray(frames * numBins)
        val imag = FloatArray(frames * numBins)

        val frameBuf = FloatArray(fftSize)
        for (f in 0 until frames) {
            val start = f * hopSize
            val copyLen = minOf(fftSize, inputLen - start).coerceAtLeast(0)
            for (i in 0 until copyLen) frameBuf[i] = input[start + i] * window[i]
            // frameBuf is reused and overwritten in place by realForward, so the tail past copyLen
            // must be zeroed on each frame.
            for (i in copyLen until fftSize) frameBuf[i] = 0f

            // JTransforms realForward 输出格式：
            //   [0] = DC 实部
            //   [1] = Nyquist 实部
            //   [2k, 2k+1] = 第 k 频点的 (re, im)，k=1..fftSize/2-1
            // 不对称——DC 和 Nyquist 的虚部都是 0
            fft.realForward(frameBuf)

            val offset = f * numBins
            // DC（k=0）
            real[offset + 0] = frameBuf[0]
            imag[offset + 0] = 0f
            // Nyquist（k=fftSize/2）
            real[offset + numBins - 1] = frameBuf[1]
            imag[offset + numBins - 1] = 0f
            // k=1..fftSize/2-1
            for (k in 1 until numBins - 1) {
                real[offset + k] = frameBuf[2 * k]
                imag[offset + k] = frameBuf[2 * k + 1]
            }
        }
        return StftResult(real, imag, frames, numBins, inputLen)
    }

    companion object {
        const val SAMPLE_RATE = 48_000
        const val DEFAULT_FFT_SIZE = 960
        const val DEFAULT_HOP_SIZE = 480

        /**
         * Vorbis 窗。
         *
         * sample_rate=fftSize, window_len=fftSize → numerator = i + 0.5。
         */
        private fun vorbisWindow(n: Int): FloatArray {
            val w = FloatArray(n)
            val invN = 1.0 / n
            for (i in 0 until n) {
                val numerator = i + 0.5
                val arg = PI * numerator * invN
                val s = sin(arg)
                // Squared, w[i] and w[i + fftSize/2] sum to 1 because the shifted sine becomes a
                // cosine, so windowing at analysis and synthesis overlap-adds to unity only when
                // hopSize is fftSize/2.
                w[i] = sin(PI / 2.0 * s * s).toFloat()
            }
            return w
        }
    }

    /**
     * IFFT + overlap-add 重建时序信号。
     *
     * 约定：
     *  - [stftResult] 必须是 [stft] 产物（保证 numBins 匹配）
     *  - 重建前的增益应由调用方在 real/imag 上直接修改
     */
    fun istft(stftResult: StftResult): FloatArray {
        val frames = stftResult.numFrames
        if (stftResult.numBins != numBins) {
            throw IllegalArgumentException(
                "STFT 结果 numBins=${stftResult.numBins} 与本工具 numBins=$numBins 不匹配（fftSize=$fftSize）"
            )
        }
        if (frames == 0) return FloatArray(0)
        // Example with defaults: 1000 input samples give 2 frames and 480 + 960 = 1440 output
        // samples, trimmed back to 1000.
        val outputLen = (frames - 1) * hopSize + fftSize
        val output = FloatArray(outputLen)

        // JTransforms realInverse 以 scale=true 输入同 realForward 格式的频域数据，返回时域信号
        val frameBuf = FloatArray(fftSize)
        for (f in 0 until frames) {
            val offset = f * numBins
            // 重组为 JTransforms packed 格式
            frameBuf[0] = stftResult.real[offset + 0]       // DC
            // Only the real parts of DC and Nyquist are packed, so changes made to imag at bins 0
            // and numBins-1 never reach the output.
            frameBuf[1] = stftResult.real[offset + numBins - 1]  // Nyquist
            for (k in 1 until numBins - 1) {
                frameBuf[2 * k] = stftResult.real[offset + k]
                frameBuf[2 * k + 1] = stftResult.imag[offset + k]
            }
            // scale=true divides by fftSize, so an unmodified forward and inverse pair gives back
            // the windowed frame.
            fft.realInverse(frameBuf, true)

            val start = f * hopSize
            for (i in 0 until fftSize) {
                // Samples covered by a single frame, at the start and after the last overlap, get
                // window squared instead of unity gain.
                output[start + i] += frameBuf[i] * window[i]
            }
        }
        // 裁剪补零产生的尾部多余样本
        return if (output.size > stftResult.originalLength) {
            output.copyOf(stftResult.originalLength)
        } else {
            output
        }
    }
}
