package com.zenvibex.audio.practice

import com.zenvibex.audio.lyric.WordTiming

/**
 * 练习模式的一句句级骨架。
 *
 * [startMs]/[endMs] 为该句整体窗口（绝对毫秒）；
 * [words] 为该句逐字时间序列，可为空。
 */
data class PracticeSentence(
    val index: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val words: List<WordTiming>? = null,
)
