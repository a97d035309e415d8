/*
 * Drives PracticeSessionController against a real DesktopPlayerEngine and the desktop mic
 * recorder, and checks how it maps playback time to sentences. The first test writes a 28 s melody
 * as the song and sentence 0's vocal as the microphone input. It forwards the engine's position
 * and state flows to the controller on one single-thread dispatcher. It then sings sentence 0,
 * sentence 1 and a third take that is paused mid-song, checking stages, saved files, stored
 * attempts and completion. The second test feeds positions by hand at tempo 1.25.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.DesktopPlayerEngine
import com.zenvibex.audio.platform.KaraokeScoringService
import com.zenvibex.audio.platform.PlaybackState
import com.zenvibex.audio.platform.WavWriter
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class PracticeSessionControllerTest {

    /**
     * Setting user.home in the field initializer, before any store or writer exists, puts the
     * practice files under this temp folder, and the recordings-folder check relies on that.
     */
    private val home = Files.createTempDirectory("practice-home").toFile()
        .also { System.setProperty("user.home", it.absolutePath) }

    /** 乐句：每 500 ms 一个音，440/494/523 Hz 轮换，音间留 100 ms 静音。 */
    private fun melody(seconds: Int) = FloatArray(44100 * seconds) { i ->
        val note = i / 22050
        // Each note is 22050 samples (500 ms), and its last 4410 samples (100 ms) are silent.
        if (i % 22050 > 17640) 0f else (0.4 * sin(2 * Math.PI * intArrayOf(440, 494, 523)[note % 3] * i / 44100)).toFloat()
    }

    @Test
    fun `a two-sentence session goes DEMO, SING, SCORE and a pause during SING drops the take`() = runBlocking<Unit> {
        // 第二句止于曲尾：演示播完后的 seek + play 要从句首开唱
        val song = melody(28)
        val wav = File(home, "song.wav").absolutePath
        WavWriter.write(wav, song, 44100, 1)
        // 麦克风：替身从 sound-in.raw 读出第一句的原唱
        val pcm = ByteBuffer.allocate(44100 * 12 * 2).order(ByteOrder.LITTLE_ENDIAN)
        // An offset of 88200 samples is 2 s, so these 12 s are sentence 0's own audio (2000 to
        // 14000 ms), stored as 16-bit little-endian PCM.
        for (i in 0 until 44100 * 12) pcm.putShort((song[88200 + i] * 32767).toInt().toShort())
        // ZV_SOUND_IN must be set in the environment, since File(null) throws
        // NullPointerException.
        File(System.getenv("ZV_SOUND_IN")).apply { parentFile.mkdirs() }.writeBytes(pcm.array())

        val tempo = 0.8f
        val engine = DesktopPlayerEngine()
        // The engine gets the same tempo as the session config, so both sides convert time alike.
        engine.setTempoRatio(tempo)
        engine.prepare(wav)
        // The session starts only after the file reports READY, within 5 s.
        withTimeout(5_000) { engine.state.first { it == PlaybackState.READY } }
        // Every collector and every controller call runs on this one thread, so position, state
        // and session calls never interleave.
        val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val ui = CoroutineScope(SupervisorJob() + main)
        val recorder = DesktopPracticeMicRecorder()
        val store = PracticeScoreStore()
        val controller = PracticeSessionController(
            engine, recorder,
            PracticeScoringPipeline(
                DesktopPracticeScorerFactory.create(KaraokeScoringService(), PracticeEngineOptions(PracticeEngineKind.FLUENCY)),
            ),
            store, ui, DesktopPracticeRecordingWriter(),
        )
        var pauseWhenSinging = false
        val singPositions = mutableListOf<Long>()
        ui.launch {
            engine.position.collect {
                if (controller.stage.value == PracticeStage.SING) singPositions += it
                // The test treats engine positions as song ms, while onPosition takes playback ms,
                // which is song ms divided by tempo. For example, song 2000 ms is passed on as
                // 2500.
                controller.onPosition((it / tempo).toLong())
            }
        }
        ui.launch {
            engine.state.collect {
                controller.onEngineState(it)
                // Pausing the moment playback starts in SING stands for a user pausing mid-take.
                if (pauseWhenSinging && it == PlaybackState.PLAYING && controller.stage.value == PracticeStage.SING) {
                    engine.pause()
                }
            }
        }
        val sentences = listOf(
            PracticeSentence(0, 2000, 14000, "第一句"),
            PracticeSentence(1, 16000, 28000, "第二句"),
        )
        val stages = mutableListOf<PracticeStage>()
        ui.launch { controller.stage.collect { stages += it } }

        withContext(main) { controller.startSession(PracticeSessionConfig("歌", sentences, song, tempoRatio = tempo)) }
        val first = withTimeout(30_000) { controller.lastResult.first { it != null } }!!
        // distinct() keeps first appearances in order, so a stage that repeats later does not
        // break the check.
        assertEquals(listOf(PracticeStage.SELECTED, PracticeStage.DEMO, PracticeStage.SING, PracticeStage.SCORE), stages.distinct())
        assertEquals(0, first.sentenceIndex)
        val take = File(assertNotNull(controller.recordingPath.value))
        assertEquals(File(home, ".zenvibex/practice/recordings"), take.parentFile)
        // The file must be longer than the 44-byte header of a plain WAV, so some audio was
        // written.
        assertTrue(take.length() > 44)
        val attempts = store.load("歌").attempts
        assertEquals(listOf(take.absolutePath), attempts.map { it.recordingPath })
        assertFalse(controller.songCompleted.value)

        withContext(main) { controller.selectNextSentence() }
        withTimeout(30_000) { controller.songCompleted.first { it } }
        assertEquals(1, controller.lastResult.value!!.sentenceIndex)
        // A replay from 0 after the demo reached the song's end would report positions below 2000.
        assertTrue(singPositions.all { it >= 2000 }, "SING positions $singPositions")

        // The state collector pauses this take as soon as SING starts playing.
        withContext(main) { pauseWhenSinging = true; controller.startRecordingAndScore() }
        withTimeout(10_000) { controller.stage.first { it == PracticeStage.SELECTED } }
        assertEquals("播放已暂停，本次录音已放弃", controller.message.value)
        assertFalse(recorder.isRecording)
        // There are still two attempts and two files, so the dropped take is neither stored nor
        // left on disk.
        assertEquals(2, store.load("歌").attempts.size)
        assertEquals(2, take.parentFile.list()!!.size)

        ui.cancel()
        engine.release()
        main.close()
        home.deleteRecursively()
    }

    @Test
    fun `in SELECTED the selection follows playback time, which is song time over tempo`() {
        // An Unconfined scope runs the controller's launches in the caller's thread until they
        // first suspend, so the checks need no waiting.
        val controller = PracticeSessionController(
            DesktopPlayerEngine(), DesktopPracticeMicRecorder(),
            PracticeScoringPipeline(DesktopPracticeScorerFactory.create(KaraokeScoringService())),
            PracticeScoreStore(), CoroutineScope(Dispatchers.Unconfined), DesktopPracticeRecordingWriter(),
        )
        // The sentences cover song time 0–5000, 5000–10000 and 10000–15000 ms, and no take is
        // scored, so the reference can be empty.
        val sentences = List(3) { PracticeSentence(it, it * 5000L, it * 5000L + 5000, "第${it}句") }
        controller.startSession(PracticeSessionConfig("歌", sentences, FloatArray(0), tempoRatio = 1.25f))
        controller.pausePlayback()
        controller.onEngineState(PlaybackState.PLAYING)

        // 变速 1.25：第 0 句在播放时间 4000 结束，第 1 句在 8000 结束
        controller.onPosition(4000)
        // The 8000 boundary itself selects the later sentence, 2.
        controller.onPosition(8000)
        assertEquals(2, controller.selectedSentence.value?.index)
        // 播放时间 4500 即歌曲 5625 ms，落在第 1 句
        controller.onPosition(4500)
        // Selection also follows time backwards.
        assertEquals(1, controller.selectedSentence.value?.index)
    }
}
