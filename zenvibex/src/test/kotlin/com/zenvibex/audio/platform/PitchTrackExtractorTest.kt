/*
 * Checks that PitchTrackExtractor.ensure turns a stereo vocals KBX into a per-frame pitch track at
 * HOP_MS steps, with 0 for frames without pitch. It also checks that the track is cached under a
 * file keyed by the song name, and that a second call reads that cache instead of the stem.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class PitchTrackExtractorTest {

    private val dir = Files.createTempDirectory("pitch").toFile()

    @Test
    fun `a vocals stem gives a cached track of its pitch`() = runBlocking {
        // 1 s of 220 Hz then 0.5 s of silence, stereo at 44.1 kHz
        val frames = 44100 * 3 / 2
        val vocals = File(dir, "vocals.kbx").absolutePath
        // Frame index is it / 2; the first 44100 frames carry the tone in both channels and the
        // rest are zero.
        KbxFormat.write(vocals, FloatArray(frames * 2) { if (it / 2 < 44100) (0.3 * sin(2 * PI * 220 * (it / 2) / 44100)).toFloat() else 0f }, 44100, 2, 1500)
        val cacheDir = File(dir, "cache")

        val track = PitchTrackExtractor.ensure(vocals, "song", cacheDir)

        assertEquals(PitchTrackExtractor.HOP_MS, track.hopMs)
        // 24000 / 384 gives 62 frames for the 1.5 s stem.
        assertEquals(24000 / 384, track.frameHz.size)
        for (i in 0 until 40) assertEquals(220f, track.frameHz[i], 2f, "frame $i")
        // Frames 40 to 43, around the 1 s edge where the tone stops, are left unchecked; the
        // silent frames after them must be exactly 0.
        for (i in 44 until track.frameHz.size) assertEquals(0f, track.frameHz[i], "frame $i")
        // The cache file is named from the song key and cacheDir, not from the stem path.
        assertTrue(PitchTrackExtractor.cacheFileFor("song", cacheDir).isFile)
        // the second call reads the cache, not the (now gone) stem
        File(vocals).delete()
        assertEquals(track, PitchTrackExtractor.ensure(vocals, "song", cacheDir))
    }
}
