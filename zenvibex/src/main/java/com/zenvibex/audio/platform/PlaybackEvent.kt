/*
 * Playback notifications that PlayerEngine emits on its events flow. Each one carries a new state,
 * a position or duration in milliseconds, or an error message, or no payload for the ready and
 * ended signals.
 */
package com.zenvibex.audio.platform

sealed class PlaybackEvent {
    data class StateChanged(val state: PlaybackState) : PlaybackEvent()
    data class PositionChanged(val positionMs: Long) : PlaybackEvent()
    data class DurationChanged(val durationMs: Long) : PlaybackEvent()
    data class Error(val message: String) : PlaybackEvent()
    data object MediaReady : PlaybackEvent()
    data object PlaybackEnded : PlaybackEvent()
}
