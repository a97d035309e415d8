/*
 * Adapts KaraokeScoringService to PracticeSentenceScorer: both methods forward their arguments
 * unchanged, and the karaoke score is copied into a PracticeScoreResult.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.KaraokeScorer
import com.zenvibex.audio.platform.KaraokeScoringService

class DesktopPracticeSentenceScorer(
    private val scoringService: KaraokeScoringService,
) : PracticeSentenceScorer {

    override fun resampleUserPcm(pcm: FloatArray, fromRate: Int): FloatArray =
        scoringService.resampleUserPcm(pcm, fromRate)

    override fun scoreSentence(
        referencePcm44k: FloatArray,
        rangeStartMs: Long,
        rangeEndMs: Long,
        userPcm: FloatArray,
        userSampleRate: Int,
    ): PracticeScoreResult = scoringService
        .scoreSentence(referencePcm44k, rangeStartMs, rangeEndMs, userPcm, userSampleRate)
        .toPracticeScoreResult()
}

/**
 * Arguments are positional, so their order must follow PracticeScoreResult's constructor; two
 * swapped fields of the same type would still compile.
 */
private fun KaraokeScorer.ScoreResult.toPracticeScoreResult(): PracticeScoreResult =
    PracticeScoreResult(
        total,
        pitchScore,
        rhythmScore,
        coverageScore,
        frameCount,
        matchedFrames,
        avgDeviation,
    )
