/*
 * The playback states a PlayerEngine reports through its state flow and through StateChanged
 * events.
 */
package com.zenvibex.audio.platform

enum class PlaybackState {
    IDLE,
    READY,
    PLAYING,
    PAUSED,
    COMPLETED,
    ERROR,
}
