/*
 * Plays one saved recording at a time through a Java Sound Clip and publishes the playing path as
 * a StateFlow, which is null when nothing plays. toggle stops playback if the same path is current
 * and otherwise replaces the current clip. toggle, stop and the clip's STOP listener all use the
 * object's lock, so the published path and clip change together.
 */
package com.zenvibex.audio.practice

import com.zenvibex.core.platform.PlatformLog
import java.io.File
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DesktopRecordingPlayer : RecordingPlayer {

    private val _currentPath = MutableStateFlow<String?>(null)
    override val currentPath: StateFlow<String?> = _currentPath.asStateFlow()

    private var clip: Clip? = null

    @Synchronized
    override fun toggle(path: String) {
        // Compares against currentPath, so a recording whose clip already ended, leaving the path
        // null, starts again.
        if (_currentPath.value == path) {
            stop()
        } else {
            play(path)
        }
    }

    @Synchronized
    override fun stop() {
        clip?.let { current ->
            clip = null
            _currentPath.value = null
            runCatching { current.stop() }
            runCatching { current.close() }
        }
    }

    private fun play(path: String) {
        stop()
        val file = File(path)
        // A missing file returns quietly, leaving playback stopped and currentPath null.
        if (!file.exists()) return
        try {
            val newClip = AudioSystem.getClip()
            AudioSystem.getAudioInputStream(file).use { newClip.open(it) }
            // STOP arrives on natural end and after stop(), so currentPath returns to null either
            // way; a late STOP of a replaced clip leaves the new clip's path alone.
            newClip.addLineListener { event ->
                if (event.type == LineEvent.Type.STOP) {
                    synchronized(this) { if (clip === newClip) _currentPath.value = null }
                    runCatching { newClip.close() }
                }
            }
            // Both fields are set after start, but toggle still holds the lock, so the listener
            // waits and then sees clip set to newClip.
            newClip.start()
            clip = newClip
            _currentPath.value = path
        } catch (e: Exception) {
            PlatformLog.w(TAG, "录音回放失败: ${e.message}")
        }
    }

    private companion object {
        const val TAG = "PracticeRecordingPlayer"
    }
}
