/*
 * Abstracts sentence-by-sentence sing-along scoring: resamples the user's recording, then scores
 * it against a millisecond range of the reference PCM.
 */
package com.zenvibex.audio.practice

/**
 * 逐句跟唱的评分/预处理入口抽象。
 */
interface PracticeSentenceScorer {
    fun resampleUserPcm(pcm: FloatArray, fromRate: Int): FloatArray
    fun scoreSentence(
        referencePcm44k: FloatArray,
        rangeStartMs: Long,
        rangeEndMs: Long,
        userPcm: FloatArray,
        userSampleRate: Int,
    ): PracticeScoreResult
}
