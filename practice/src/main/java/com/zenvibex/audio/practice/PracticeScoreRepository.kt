/*
 * Stores practice attempts per song and sentence, with calls to query the best one, record a new
 * one, and delete a song.
 */
package com.zenvibex.audio.practice

interface PracticeScoreRepository {
    fun bestFor(songName: String, sentenceIndex: Int): PracticeAttempt?
    fun recordAttempt(songName: String, attempt: PracticeAttempt): PracticeSongScores
    fun deleteFor(songName: String): Boolean
}
