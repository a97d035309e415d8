/*
 * Lists the stages a lyric recognition run reports, in order, ending at COMPLETED.
 */
package com.zenvibex.audio.platform

/** 歌词识别阶段枚举，用于进度展示。 */
enum class LyricRecognitionPhase {
    LOADING_MODEL,
    DECODING_AUDIO,
    RESAMPLING,
    INFERRING,
    POST_PROCESSING,
    COMPLETED,
}
