/*
 * Pairs a sentence index with its score result and the previous best attempt, if any.
 */
package com.zenvibex.audio.practice

data class PracticeSessionResult(
    val sentenceIndex: Int,
    val result: PracticeScoreResult,
    val bestBefore: PracticeAttempt?,
)
