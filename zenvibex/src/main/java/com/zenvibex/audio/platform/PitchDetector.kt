package com.zenvibex.audio.platform

import kotlin.math.ln
import kotlin.math.pow

/**
 * Pitch Detector Otomatis berbasis YIN Algorithm (de Cheveigne & Kawahara, 2002).
 *
 * Parameter default: threshold (0.15), minFreq (80), maxFreq (1000).
 */
class PitchDetector(
    private val sampleRate: Int,
    private val threshold: Float = 0.15f,
    private val minFreq: Float = 80f,
    private val maxFreq: Float = 1000f
) {
    // Lag bounds yang sudah dihitung sekali saat construction (menghindari per-frame recomputation)
    private val tauMin: Int = (sampleRate / maxFreq).toInt().coerceAtLeast(2)
    /**
     * At 16000 Hz this gives tauMin 16 (1000 Hz) and tauMax 200 (80 Hz), so detect rejects frames
     * shorter than 400 samples.
     */
    private val tauMax: Int = (sampleRate / minFreq).toInt()

    /**
     * Deteksi pitch dari bingkai PCM Float (mono).
     * Mengembalikan frekuensi dalam Hz, atau null jika bingkai terlalu pendek, sunyi atau suara tak tentu.
     */
    fun detect(frame: FloatArray): Float? {
        // Pastikan bingkai cukup panjang untuk lag scan maksimum
        if (frame.size < tauMax * 2) return null

        // Tahap 1: Hitung fungsi perbedaan kuadrat antar-lag
        val diff = differenceFunction(frame)

        // Tahap 2 & 3: CMNDF dan pemilihan lag (threshold pertama + fallback minimum)
        val cmndf = cumulativeMeanNormalizedDifference(diff)
        // Null means no lag passed the threshold and the best minimum was still above 0.5, so the
        // frame counts as unvoiced.
        val tau = absoluteThreshold(cmndf) ?: return null

        // Parabolic interpolation untuk lag fraksional (lebih presisi)
        val refinedTau = parabolicInterpolation(cmndf, tau)

        // Konversi lag ke frekuensi
        val freq = sampleRate.toFloat() / refinedTau

        // Filter rentang masuk akal vokal manusia
        return if (freq in minFreq..maxFreq) freq else null
    }

    /**
     * Tahap 1: Fungsi perbedaan kuadrat d(τ) = Σ (x[i] - x[i+τ])²
     */
    private fun differenceFunction(frame: FloatArray): FloatArray {
        val maxTau = minOf(tauMax, frame.size / 2)
        val diff = FloatArray(maxTau + 1)

        for (tau in 0..maxTau) {
            var sum = 0f
            // The overlap shrinks as tau grows, so larger lags sum fewer terms.
            val limit = frame.size - tau
            for (i in 0 until limit) {
                val delta = frame[i] - frame[i + tau]
                sum += delta * delta
            }
            diff[tau] = sum
        }
        return diff
    }

    /**
     * Tahap 2: CMNDF d'(τ) = d(τ) / [(1/τ) · Σ d(j)]
     * d'(0) = 1.0
     * d'(τ) = d(τ) · τ / cumsum(τ) untuk τ > 0
     */
    private fun cumulativeMeanNormalizedDifference(diff: FloatArray): FloatArray {
        val cmndf = FloatArray(diff.size)
        cmndf[0] = 1f // d'(0) = 1.0

        var runningSum = 0f
        for (tau in 1 until diff.size) {
            runningSum += diff[tau]
            // A zero running sum, as on an all-silent frame, gives 1 instead of 0/0, and 1 never
            // passes the threshold.
            cmndf[tau] = if (runningSum > 0f) (diff[tau] * tau) / runningSum else 1f
        }
        return cmndf
    }

    /**
     * Tahap 3: Threshold absolut — pertama kali d'(τ) < threshold dalam [tauMin..tauMax].
     * Fallback ke lag global minimum bila tidak ada nilai di bawah threshold.
     */
    private fun absoluteThreshold(cmndf: FloatArray): Int? {
        val searchEnd = minOf(cmndf.size, tauMax + 1)

        // Cari pertama kali nilai < threshold (dalam rentang tauMin..searchEnd)
        var bestTau: Int? = null
        for (tau in tauMin until searchEnd) {
            if (cmndf[tau] < threshold) {
                bestTau = tau
                break
            }
        }

        if (bestTau != null) {
            // Ikuti penurunan sampai local minimum setelah threshold crossing
            var localTau: Int = bestTau
            // Keep moving right while values keep falling, so the lag lands at the bottom of the
            // dip rather than on its first edge.
            for (tau in bestTau + 1 until minOf(cmndf.size, tauMax + 1)) {
                if (cmndf[tau] < cmndf[localTau]) localTau = tau else break
            }
            return localTau
        }

        // Fallback: global minimum dalam rentang [tauMin..searchEnd],
        // ditolak bila nilainya masih > 0.5
        var minVal = Float.MAX_VALUE
        var minTau: Int? = null
        for (tau in tauMin until searchEnd) {
            if (cmndf[tau] < minVal) {
                minVal = cmndf[tau]
                minTau = tau
            }
        }
        // Also null when tauMin >= searchEnd, because then no lag was scanned.
        return if (minTau != null && cmndf[minTau] > 0.5f) null else minTau
    }

    /**
     * Parabolic interpolation untuk lag fraksional.
     * d'(τ) = a(τ-τ₀)² + b(τ-τ₀) + c → vertex pada τ₀ - b/(2a)
     */
    private fun parabolicInterpolation(cmndf: FloatArray, tau: Int): Float {
        // The parabola needs both neighbours, so at the array edges the integer lag is returned.
        if (tau <= 0 || tau >= cmndf.size - 1) return tau.toFloat()

        val s0 = cmndf[tau - 1]
        val s1 = cmndf[tau]
        val s2 = cmndf[tau + 1]
        val denom = (s0 + s2 - 2 * s1)
        if (denom == 0f) return tau.toFloat()

        // Example: s0=0.3, s1=0.1, s2=0.2 gives 0.1 / 0.6 ≈ 0.17, so the lag becomes tau + 0.17.
        return tau + (s0 - s2) / (2 * denom)
    }

    companion object {
        /**
         * Konversi frekuensi Hz ke nomor MIDI (Float).
         */
        fun freqToMidi(freq: Float): Float {
            // MIDI = 69 + 12 * log2(freq / 440)
            return 69f + 12f * ln(freq / 440.0).toFloat() / ln(2.0).toFloat()
        }

        fun midiToFreq(midi: Float): Float {
            // Example: 69 gives 440 Hz and 81 gives 880 Hz.
            return (440.0 * 2.0.pow((midi - 69.0) / 12.0)).toFloat()
        }

        fun midiToNoteName(midi: Int): String {
            val noteNames = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
            // With this octave numbering, MIDI 60 is C4 and 69 is A4.
            val octave = midi / 12 - 1
            return "${noteNames[midi % 12]}$octave"
        }
    }
}
