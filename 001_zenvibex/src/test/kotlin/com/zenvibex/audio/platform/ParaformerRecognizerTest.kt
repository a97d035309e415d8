package com.zenvibex.audio.platform

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ParaformerRecognizerTest {
    @TempDir lateinit var dir: File

    @Test
    fun `prepare and recognize run through the engine when the model is laid down`() = runBlocking {
        SpeechTestData.laySherpaModel(dir, ParaformerModelDownloader.MODEL_DIR_NAME)
        val recognizer = ParaformerRecognizer()
        recognizer.prepare(dir.path)
        // The engine stand-in recognizes nothing; placeholder mode would give ♪ words.
        assertEquals(emptyList(), recognizer.recognize(SpeechTestData.silentWav(dir, 12)))
        assertEquals(LyricRecognitionProgress.Done(emptyList()), recognizer.progress.value)
    }

    @Test
    fun `offline with no model a 12 s file gives a placeholder word every 5 s`() = runBlocking {
        val recognizer = ParaformerRecognizer()
        recognizer.prepare(dir.path)
        val wav = SpeechTestData.silentWav(dir, 12)
        val words = recognizer.recognize(wav)
        SpeechTestData.assertPlaceholderWords(words)
        assertEquals(LyricRecognitionProgress.Done(words), recognizer.progress.value)
        recognizer.release()
        assertFailsWith<IllegalStateException> { recognizer.recognize(wav) }
        Unit
    }
}
