/*
 * Checks that PracticeScoreStore keeps every attempt per song, picks the best by total and deletes
 * a song's history.
 */
package com.zenvibex.audio.practice

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PracticeScoreStoreTest {

    @Test
    fun `attempts accumulate, bestFor picks the best and deleteFor clears the song`() {
        val store = PracticeScoreStore(Files.createTempDirectory("practice").toFile())
        for ((index, total) in listOf(0 to 70f, 0 to 90f, 0 to 80f, 1 to 60f)) {
            store.recordAttempt("歌/名", PracticeAttempt(index, 1L, total, "A", total, total, total))
        }

        assertEquals(4, store.load("歌/名").attempts.size)
        // Sentence 0 totals 70, 90 and 80, so the best is 90 rather than the latest.
        assertEquals(90f, store.bestFor("歌/名", 0)?.total)
        // Sentence 2 has no attempts.
        assertNull(store.bestFor("歌/名", 2))
        assertTrue(store.deleteFor("歌/名"))
        assertEquals(emptyList(), store.load("歌/名").attempts)
    }
}
