/*
 * Tests SenseVoiceModelDownloader.ensureModel against a sherpa-onnx archive served at its GitHub
 * release URL. A partial archive is resumed from its length with a single ranged request, unpacked
 * into MODEL_DIR_NAME and deleted. A kept full-length archive that does not unpack is fetched
 * again. isReady confirms the model in both cases.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.platform.DownloadTestData.hosting
import com.zenvibex.audio.platform.DownloadTestData.serve
import com.zenvibex.audio.platform.DownloadTestData.sherpaModelTarBz2
import com.zenvibex.audio.platform.DownloadTestData.withHome
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SenseVoiceModelDownloaderTest {
    @Test
    fun `the model archive is resumed from GitHub, unpacked and then ready`() = withHome { home ->
        val name = SenseVoiceModelDownloader.MODEL_DIR_NAME
        val url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/$name.tar.bz2"
        val archive = sherpaModelTarBz2(File(home, "src"), name)
        home.serve(url, archive)
        val models = File(home, "models").apply { mkdirs() }
        // Keeps only the first 100 bytes, as a download cut short would.
        File(models, "$name.tar.bz2").writeBytes(archive.copyOf(100))
        // Exactly one request goes out, and it asks for bytes from 100 on, so the partial file was
        // resumed rather than restarted.
        val path = home.hosting { host ->
            SenseVoiceModelDownloader.ensureModel(models.path).also { assertEquals(url.substringAfter("://") + " bytes=100-", host.requests.single()) }
        }
        // The returned path is the absolute path of the unpacked model folder.
        assertEquals(File(models, name).absolutePath, path)
        assertTrue(SenseVoiceModelDownloader.isReady(models.path))
        // The archive is deleted once it has been unpacked.
        assertFalse(File(models, "$name.tar.bz2").exists())
    }

    @Test
    fun `a kept full-length archive that does not unpack is downloaded again`() = withHome { home ->
        val name = SenseVoiceModelDownloader.MODEL_DIR_NAME
        val url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/$name.tar.bz2"
        val archive = sherpaModelTarBz2(File(home, "src"), name)
        home.serve(url, archive)
        val models = File(home, "models").apply { mkdirs() }
        // Zeros of the real archive's length: the size looks complete but the content cannot be
        // unpacked.
        File(models, "$name.tar.bz2").writeBytes(ByteArray(archive.size))
        home.hosting { SenseVoiceModelDownloader.ensureModel(models.path) }
        assertTrue(SenseVoiceModelDownloader.isReady(models.path))
    }
}
