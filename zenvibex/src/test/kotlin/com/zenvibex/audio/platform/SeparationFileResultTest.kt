/*
 * Walks SeparationFileResult through a song's life. separatedDir gives the song's folder, and
 * findExisting returns the stem pair only once both vocals.kbx and accomp.kbx are there.
 * listSeparated must include that folder. cleanUp then deletes it and returns how many files it
 * removed.
 */
package com.zenvibex.audio.platform

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SeparationFileResultTest {

    @Test
    fun `a separated song is found, listed and cleaned up`() {
        // The song path is only used as a key; no such file needs to exist.
        val song = "/music/cached song.mp3"
        val dir = SeparationFileResult.separatedDir(song)
        assertNull(SeparationFileResult.findExisting(song))
        KbxFormat.write(File(dir, "vocals.kbx").path, FloatArray(8), 44100, 2, 0)
        // One stem alone is not enough for findExisting.
        assertNull(SeparationFileResult.findExisting(song))
        KbxFormat.write(File(dir, "accomp.kbx").path, FloatArray(8), 44100, 2, 0)

        val (vocals, accomp) = SeparationFileResult.findExisting(song)!!
        assertEquals(File(dir, "vocals.kbx").absolutePath, vocals)
        // Three-argument results count as complete when both stems exist.
        assertTrue(SeparationFileResult(vocals, accomp, 0).isComplete())
        // A drumsPath whose file was never written makes the result incomplete.
        assertFalse(SeparationFileResult(vocals, accomp, 0, drumsPath = File(dir, "drums.kbx").path).isComplete())
        assertTrue(dir in SeparationFileResult.listSeparated())

        // Two stem files are removed, along with their folder.
        assertEquals(2, SeparationFileResult.cleanUp(song))
        assertFalse(dir.exists())
        assertNull(SeparationFileResult.findExisting(song))
        assertEquals(0, SeparationFileResult.cleanUp(""))
    }
}
