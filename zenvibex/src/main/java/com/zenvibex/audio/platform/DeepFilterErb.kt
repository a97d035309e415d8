package com.zenvibex.audio.platform

import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Pure Kotlin implementation of DeepFilterNet3's ERB (Equivalent Rectangular
 * Bandwidth) band layout and per-band feature / gain helpers.
 *
 * Default parameters:
 *   sr           = 48000
 *   fft_size     = 960
 *   nb_erb       = 32
 *   min_nb_freqs = 2
 */
class DeepFilterErb(
    val sampleRate: Int = DeepFilterStft.SAMPLE_RATE,
    val fftSize: Int = DeepFilterStft.DEFAULT_FFT_SIZE,
    val nbBands: Int = DEFAULT_NB_BANDS,
    val minNbFreqs: Int = DEFAULT_MIN_NB_FREQS,
) {
    /** Number of usable frequency bins, = fftSize / 2 + 1. */
    val numBins: Int get() = fftSize / 2 + 1

    /**
     * ERB band widths in bins, one per band.
     * Order: band index 0 = lowest frequency band,
     *        last band   = highest frequency band.
     */
    val erbWidths: IntArray = computeErbWidths()

    /** Starting bin index of each band; bandOffsets[i] = sum(widths[0 until i]), last entry = numBins. */
    val bandOffsets: IntArray = IntArray(nbBands + 1).also { offsets ->
        var acc = 0
        for (i in 0 until nbBands) {
            offsets[i] = acc
            acc += erbWidths[i]
        }
        // Property initializers run in declaration order, so erbWidths must stay declared above
        // bandOffsets or this loop reads it uninitialized.
        offsets[nbBands] = acc  // == numBins
        // Fails construction with IllegalStateException rather than leaving a layout that misses
        // bins.
        check(acc == numBins) {
            "ERB 频带宽度总和 $acc ≠ numBins $numBins（参数不一致）"
        }
    }

    // ------------------------------------------------------------------
    // Low-level helpers
    // ------------------------------------------------------------------

    /** Frequency (Hz) -> ERB scale. */
    private fun freq2erb(f: Float): Float = EAR_Q * kotlin.math.ln1p(f / 228.84552f)

    /** ERB scale -> frequency (Hz). */
    private fun erb2freq(n: Float): Float = 228.84552f * (exp(n / EAR_Q) - 1f)

    /**
     * Computes integer band widths in bins.
     */
    private fun computeErbWidths(): IntArray {
        val nyqFreq = sampleRate / 2                   // integer division
        // With defaults each bin spans 48000 / 960 = 50 Hz, and numBins = 481.
        val freqWidth = sampleRate.toFloat() / fftSize

        val erbLow = freq2erb(0f)
        val erbHigh = freq2erb(nyqFreq.toFloat())
        val step = (erbHigh - erbLow) / nbBands

        val erb = IntArray(nbBands)

        var prevFreq = 0      // bin index where previous band ended
        var freqOver = 0      // bins borrowed by the previous band to reach minNbFreqs

        for (i in 1..nbBands) {
            val f = erb2freq(erbLow + i * step)
            val fb = (f / freqWidth).roundToInt()
            // Bins borrowed by the previous band to reach minNbFreqs are taken from this band, so
            // band edges stay contiguous.
            var nbFreqs = fb - prevFreq - freqOver
            // E.g. fb=3, prevFreq=2, freqOver=0 gives 1 bin; the band is widened to 2 and the next
            // band loses 1.
            if (nbFreqs < minNbFreqs) {
                freqOver = minNbFreqs - nbFreqs
                nbFreqs = minNbFreqs
            } else {
                freqOver = 0
            }
            erb[i - 1] = nbFreqs
            prevFreq = fb
        }

        // Last band takes one extra bin
        erb[nbBands - 1] += 1
        // If last band overshoots numBins, subtract the overshoot
        val tooLarge = erb.sum() - numBins
        // Borrowed bins can push the sum past numBins; only the last band absorbs the excess. A
        // sum below numBins is not corrected here.
        if (tooLarge > 0) {
            erb[nbBands - 1] -= tooLarge
        }

        // The +1 covers the Nyquist bin: edges end at bin fftSize/2, but there are fftSize/2 + 1
        // bins.
        check(erb.sum() == numBins) {
            "ERB 频带宽度总和 ${erb.sum()} ≠ numBins $numBins"
        }
        return erb
    }

    // ------------------------------------------------------------------
    // Encoder side: spectrum -> per-band power features
    // ------------------------------------------------------------------

    /**
     * Compute per-band power spectrum (FloatArray of length nbBands).
     *
     * @param real real part of the spectrum
     * @param imag imag part of the spectrum
     * @param frameOffset index of the first bin of the frame within real/imag
     * @return banded power, length nbBands, value[i] = mean(|X_k|^2) over band i
     */
    fun computeBandPower(real: FloatArray, imag: FloatArray, frameOffset: Int = 0): FloatArray {
        val out = FloatArray(nbBands)
        var binIdx = frameOffset
        // Reads numBins consecutive entries, so real and imag need at least frameOffset + numBins
        // elements.
        for (b in 0 until nbBands) {
            val w = erbWidths[b]
            var sum = 0f
            repeat(w) {
                val re = real[binIdx]
                val im = imag[binIdx]
                sum += re * re + im * im
                binIdx++
            }
            out[b] = sum / w
        }
        return out
    }

    /**
     * Convenience: log-power variant (10*log10).
     * Add epsilon to avoid -inf on empty bands.
     */
    fun computeBandPowerDb(real: FloatArray, imag: FloatArray, frameOffset: Int = 0): FloatArray {
        val out = computeBandPower(real, imag, frameOffset)
        for (b in 0 until nbBands) {
            // EPS keeps a zero-power band at about -100 dB instead of -infinity.
            out[b] = 10f * kotlin.math.log10((out[b] + EPS).toDouble()).toFloat()
        }
        return out
    }

    // ------------------------------------------------------------------
    // Decoder side: per-band gains -> per-bin gains -> apply to spectrum
    // ------------------------------------------------------------------

    /**
     * Reverse mapping: from per-band gains (length nbBands) to per-bin gains
     * (length numBins). Every bin of a band gets that band's gain.
     */
    fun interpBandGain(bandGains: FloatArray): FloatArray {
        require(bandGains.size == nbBands) {
            "bandGains 长度 ${bandGains.size} ≠ nbBands $nbBands"
        }
        val out = FloatArray(numBins)
        var binIdx = 0
        for (b in 0 until nbBands) {
            val g = bandGains[b]
            val w = erbWidths[b]
            repeat(w) {
                out[binIdx++] = g
            }
        }
        return out
    }

    /**
     * In-place apply per-band gains to real/imag spectrum.
     * Both real and imag are scaled by the corresponding band gain.
     */
    fun applyErbGains(real: FloatArray, imag: FloatArray, bandGains: FloatArray, frameOffset: Int = 0) {
        require(bandGains.size == nbBands) {
            "bandGains 长度 ${bandGains.size} ≠ nbBands $nbBands"
        }
        // Scales in place with the same bin layout that computeBandPower reads.
        var binIdx = frameOffset
        for (b in 0 until nbBands) {
            val g = bandGains[b]
            val w = erbWidths[b]
            repeat(w) {
                real[binIdx] *= g
                imag[binIdx] *= g
                binIdx++
            }
        }
    }

    // ------------------------------------------------------------------
    // Convenience: bin index -> band index
    // ------------------------------------------------------------------

    /** Returns band index (0..nbBands-1) for a given frequency-bin index. */
    fun bandOf(bin: Int): Int {
        require(bin in 0 until numBins) { "bin $bin 越界 [0, $numBins)" }
        // Binary search for the last band whose offset is <= bin.
        var lo = 0
        var hi = nbBands - 1
        while (lo < hi) {
            // Rounding mid up ensures lo = mid always advances; bandOffsets[0] = 0, so the result
            // is never below 0.
            val mid = (lo + hi + 1) ushr 1
            if (bandOffsets[mid] <= bin) lo = mid else hi = mid - 1
        }
        return lo
    }

    companion object {
        const val DEFAULT_NB_BANDS = 32
        const val DEFAULT_MIN_NB_FREQS = 2

        private const val EAR_Q = 9.265f
        private const val MIN_BW = 24.7f
        private const val EPS = 1e-10f
    }
}
