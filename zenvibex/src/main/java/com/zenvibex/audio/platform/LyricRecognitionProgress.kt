/*
 * Carries the state the UI shows: idle, a running phase with percent and message, an error text,
 * or the finished word timings.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.lyric.WordTiming

/** 歌词识别进度，给 UI 展示阶段 + 百分比 + 错误。 */
sealed class LyricRecognitionProgress {
    object Idle : LyricRecognitionProgress()
    data class Running(
        val phase: LyricRecognitionPhase,
        val percent: Int,
        val message: String,
    ) : LyricRecognitionProgress()
    data class Error(val message: String) : LyricRecognitionProgress()
    data class Done(val words: List<WordTiming>) : LyricRecognitionProgress()
}
