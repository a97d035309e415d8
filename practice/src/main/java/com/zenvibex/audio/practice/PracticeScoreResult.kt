/*
 * Holds the component scores and match statistics for one attempt; grade maps the total to S
 * through D in 10-point bands.
 */
package com.zenvibex.audio.practice

data class PracticeScoreResult(
    val total: Float,
    val pitchScore: Float,
    val rhythmScore: Float,
    val coverageScore: Float,
    val frameCount: Int,
    val matchedFrames: Int,
    val avgDeviation: Float
) {
    /**
     * For example, a total of 79.9 gives B, and any total under 60 gives D.
     */
    val grade: Char
        get() = when {
            total >= 90 -> 'S'
            total >= 80 -> 'A'
            total >= 70 -> 'B'
            total >= 60 -> 'C'
            else        -> 'D'
        }
}
