/*
 * Checks VoskModelDownloader.ensureModel for zh. The mirror is tried first; when it lacks the
 * file, the official site is tried next. The zip unpacks to its model folder and is deleted, after
 * which isReady holds. A language it does not handle throws.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.platform.DownloadTestData.hosting
import com.zenvibex.audio.platform.DownloadTestData.serve
import com.zenvibex.audio.platform.DownloadTestData.withHome
import com.zenvibex.audio.platform.DownloadTestData.zipOf
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class VoskModelDownloaderTest {
    @Test
    fun `the model zip comes from the official site when the mirror lacks it, and is then ready`() = withHome { home ->
        val name = "vosk-model-small-cn-0.22"
        // Only the official URL is served, so the mirror request fails.
        home.serve("https://alphacephei.com/vosk/models/$name.zip", zipOf("$name/conf/mfcc.conf" to "--sample-frequency=16000\n"))
        val models = File(home, "models").path
        // Requests go to the mirror first, then to the official site, in that order.
        val path = home.hosting { host ->
            VoskModelDownloader.ensureModel(models, "zh").also {
                assertEquals(listOf("dl.models-mirror.example/dl/models/$name.zip -", "alphacephei.com/vosk/models/$name.zip -"), host.requests)
            }
        }
        assertEquals(File(models, name).absolutePath, path)
        assertTrue(VoskModelDownloader.isReady(models, "zh"))
        assertFalse(File(models, "$name.zip").exists())
        // fr has no model here, so ensureModel throws SeparationException.
        assertFailsWith<SeparationException> { VoskModelDownloader.ensureModel(models, "fr") }
    }
}
