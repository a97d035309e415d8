/*
 * Checks that QrcParser groups timed words into lines by gap, line length and clause punctuation,
 * and that both parse entry points agree. It also checks that parsing and then writing with
 * QrcWriter reproduces the input text exactly.
 */
package com.zenvibex.audio.lyric

import kotlin.test.Test
import kotlin.test.assertEquals

class QrcParserTest {
    private val chars = "一二三四五六七八九十一二三四五"
    /**
     * Times are [start,end] in ms. The fifteen characters begin at 5000, 3.8 s after 走 ends at
     * 1200, and step by 100, so the fifteenth starts at 6400.
     */
    private val qrc = "[0,200]我\n[200,400]爱\n[400,600]你，\n[600,800]来\n[800,1000]吧，\n[1000,1200]走\n" +
        chars.mapIndexed { i, c -> "[${5000 + i * 100},${5100 + i * 100}]$c\n" }.joinToString("")

    @Test
    fun `words join into lines by gap, length and punctuation, and write back unchanged`() {
        // A clause mark breaks after 4 chars but not after 3; a 2 s gap breaks; 14 chars break.
        val expected = listOf(0L to "我爱你，", 600L to "来吧，走", 5000L to chars.take(14), 6400L to "五")
        assertEquals(expected, QrcParser().parse(qrc).lines.map { it.timeMs to it.text })
        assertEquals(expected, QrcParser().parseWordLines(qrc).map { it.startMs to it.text })
        assertEquals(qrc, QrcWriter.write(QrcParser().parseWords(qrc)))
    }
}
