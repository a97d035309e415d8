/*
 * Checks that DesktopRecordingPlayer.toggle starts and stops a WAV take and tracks it in
 * currentPath.
 */
package com.zenvibex.audio.practice

import java.io.File
import java.nio.file.Files
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DesktopRecordingPlayerTest {

    @Test
    fun `toggle plays a take and sets currentPath, toggling again stops it`() {
        val take = File(Files.createTempDirectory("take").toFile(), "take.wav").absolutePath
        // 441000 samples, ten seconds at 44100 Hz with amplitude 0.3.
        PcmWavWriter.write(take, FloatArray(44100 * 10) { (0.3 * sin(it * 0.05)).toFloat() }, 44100)
        val player = DesktopRecordingPlayer()

        player.toggle(take)
        assertEquals(take, player.currentPath.value)
        player.toggle(take)
        assertNull(player.currentPath.value)

        // A path with no file leaves currentPath null.
        player.toggle(take + ".missing")
        assertNull(player.currentPath.value)
    }
}
