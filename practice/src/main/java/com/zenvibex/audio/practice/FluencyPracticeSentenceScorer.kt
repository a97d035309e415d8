/*
 * Scores one practice sentence for fluency alone, by comparing how long the user voiced against
 * how long the reference voiced within the same time range. The 44.1 kHz reference is cut to that
 * range. The cut reference and the user's take are each resampled to 16 kHz and run through
 * speech-activity detection, and the grader turns the two voiced lengths into an outcome.
 * scoreSentence then maps that outcome onto the shared score result, setting pitch, rhythm,
 * matched-frame and deviation fields to zero.
 */
package com.zenvibex.audio.practice

class FluencyPracticeSentenceScorer(
    private val thresholds: FluencyThresholds = FluencyThresholds(),
) : PracticeSentenceScorer {

    /**
     * User audio is brought to 44.1 kHz here, while scoring resamples every input to 16 kHz
     * itself.
     */
    override fun resampleUserPcm(pcm: FloatArray, fromRate: Int): FloatArray =
        PracticePcmTools.resampleLinear(pcm, fromRate, 44100)

    override fun scoreSentence(
        referencePcm44k: FloatArray,
        rangeStartMs: Long,
        rangeEndMs: Long,
        userPcm: FloatArray,
        userSampleRate: Int,
    ): PracticeScoreResult {
        val outcome = scoreFluency(
            referencePcm44k = referencePcm44k,
            rangeStartMs = rangeStartMs,
            rangeEndMs = rangeEndMs,
            userPcm = userPcm,
            userSampleRate = userSampleRate,
        )
        return outcome.toPracticeScoreResult()
    }

    /** 流利度主入口；呼叫端自行判斷「有紀錄/不紀錄」。 */
    fun scoreFluency(
        referencePcm44k: FloatArray,
        rangeStartMs: Long,
        rangeEndMs: Long,
        userPcm: FloatArray,
        userSampleRate: Int,
    ): FluencyOutcome {
        val refSlice = sliceReference(referencePcm44k, rangeStartMs, rangeEndMs)
        val refPcm16k = PracticePcmTools.resampleLinear(refSlice, 44100, ANALYSIS_SAMPLE_RATE)
        // Only voicedMs from the reference analysis feeds the grader.
        val refFeatures = SpeechActivityDetector.analyze(refPcm16k, ANALYSIS_SAMPLE_RATE)

        val user16k = PracticePcmTools.resampleLinear(userPcm, userSampleRate, ANALYSIS_SAMPLE_RATE)
        val userFeatures = SpeechActivityDetector.analyze(user16k, ANALYSIS_SAMPLE_RATE)

        return FluencyGrader.evaluate(userFeatures, refFeatures.voicedMs.toLong(), thresholds)
    }

    private fun sliceReference(
        referencePcm44k: FloatArray,
        rangeStartMs: Long,
        rangeEndMs: Long,
    ): FloatArray {
        // Milliseconds become sample indices at 44.1 kHz, so 1500 ms gives 66150, which is then
        // clamped to the array size.
        val start = (rangeStartMs * 44100 / 1000L)
            .toInt()
            .coerceIn(0, referencePcm44k.size)
        // End stays at least one sample past start, so a reversed or zero-length range still
        // yields one sample; a start at the end of the reference yields an empty slice.
        val end = (rangeEndMs * 44100 / 1000L)
            .toInt()
            .coerceIn(minOf(start + 1, referencePcm44k.size), referencePcm44k.size)
        return referencePcm44k.copyOfRange(start, end)
    }

    private fun FluencyOutcome.toPracticeScoreResult(): PracticeScoreResult {
        // A NotRead outcome becomes grade C with 60 points, zero coverage and an all-zero feature
        // set, so its frame count is 0.
        val graded = this as? FluencyOutcome.Graded
        val grade = graded?.grade ?: FluencyGrade.C
        val coverageRatio = graded?.coverageRatio ?: 0.0
        val features = graded?.features
            ?: SpeechActivityDetector.Features(0L, 0L, 0L, 0L, 0L, 0.0, 0, 0L, emptyList())
        // coverageScore shows coverage as a clamped percent; a ratio of 1.3 shows as 100.
        return PracticeScoreResult(
            total = TOTAL_BY_GRADE.getValue(grade),
            pitchScore = 0f,
            rhythmScore = 0f,
            coverageScore = (coverageRatio * 100.0).toFloat().coerceIn(0f, 100f),
            frameCount = vadFrameCount(features.windowMs),
            matchedFrames = 0,
            avgDeviation = 0f,
        )
    }

    // 20ms 幀、10ms 步進的 VAD 幀數
    private fun vadFrameCount(windowMs: Long): Int =
        if (windowMs < SpeechActivityDetector.FRAME_MS) 0
        else ((windowMs - SpeechActivityDetector.FRAME_MS) / SpeechActivityDetector.HOP_MS + 1L).toInt()

    companion object {
        const val ANALYSIS_SAMPLE_RATE: Int = 16000

        // Fixed total per grade. All four enum values have an entry, so getValue cannot miss.
        private val TOTAL_BY_GRADE: Map<FluencyGrade, Float> = mapOf(
            FluencyGrade.S to 95f,
            FluencyGrade.A to 85f,
            FluencyGrade.B to 75f,
            FluencyGrade.C to 60f,
        )
    }
}
