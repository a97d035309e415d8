/*
 * Provides shared fixtures and checks one full pipeline run. separatedSong writes cached
 * separation stems for a song path; the song file itself is never created. trainedProfile fills a
 * new profile's model folder through svcModelDir. The test runs produce through separation,
 * conversion and mixing into a stereo WAV under .zenvibex/covers. A PhaseListener records the
 * phases along the way.
 */
package com.zenvibex.audio.svc

import com.zenvibex.audio.platform.KbxFormat
import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.platform.VocalSeparator
import com.zenvibex.audio.platform.createVoiceConverter
import com.zenvibex.audio.platform.svcModelDir
import java.io.File
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

/** A song whose separation is cached (1 s vocals.kbx mono, accomp.kbx stereo, 44.1 kHz); returns its path. */
internal fun separatedSong(name: String): String {
    // Only the path is needed; it keys the separation cache folder, and no file is written at it.
    val song = File(System.getProperty("user.home"), "music/$name.mp3").absolutePath
    // The folder is derived from the song path and has to exist before KbxFormat writes into it.
    val dir = SeparationFileResult.separatedDir(song).apply { mkdirs() }
    // 44100 mono samples at 44100 Hz make one second of a 220 Hz sine at amplitude 0.4; the final
    // 1000L is the duration in milliseconds.
    KbxFormat.write(File(dir, "vocals.kbx").absolutePath, FloatArray(44100) { 0.4f * sin(2 * PI * 220 * it / 44100).toFloat() }, 44100, 1, 1000L)
    // 88200 interleaved stereo samples make 44100 frames, which is one second; it / 2 gives both
    // channels of a frame the same value.
    KbxFormat.write(File(dir, "accomp.kbx").absolutePath, FloatArray(88200) { 0.1f * sin(2 * PI * 110 * (it / 2) / 44100).toFloat() }, 44100, 2, 1000L)
    return song
}

/** A profile whose model folder holds the stand-in models, as after training with the base models installed. */
internal suspend fun trainedProfile(store: DesktopVoiceProfileStore, name: String): VoiceProfile =
    store.create(name).also { svcModelDir(File(store.modelDir(it.id))) }

class SvcCoverPipelineTest {

    @Test
    fun `a cached separation and a trained profile give a mixed cover WAV`() = runBlocking {
        val profile = trainedProfile(DesktopVoiceProfileStore(), "coverAlto")
        // The converter is passed as a factory lambda, so the pipeline creates it when it needs
        // one.
        val pipeline = SvcCoverPipeline(VocalSeparator.create(), { createVoiceConverter() })
        val phases = mutableListOf<SvcJobState>()
        val listener = object : SvcCoverPipeline.PhaseListener {
            override suspend fun onPhase(state: SvcJobState, percent: Int, message: String) { phases += state }
        }
        val request = SvcCoverRequest("coverSongId", "Cover Song", separatedSong("coverSong"), profile.id, profile.name)

        // "coverJob" names the intermediate converted WAV, which the check below expects to be
        // gone once mixing is done.
        val result = pipeline.produce(request, profile, "coverJob", listener)

        val zv = File(System.getProperty("user.home"), ".zenvibex")
        assertEquals(File(zv, "covers/coverSongId/${profile.id}.wav").absolutePath, result.outputWavPath)
        assertEquals(1000L to 44100, result.durationMs to result.sampleRate)
        // The mixed cover is stereo, like the accompaniment stem.
        AudioSystem.getAudioInputStream(File(result.outputWavPath)).use { assertEquals(2, it.format.channels) }
        assertFalse(File(zv, "converted/coverJob.wav").exists())
        // CONVERTING appears twice in the expected list, so a phase may be reported more than
        // once.
        assertEquals(listOf(SvcJobState.SEPARATING, SvcJobState.CONVERTING, SvcJobState.CONVERTING, SvcJobState.MIXING, SvcJobState.COMPLETED), phases)
        pipeline.release()
    }
}
