/*
 * Mixes a mono vocal track into a stereo accompaniment. Both tracks are read through KbxFormat.
 * The vocal is linearly resampled to the accompaniment's rate, scaled by the dB gain,
 * soft-clipped, and then added equally to left and right, with each channel sum soft-clipped
 * again. The accompaniment sets the output length, rate and reported duration: vocal samples
 * beyond it are dropped, and any missing vocal counts as silence. A 5 ms fade is applied to the
 * buffer before WavWriter writes it, and the result carries the vocal track's watermark.
 */
package com.zenvibex.audio.platform

import java.io.File
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.tanh

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 装辑混音引擎。
 *
 * 将人声轨（单声道）+ 伴奏轨（立体声）合并为装辑母带。
 * 人声增益默认 0dB，可由调用方指定。
 *
 * 软限幅：超过 0.8 后用 tanh 渐近压缩——阈值内原样保留、超阈后平滑压顶、
 * 输出幅度不超过 1.0。
 * 微淡化：首尾 5ms 线性淡入淡出。
 */
object AlbumMixer {

    /**
     * durationMs and sampleRate come from the accompaniment's decoded data and are not recomputed
     * from the written buffer.
     */
    data class MixResult(
        val outputPath: String,
        val durationMs: Long,
        val sampleRate: Int,
        val watermark: KbxWatermark?, // 人声轨的水印
    )

    /** 超过此阈值后开始软限幅 */
    private const val SOFT_KNEE = 0.8f

    /** 开头/结尾淡入淡出时长（毫秒） */
    private const val FADE_MS = 5f

    private const val DB_BASE = 10.0 // dB → 线性时的底数
    private const val DB_FACTOR = 20.0 // dB → 线性时的指数系数
    private const val MS_PER_SEC = 1000f // 毫秒/秒 换算系数
    /**
     * SOFT_KNEE plus SOFT_RANGE equals 1.0, which is the ceiling that softClip approaches.
     */
    private const val SOFT_RANGE = 0.2f

    /**
     * 混音装辑（解码 → 重采样 → 增益 → 软限幅 → 叠加 → 微淡化 → 写 WAV）。
     */
    suspend fun mix(
        vocalsKbxPath: String,
        accompKbxPath: String,
        outputPath: String,
        vocalGainDb: Float = 0f,
    ): MixResult = withContext(Dispatchers.IO) {
        val vocal = KbxFormat.read(vocalsKbxPath)
        val accomp = KbxFormat.read(accompKbxPath)

        require(vocal.channels == 1) {
            "人声轨必须为单声道，实际 ${vocal.channels} 声道: $vocalsKbxPath"
        }
        require(accomp.channels == 2) {
            "伴奏轨必须为立体声，实际 ${accomp.channels} 声道: $accompKbxPath"
        }

        // For example, -6 dB gives 10^(-0.3), about 0.501. The 0 dB case skips pow and uses
        // exactly 1.
        val vocalScale = if (vocalGainDb == 0f) 1f else DB_BASE.pow((vocalGainDb / DB_FACTOR)).toFloat()

        val vocalResampled = resampleMono(vocal.samples, vocal.sampleRate, accomp.sampleRate)
        // Integer division drops any trailing sample that does not fill a whole stereo frame.
        val frames = accomp.samples.size / accomp.channels
        val mixed = FloatArray(frames * accomp.channels)

        for (i in 0 until frames) {
            // The vocal is clipped once on its own and again after it is added to each channel, so
            // no output sample exceeds 1.0 in magnitude.
            val v = if (i < vocalResampled.size) softClip(vocalResampled[i] * vocalScale) else 0f
            val base = i * accomp.channels
            mixed[base] = softClip(v + accomp.samples[base])
            mixed[base + 1] = softClip(v + accomp.samples[base + 1])
        }

        applyFade(mixed, accomp.sampleRate, accomp.channels)
        WavWriter.write(outputPath, mixed, accomp.sampleRate, accomp.channels)
        MixResult(
            outputPath = File(outputPath).absolutePath,
            durationMs = accomp.durationMs,
            sampleRate = accomp.sampleRate,
            watermark = vocal.watermark,
        )
    }

    /** .kbx → WAV。 */
    suspend fun exportToWav(kbxPath: String, wavPath: String): Unit = withContext(Dispatchers.IO) {
        val data = KbxFormat.read(kbxPath)
        WavWriter.write(wavPath, data.samples, data.sampleRate, data.channels)
    }

    /** 单声道线性插值重采样至 [toSampleRate]；同采样率 → 拷贝；空输入 → 空。 */
    internal fun resampleMono(input: FloatArray, fromSampleRate: Int, toSampleRate: Int): FloatArray {
        if (fromSampleRate == toSampleRate || input.isEmpty()) return input.copyOf()
        val ratio = fromSampleRate.toDouble() / toSampleRate
        // For example, going from 44100 to 48000 Hz gives a ratio of 0.91875, so 1000 input
        // samples become 1088 output samples.
        val outputLen = (input.size / ratio).toInt()
        val out = FloatArray(outputLen)
        for (i in 0 until outputLen) {
            val srcPos = i * ratio
            val lo = srcPos.toInt()
            val frac = (srcPos - lo).toFloat()
            val loVal = input[lo]
            // The final position has no right neighbour, so it holds the last sample's value.
            val hiVal = if (lo + 1 < input.size) input[lo + 1] else loVal
            out[i] = loVal + frac * (hiVal - loVal)
        }
        return out
    }

    /** 软限幅：|x| ≤ 0.8 直通；超阈后 tanh 渐近至 1.0（平滑压顶，免硬截）。 */
    internal fun softClip(x: Float): Float {
        val a = abs(x)
        if (a <= SOFT_KNEE) return x
        // For x = 0.9: (0.9 - 0.8) / 0.2 = 0.5, tanh(0.5) ≈ 0.462, and 0.8 + 0.2 × 0.462 ≈ 0.892.
        // Because the slope is 1 at the knee, the curve joins the pass-through region without a
        // kink.
        val m = SOFT_KNEE + SOFT_RANGE * tanh(((a - SOFT_KNEE) / SOFT_RANGE).toDouble()).toFloat()
        return if (x < 0) -m else m
    }

    /** 对整段 interleaved buffer 作 [FADE_MS] 首尾线性淡入淡出（按帧，各声道同增益）。 */
    internal fun applyFade(samples: FloatArray, sampleRate: Int, channels: Int) {
        if (samples.isEmpty()) return
        // At 48000 Hz this is 240 frames. Capping it at half the frames keeps the head and tail
        // ramps from overlapping.
        val fadeFrames = (sampleRate * FADE_MS / MS_PER_SEC).toInt().coerceAtMost(samples.size / channels / 2)
        for (i in 0 until fadeFrames) {
            // Gain starts at 0, so the first and last frames become silent.
            val g = i.toFloat() / fadeFrames
            for (ch in 0 until channels) {
                samples[i * channels + ch] *= g
                // This mirrors the head, so the tail frame that is i frames from the end gets the
                // same gain g.
                samples[samples.size - (i + 1) * channels + ch] *= g
            }
        }
    }
}
