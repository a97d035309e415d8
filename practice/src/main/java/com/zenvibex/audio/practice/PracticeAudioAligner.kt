/*
 * Estimates how far a user's recording is shifted in time against a reference recording, then
 * applies that shift. estimateLagMs turns both signals into 50 ms RMS envelopes and normalizes
 * each one. It then scans whole-frame lags for the best correlation and returns the winning lag in
 * milliseconds. align takes such a lag and builds a buffer of the requested length from the user
 * audio. The object keeps no state between calls.
 */
package com.zenvibex.audio.practice

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object PracticeAudioAligner {

    const val ENVELOPE_WINDOW_MS = 50

    private const val PEAK_THRESHOLD = 0.25
    private const val MIN_OVERLAP_FRAMES = 8
    private const val ZERO_LAG_MARGIN = 0.10
    private const val MS_PER_SECOND = 1000
    private const val STD_EPSILON = 1e-9

    fun estimateLagMs(
        userPcm: FloatArray,
        refPcm: FloatArray,
        sampleRate: Int,
        maxLagMs: Int = 400,
    ): Int {
        // At 16000 Hz this gives 800 samples per 50 ms envelope frame.
        val windowSize = sampleRate * ENVELOPE_WINDOW_MS / MS_PER_SECOND
        val userEnv = rmsEnvelope(userPcm, windowSize)
        val refEnv = rmsEnvelope(refPcm, windowSize)
        // Fewer than 16 frames (under 0.8 s of audio) gives a lag of 0, meaning no shift.
        if (windowSize <= 0 || userEnv.size < 16 || refEnv.size < 16) return 0
        normalizeInPlace(userEnv)
        normalizeInPlace(refEnv)
        // Integer division: the default 400 ms allows ±8 frames, and any value under 50 ms allows
        // none.
        val maxLagFrames = maxLagMs / ENVELOPE_WINDOW_MS
        val zeroLagCorr = normalizedCorrelation(userEnv, refEnv, 0) ?: 0.0
        var bestLag = 0
        // A non-zero lag has to beat the zero-lag correlation by a margin to be chosen.
        var bestCorr = zeroLagCorr * (1.0 + ZERO_LAG_MARGIN)
        for (lag in -maxLagFrames..maxLagFrames) {
            if (lag == 0) continue
            val corr = normalizedCorrelation(userEnv, refEnv, lag) ?: continue
            if (corr > bestCorr) {
                bestCorr = corr
                bestLag = lag
            }
        }
        // When no lag beats zero lag, bestLag stays 0. A best correlation below 0.25 also counts
        // as no reliable match.
        if (bestCorr < PEAK_THRESHOLD) return 0
        // Converts frames back to milliseconds, so a best lag of -3 frames returns -150.
        return bestLag * ENVELOPE_WINDOW_MS
    }

    // Mean product of the overlapping frames; null when the overlap is too short.
    private fun normalizedCorrelation(
        userEnv: FloatArray,
        refEnv: FloatArray,
        lag: Int,
    ): Double? {
        var sum = 0.0
        var n = 0
        // For lag L, user frame t pairs with reference frame t − L, so t only runs where both
        // indices are valid. A positive L means the user's sound arrives later.
        val tStart = max(0, lag)
        val tEnd = min(userEnv.size, refEnv.size + lag)
        for (t in tStart until tEnd) {
            sum += userEnv[t] * refEnv[t - lag]
            n++
        }
        if (n < MIN_OVERLAP_FRAMES) return null
        return sum / n.toDouble()
    }

    fun align(
        userPcm: FloatArray,
        lagMs: Int,
        targetLen: Int,
        sampleRate: Int,
    ): FloatArray {
        // The product is taken as Long. For example, 150 ms at 16000 Hz gives 2400 samples.
        val shiftSamples =
            (lagMs.toLong() * sampleRate / MS_PER_SECOND.toLong())
        // The array starts zero-filled, so any part not covered by user samples stays silent.
        val out = FloatArray(targetLen)
        // A positive shift drops the user's leading samples. A negative shift inserts leading
        // zeros instead.
        if (shiftSamples > 0) {
            val srcStart = shiftSamples.toInt().coerceAtMost(userPcm.size)
            val srcLen = min(targetLen, userPcm.size - srcStart)
            if (srcLen > 0) userPcm.copyInto(out, 0, srcStart, srcStart + srcLen)
        } else if (shiftSamples < 0) {
            val padLen = (-shiftSamples).toInt().coerceAtMost(targetLen)
            val copyLen = min(targetLen - padLen, userPcm.size)
            if (copyLen > 0) userPcm.copyInto(out, padLen, 0, copyLen)
        } else {
            val copyLen = min(targetLen, userPcm.size)
            if (copyLen > 0) userPcm.copyInto(out, 0, 0, copyLen)
        }
        return out
    }

    private fun rmsEnvelope(pcm: FloatArray, windowSize: Int): FloatArray {
        if (pcm.isEmpty()) return FloatArray(0)
        // A trailing partial window is dropped, unless the whole signal is shorter than one
        // window. In that case it becomes a single frame.
        val frames = max(1, pcm.size / windowSize)
        val env = FloatArray(frames)
        for (i in 0 until frames) {
            val from = i * windowSize
            val to = min(from + windowSize, pcm.size)
            var sumSq = 0.0
            var j = from
            while (j < to) {
                sumSq += pcm[j].toDouble() * pcm[j]
                j++
            }
            val n = to - from
            env[i] = sqrt(sumSq / n).toFloat()
        }
        return env
    }

    // Scales to zero mean and unit variance; a flat envelope becomes all zeros.
    private fun normalizeInPlace(env: FloatArray) {
        if (env.isEmpty()) return
        val mean = env.fold(0.0) { acc, v -> acc + v } / env.size.toDouble()
        val variance = env.fold(0.0) { acc, v -> acc + (v - mean) * (v - mean) } / env.size.toDouble()
        val std = sqrt(variance)
        if (std < STD_EPSILON) {
            env.fill(0f)
            return
        }
        for (i in env.indices) {
            env[i] = ((env[i] - mean) / std).toFloat()
        }
    }
}
