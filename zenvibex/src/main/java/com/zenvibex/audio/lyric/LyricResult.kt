package com.zenvibex.audio.lyric

/**
 * 解析后的整首歌词，按时间顺序排列的行。
 */
data class LyricResult(
    val lines: List<LyricLine>
)
