package com.zenvibex.audio.lyric

/**
 * 一行歌词（按词级别）：组成同一行的一组词，累计文本拼接。
 *
 * 与 [LyricLine] 区别：[LyricLine] 已经把整行文本拼好，只剩单一时间戳；
 * [WordLine] 保留每字时间戳。
 */
data class WordLine(
    val startMs: Long,
    val words: List<WordTiming>
) {
    /**
     * Recomputed on every access. It is not a constructor property, so equals ignores it.
     */
    val text: String
        get() = words.joinToString(separator = "") { it.word }
}
