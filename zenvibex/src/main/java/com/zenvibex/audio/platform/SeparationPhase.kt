/*
 * Names the stages a separation job's progress can report, ending at COMPLETED.
 */
package com.zenvibex.audio.platform

enum class SeparationPhase {
    DOWNLOADING_MODEL,
    LOADING_MODEL,
    DECODING_AUDIO,
    INFERRING,
    POST_PROCESSING,
    COMPLETED
}
