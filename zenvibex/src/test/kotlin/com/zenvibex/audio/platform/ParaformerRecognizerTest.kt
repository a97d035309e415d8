/*
 * Tests ParaformerRecognizer and its downloader. With a laid-down model folder, prepare loads the
 * engine and recognize returns its words. With nothing to load, recognize falls back to ♪
 * placeholder words, and a later prepare tries again. The last test checks that
 * ParaformerModelDownloader fetches the archive again when a kept one does not unpack. After
 * recognize, progress holds Done with the same words.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.platform.DownloadTestData.hosting
import com.zenvibex.audio.platform.DownloadTestData.serve
import com.zenvibex.audio.platform.DownloadTestData.sherpaModelTarBz2
import com.zenvibex.audio.platform.DownloadTestData.withHome
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ParaformerRecognizerTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @TempDir lateinit var dir: File

    @Test
    fun `prepare and recognize run through the engine when the model is laid down`() = runBlocking {
        // Writes a sparse 200 MiB model.int8.onnx (200 shl 20 bytes) and a tokens.txt in the
        // model's folder, which is enough for the ready check.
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
        // The folder is empty, so prepare leaves the recognizer in placeholder mode.
        recognizer.prepare(dir.path)
        val wav = SpeechTestData.silentWav(dir, 12)
        val words = recognizer.recognize(wav)
        SpeechTestData.assertPlaceholderWords(words)
        assertEquals(LyricRecognitionProgress.Done(words), recognizer.progress.value)
        recognizer.release()
        // Release ends use even in placeholder mode; recognize then throws IllegalStateException.
        assertFailsWith<IllegalStateException> { recognizer.recognize(wav) }
        // Without this, the block would return the exception from assertFailsWith, and JUnit only
        // runs test methods that return nothing.
        Unit
    }

    @Test
    fun `a prepare after a failed download tries again`() = runBlocking {
        val recognizer = ParaformerRecognizer()
        recognizer.prepare(dir.path)
        SpeechTestData.laySherpaModel(dir, ParaformerModelDownloader.MODEL_DIR_NAME)
        // The second prepare must see the model laid after the first one and not keep the earlier
        // outcome.
        recognizer.prepare(dir.path)
        assertEquals(emptyList(), recognizer.recognize(SpeechTestData.silentWav(dir, 12)))
    }

    @Test
    fun `a kept full-length archive that does not unpack is downloaded again`() = withHome { home ->
        val name = ParaformerModelDownloader.MODEL_DIR_NAME
        val url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/$name.tar.bz2"
        val archive = sherpaModelTarBz2(File(home, "src"), name)
        // Serves the real archive at the URL the downloader fetches.
        home.serve(url, archive)
        // Zeros of exactly the archive's length, so a check on size alone would accept the kept
        // file.
        File(dir, "$name.tar.bz2").writeBytes(ByteArray(archive.size))
        home.hosting { ParaformerModelDownloader.ensureModel(dir.path) }
        // The model ends up ready, so the unreadable kept archive was replaced by a fresh
        // download.
        assertTrue(ParaformerModelDownloader.isReady(dir.path))
    }
}
