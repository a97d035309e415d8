/*
 * Tests LyricRecognizer with no model installed, where prepare reaches placeholder mode and
 * recognition returns placeholder words, and checks that LanguageDetector reads only the file
 * name.
 */
package com.zenvibex.audio.platform

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class LyricRecognizerTest {
    @TempDir lateinit var dir: File

    @Test
    fun `with no model prepare reaches placeholder mode`() = runBlocking {
        val recognizer = LyricRecognizer()
        // Vosk has no language identification: an unsupported guess falls back to the file name.
        assertEquals("zh", recognizer.detectLanguage(dir.path, File(dir, "晴天.wav").path, "auto"))
        val words = recognizer.recognize(SpeechTestData.silentWav(dir, 12))
        SpeechTestData.assertPlaceholderWords(words)
        // Progress ends as Done carrying the same words that recognize returned.
        assertEquals(LyricRecognitionProgress.Done(words), recognizer.progress.value)
    }

    @Test
    fun `detectFromFilename reads only the file name`() {
        assertEquals("zh", LanguageDetector.detectFromFilename("/music/周杰伦 - 晴天.mp3"))
        // The Chinese folder is ignored; the English file name gives en.
        assertEquals("en", LanguageDetector.detectFromFilename("/音乐/Yesterday.mp3"))
    }
}
