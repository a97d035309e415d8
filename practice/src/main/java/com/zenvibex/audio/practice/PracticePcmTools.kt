/*
 * Stateless float PCM helpers that downmix interleaved channels, resample linearly, and estimate
 * vocals by subtracting the accompaniment from the original mix.
 */
package com.zenvibex.audio.practice

object PracticePcmTools {

    fun resampleLinear(samples: FloatArray, fromRate: Int, toRate: Int): FloatArray {
        if (fromRate == toRate || samples.isEmpty()) return samples
        val ratio = toRate.toDouble() / fromRate
        // The output length scales by the rate ratio, so 44100 samples converted from 44100 to
        // 16000 give 16000 samples.
        val outCount = (samples.size * ratio).toInt().coerceAtLeast(0)
        val out = FloatArray(outCount)
        for (i in 0 until outCount) {
            val srcPos = i / ratio
            val srcIdx = srcPos.toInt()
            val frac = srcPos - srcIdx
            // Interpolates between neighbouring samples; past the last pair it holds the final
            // sample.
            out[i] = if (srcIdx + 1 < samples.size) {
                (samples[srcIdx] * (1 - frac).toFloat()) + (samples[srcIdx + 1] * frac.toFloat())
            } else samples[samples.size - 1]
        }
        return out
    }

    fun toMono(samples: FloatArray, channels: Int): FloatArray {
        if (channels <= 1) return samples
        // Integer division drops any trailing partial frame.
        val n = samples.size / channels
        val out = FloatArray(n)
        for (i in 0 until n) {
            var sum = 0f
            for (c in 0 until channels) sum += samples[i * channels + c]
            out[i] = sum / channels
        }
        return out
    }

    fun recoverVocalsBySubtraction(originalMono: FloatArray, accompanimentMono: FloatArray): FloatArray {
        // The output is trimmed to the shorter input and clipped to [-1, 1].
        val n = minOf(originalMono.size, accompanimentMono.size)
        val out = FloatArray(n)
        for (i in 0 until n) {
            out[i] = (originalMono[i] - accompanimentMono[i]).coerceIn(-1.0f, 1.0f)
        }
        return out
    }
}
