package com.zenvibex.audio.lyric

/**
 * 一个词（或字）的时间戳：[word] 为文本，[startMs] 为开始毫秒，[endMs] 为结束毫秒。
 */
data class WordTiming(
    val word: String,
    val startMs: Long,
    val endMs: Long
)
