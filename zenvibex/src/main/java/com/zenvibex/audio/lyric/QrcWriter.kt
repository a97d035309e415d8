package com.zenvibex.audio.lyric

/**
 * QRC 写出器：将逐字 [WordTiming] 列表序列化为 QRC 文本。
 *
 * 输出格式：`[startMs,endMs]word`，每个 word 占一行。
 */
object QrcWriter {
    fun write(words: List<WordTiming>): String {
        // The capacity is only a presizing guess of about 20 chars per word. The builder grows
        // past it.
        val sb = StringBuilder(words.size * 20)
        for (w in words) {
            sb.append('[').append(w.startMs).append(',').append(w.endMs).append(']')
            // Word text is written unescaped. One word per line keeps the output readable by
            // QrcParser.parseWords.
            sb.append(w.word)
            sb.append('\n')
        }
        return sb.toString()
    }
}
