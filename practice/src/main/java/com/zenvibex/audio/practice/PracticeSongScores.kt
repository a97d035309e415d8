/*
 * Serializable record of a song name and its practice attempts, empty by default.
 */
package com.zenvibex.audio.practice

import kotlinx.serialization.Serializable

@Serializable
data class PracticeSongScores(
    val songName: String,
    val attempts: List<PracticeAttempt> = emptyList(),
)
