/*
 * Serializable record of one scored practice take of a sentence, with optional recording path,
 * pitch shift and tempo ratio.
 */
package com.zenvibex.audio.practice

import kotlinx.serialization.Serializable

@Serializable
data class PracticeAttempt(
    val sentenceIndex: Int,
    val timestampMs: Long,
    val total: Float,
    val grade: String,
    val pitchScore: Float,
    val rhythmScore: Float,
    val coverageScore: Float,
    val recordingPath: String? = null,
    val pitchSemitones: Float = 0f,
    val tempoRatio: Float = 1f,
)
