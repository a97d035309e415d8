/*
 * Plays recordings by path and exposes the current path as a StateFlow, with toggle and stop
 * controls.
 */
package com.zenvibex.audio.practice

import kotlinx.coroutines.flow.StateFlow

interface RecordingPlayer {
    val currentPath: StateFlow<String?>
    fun toggle(path: String)
    fun stop()
}
