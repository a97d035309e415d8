/*
 * Watches playback positions against a start/end window and reports loop events. When repeat is
 * on, it seeks back to the start through the injected callback. start() resets all state and must
 * come before onPosition, which the caller feeds with each position update. stop() only clears the
 * active flag.
 */
package com.zenvibex.audio.practice

class PracticeLoopController(
    private val isEngineLoopActive: () -> Boolean = { false },
    private val seekTo: (Long) -> Unit
) {

    companion object {
        private const val ESCAPE_TOLERANCE_MS = 1500L
    }

    private var startMs: Long = 0L
    private var endMs: Long = Long.MAX_VALUE
    private var repeat: Boolean = true
    private var active: Boolean = false

    val isActive: Boolean
        get() = active

    fun start(startMs: Long, endMs: Long, repeat: Boolean) {
        this.startMs = startMs
        this.endMs = endMs
        this.repeat = repeat
        this.active = true
        seekBackInFlight = false
        windowEntered = false
    }

    fun stop() {
        active = false
    }

    private var seekBackInFlight: Boolean = false // pending-seek-back guard
    private var windowEntered: Boolean = false     // true once playback entered the window

    fun onPosition(positionMs: Long): LoopEvent {
        if (!active) return LoopEvent.NONE
        // Mark that we've physically been inside the window.
        if (positionMs >= startMs - ESCAPE_TOLERANCE_MS && positionMs < endMs) {
            windowEntered = true
        }
        // Never fire before the player actually reaches the window
        if (!windowEntered) return LoopEvent.NONE

        // Escape detection
        if (positionMs < startMs - ESCAPE_TOLERANCE_MS) {
            // When the engine loops on its own, backward jumps belong to it and are ignored.
            if (isEngineLoopActive()) return LoopEvent.NONE
            active = false
            return LoopEvent.ESCAPED
        }

        // Repeat boundary handling
        if (positionMs >= endMs) {
            if (repeat) {
                if (isEngineLoopActive()) return LoopEvent.NONE
                // Only one seek is issued per overshoot; the guard clears once a position inside
                // the window is reported.
                if (seekBackInFlight) return LoopEvent.NONE
                seekBackInFlight = true
                seekTo(startMs)
                return LoopEvent.SEEK_BACK
            } else {
                active = false
                return LoopEvent.REACHED_END
            }
        }
        seekBackInFlight = false
        return LoopEvent.NONE
    }
}
