/*
 * Checks how PracticeSentenceSplitter turns lyrics into sentence windows, first from word timings
 * and then from line times alone.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.lyric.LyricLine
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.lyric.WordTiming
import kotlin.test.Test
import kotlin.test.assertEquals

class PracticeSentenceSplitterTest {

    private fun List<PracticeSentence>.windows() = map { Triple(it.startMs, it.endMs, it.text) }

    @Test
    fun `words split at a sentence end and a 2 s gap, a short sentence merges, 20 s is the cap`() {
        // The expected windows fit one rule: a sentence ends at '。' or before a 2 s gap. Its
        // window closes 500 ms after its last word, but no later than the next word's start. So
        // 春风吹 ends at 4200 rather than 4500, 花开 ends at 8500, and 鸟。 alone would end at 11500.
        val words = listOf(
            WordTiming("春风", 0, 2000), WordTiming("吹。", 2000, 4000),
            WordTiming("花", 4200, 6000), WordTiming("开", 6000, 8000),
            // 2 s 空隙；"鸟。" 只有 1.5 s，向后并入下一句
            WordTiming("鸟。", 10000, 11000),
            WordTiming("叫", 11600, 13600), WordTiming("声。", 13600, 15600),
            WordTiming("长", 17000, 40000),
        )
        val lyric = LyricResult(listOf(LyricLine(0, "春风吹。")))

        val sentences = PracticeSentenceSplitter.split(lyric, listOf(WordLine(0, words)), 45000)

        // 长 runs 23 s, so its window is cut at 20 s: 17000 + 20000 = 37000. '。' is dropped from
        // every text.
        assertEquals(
            listOf(
                Triple(0L, 4200L, "春风吹"), Triple(4200L, 8500L, "花开"),
                Triple(10000L, 16100L, "鸟叫声"), Triple(17000L, 37000L, "长"),
            ),
            sentences.windows(),
        )
        // Indices are renumbered after the merge and leave no gap.
        assertEquals(listOf(0, 1, 2, 3), sentences.map { it.index })
    }

    @Test
    fun `line-only lyrics split by line times`() {
        val lyric = LyricResult(listOf(LyricLine(0, "第一行。"), LyricLine(4000, "第二行"), LyricLine(8000, "第三行")))

        val sentences = PracticeSentenceSplitter.split(lyric, null, 12000)

        // Each line ends where the next begins, and the last ends at the length argument, 12000.
        assertEquals(
            listOf(Triple(0L, 4000L, "第一行"), Triple(4000L, 8000L, "第二行"), Triple(8000L, 12000L, "第三行")),
            sentences.windows(),
        )
    }
}
