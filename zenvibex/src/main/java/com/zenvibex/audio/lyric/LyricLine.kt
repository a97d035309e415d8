package com.zenvibex.audio.lyric

/**
 * 一行歌词：整行文本与起始时间戳（毫秒）。
 */
data class LyricLine(
    val timeMs: Long,
    val text: String
)
