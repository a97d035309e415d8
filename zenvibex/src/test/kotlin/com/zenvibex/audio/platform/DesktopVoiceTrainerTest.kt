package com.zenvibex.audio.platform

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DesktopVoiceTrainerTest {

    private val dir = Files.createTempDirectory("trainer").toFile()

    @AfterTest
    fun clearSettings() {
        dir.deleteRecursively()  // the recording runs to its 10-minute cap on the stand-in (19.2 MB)
        System.clearProperty("train.script.path")
        System.clearProperty("train.python.path")
    }

    @Test
    fun `recording writes a 16 kHz mono WAV of whole one-second chunks with its header patched`() {
        // the sound-device stand-in captures from this raw file: a 440 Hz tone, 2 s, 16 kHz mono 16-bit
        val tone = ByteBuffer.allocate(64000).order(ByteOrder.LITTLE_ENDIAN)
        // 32 000 samples at 16 kHz is 2 s, which fills the 64 000-byte buffer.
        repeat(32000) { tone.putShort((8000 * kotlin.math.sin(2 * Math.PI * 440 * it / 16000)).toInt().toShort()) }
        File(System.getenv("ZV_SOUND_IN")).writeBytes(tone.array())
        val trainer = DesktopVoiceTrainer()
        val path = File(dir, "sample.wav").absolutePath

        trainer.startRecording(path)
        Thread.sleep(100)
        // stopRecording returns the path it wrote.
        assertEquals(path, trainer.stopRecording())

        val file = File(path)
        AudioSystem.getAudioInputStream(file).use {
            assertEquals(listOf(16000f, 1f, 16f), listOf(it.format.sampleRate, it.format.channels.toFloat(), it.format.sampleSizeInBits.toFloat()))
            // The header's frame count must equal the data bytes after the 44-byte header at 2
            // bytes per frame, which shows the header was patched.
            assertEquals((file.length() - 44) / 2, it.frameLength)
            // 16 000 frames is one second at 16 kHz.
            assertTrue(it.frameLength > 0 && it.frameLength % 16000 == 0L)
        }
    }

    @Test
    fun `a recording whose file cannot be opened ends in an error`() {
        // 64 000 zero bytes, 2 s of silence.
        File(System.getenv("ZV_SOUND_IN")).writeBytes(ByteArray(64000))
        val trainer = DesktopVoiceTrainer()
        // The parent is a plain file, so the WAV cannot be created beneath it.
        val path = File(File(dir, "notAFolder").apply { writeText("") }, "sample.wav").absolutePath

        trainer.startRecording(path)
        trainer.stopRecording()  // waits for the recording job

        // The message starts with the recording-failure prefix.
        assertTrue(assertIs<TrainingProgress.Error>(trainer.trainingProgress.value).message.startsWith("录音失败"))
    }

    @Test
    fun `training through the engine script posts its phases and completes with the model in place`() = runBlocking {
        // The trainer takes its script and interpreter from these system properties.
        System.setProperty("train.script.path", File("../stubs/python/train_voice.py").absolutePath)
        System.setProperty("train.python.path", "/usr/bin/python3")
        val trainer = createVoiceTrainer()
        val modelDir = File(dir, "model").absolutePath
        val phases = mutableListOf<TrainingPhase>()
        val watch = launch(Dispatchers.Unconfined) {
            // Unconfined collects in step with each emission, recording each Running phase once,
            // in the order first seen.
            trainer.trainingProgress.collect { if (it is TrainingProgress.Running && it.phase !in phases) phases += it.phase }
        }

        // Trains on a generated tone WAV for 3 epochs.
        trainer.train(svcToneWav(File(dir, "voice.wav"), 220.0, 1.0), "alto", modelDir, epochs = 3)

        watch.cancel()
        assertEquals(TrainingProgress.Completed(modelDir), trainer.trainingProgress.value)
        assertTrue(File(modelDir, "voice_model.onnx").isFile)
        // Every phase is posted, in declaration order.
        assertEquals(TrainingPhase.entries.toList(), phases)

        // A missing input file ends in an Error.
        trainer.train(File(dir, "none.wav").absolutePath, "alto", modelDir)
        assertIs<TrainingProgress.Error>(trainer.trainingProgress.value)
        // With the script path pointing at a file that does not exist, the error names the script.
        System.setProperty("train.script.path", File(dir, "train_voice.py").absolutePath)
        trainer.train(File(dir, "voice.wav").absolutePath, "alto", modelDir)
        assertTrue("train_voice.py" in (trainer.trainingProgress.value as TrainingProgress.Error).message)
    }
}
