package com.zenvibex.audio.practice

import kotlin.math.sqrt

/**
 * Frame-energy voiced/unvoiced classifier. Voiced regions are gated on BOTH an
 * absolute energy floor and a noise-adaptive threshold derived from the window's
 * own 90th-percentile frame RMS. This is a coarse energy gate, not a
 * pitch-detection algorithm.
 */
object SpeechActivityDetector {
    const val FRAME_MS = 20
    const val HOP_MS = 10
    /** Absolute floor so an all-silence window never flags anything voiced. */
    private const val ABS_FLOOR = 0.01f
    /** Adaptive floor: ~12% of the window's 90th-percentile frame RMS. */
    private const val REL_RATIO = 0.12f
    /** Gaps between voiced runs shorter than this are bridged. */
    private const val MERGE_GAP_MS = 120L
    /** Voiced runs shorter than this are dropped as noise ticks. */
    private const val MIN_SEGMENT_MS = 60L
    /** A voiced-gap at least this long counts as a "long pause". */
    const val LONG_PAUSE_MS = 800L

    data class Segment(val startMs: Long, val endMs: Long)

    data class Features(
        val windowMs: Long,
        val voicedMs: Long,
        val firstVoicedMs: Long,
        val lastVoicedEndMs: Long,
        val tailSilenceMs: Long,
        val voicedFraction: Double,
        val longPauseCount: Int,
        val longestPauseMs: Long,
        val segments: List<Segment>
    )

    /** Analyze a float PCM window. */
    fun analyze(pcm: FloatArray, sampleRate: Int): Features {
        val windowMs = pcm.size * 1000L / sampleRate
        if (pcm.isEmpty()) return emptyFeatures(windowMs)
        /**
         * At 16000 Hz a frame is 320 samples and a hop is 160, so frames overlap by half.
         */
        val frame = sampleRate * FRAME_MS / 1000
        val hop = sampleRate * HOP_MS / 1000
        // Per-frame RMS.
        val rms = ArrayList<Float>()
        var start = 0
        /**
         * Trailing samples that don't fill a whole frame are never measured. A window shorter than
         * one frame yields no RMS values.
         */
        while (start + frame <= pcm.size) {
            var sum = 0.0
            for (i in start until start + frame) sum += pcm[i].toDouble() * pcm[i]
            rms.add(sqrt(sum / frame).toFloat())
            start += hop
        }
        if (rms.isEmpty()) return emptyFeatures(windowMs)
        // Noise-adaptive threshold from the window's own 90th-percentile energy.
        val sorted = rms.sorted()
        /**
         * Index size*9/10 is always below size, so it is in range; with 10 frames it picks index
         * 9, the loudest frame.
         */
        val p90 = sorted[(sorted.size * 9) / 10]
        /**
         * The stricter floor wins: p90 = 0.5 gives 0.06, while p90 = 0.05 gives 0.006 and the 0.01
         * floor applies.
         */
        val threshold = maxOf(ABS_FLOOR, REL_RATIO * p90)
        // Raw voiced runs at hop granularity.
        val raw = ArrayList<Segment>()
        var runStart = -1
        for (f in rms.indices) {
            val voiced = rms[f] >= threshold
            if (voiced && runStart < 0) runStart = f
            val runEnds = (!voiced || f == rms.lastIndex)
            if (runEnds && runStart >= 0) {
                raw.add(Segment(runStart * HOP_MS.toLong(), (f + 1) * HOP_MS.toLong()))
                runStart = -1
            }
        }
        // Merge runs separated by small gaps; standalone runs that are too short are skipped.
        val merged = ArrayList<Segment>()
        for (s in raw) {
            val last = merged.lastOrNull()
            // Only gaps from a kept run's end are bridged, so a short run can lengthen a kept run.
            // A short run with nothing to join is discarded.
            if (last != null && s.startMs - last.endMs < MERGE_GAP_MS) {
                merged[merged.size - 1] = Segment(last.startMs, s.endMs)
            } else if (s.endMs - s.startMs >= MIN_SEGMENT_MS) {
                merged.add(s)
            }
        }
        // Drop too-short runs (noise ticks).
        val segments = merged.filter { it.endMs - it.startMs >= MIN_SEGMENT_MS }
        if (segments.isEmpty()) return emptyFeatures(windowMs)
        val voicedMs = segments.sumOf { it.endMs - it.startMs }
        val firstVoiced = segments.first().startMs
        val lastEnd = segments.last().endMs
        val tailSilence = (windowMs - lastEnd).coerceAtLeast(0)
        var longPauses = 0
        var longest = 0L
        /**
         * Only gaps between segments count as pauses; leading and tail silence never do.
         */
        for (i in 1 until segments.size) {
            val gap = segments[i].startMs - segments[i - 1].endMs
            if (gap >= LONG_PAUSE_MS) longPauses++
            if (gap > longest) longest = gap
        }
        return Features(
            windowMs = windowMs,
            voicedMs = voicedMs,
            firstVoicedMs = firstVoiced,
            lastVoicedEndMs = lastEnd,
            tailSilenceMs = tailSilence,
            voicedFraction = voicedMs.toDouble() / windowMs.coerceAtLeast(1),
            longPauseCount = longPauses,
            longestPauseMs = longest,
            segments = segments
        )
    }

    /**
     * A firstVoicedMs of 0 here means nothing was voiced, so check segments to tell this apart.
     */
    private fun emptyFeatures(windowMs: Long) = Features(
        windowMs = windowMs, voicedMs = 0, firstVoicedMs = 0, lastVoicedEndMs = 0,
        tailSilenceMs = windowMs, voicedFraction = 0.0, longPauseCount = 0,
        longestPauseMs = 0, segments = emptyList()
    )
}
