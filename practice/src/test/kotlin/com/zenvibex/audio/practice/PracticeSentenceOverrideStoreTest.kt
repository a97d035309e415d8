/*
 * Saves a two-sentence split under a song name that contains a '/'. Loading with the same count,
 * 4, must give back an equal list, word timings included, and loading with 5 must give null.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.lyric.WordTiming
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PracticeSentenceOverrideStoreTest {

    @Test
    fun `a saved split loads back for the same word count and not for another`() {
        val store = PracticeSentenceOverrideStore(Files.createTempDirectory("lyrics").toFile())
        val sentences = listOf(
            PracticeSentence(0, 0, 3000, "你好", listOf(WordTiming("你", 0, 1000), WordTiming("好", 1000, 2500))),
            PracticeSentence(1, 3500, 7000, "再见"),
        )

        store.save("歌/名", sentences, 4)

        assertEquals(sentences, store.load("歌/名", 4))
        assertNull(store.load("歌/名", 5))
    }
}
