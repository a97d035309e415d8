/*
 * Exercises the AssetDownloadCenter singleton against a local host that DownloadTestData sets up
 * under a temporary home. The first test fetches items the host serves, and their status should
 * move Queued, Downloading, Ready. The second has the host refuse an item's checksum manifest;
 * after three attempts the item should be Failed and failureListener should be told. The third
 * feeds a voice-engine state into the center and checks that a base model's stall timestamp is
 * refreshed. Because the center's state is shared across tests, the tests put failureListener and
 * lastProgressMs back in finally blocks.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.platform.AssetDownloadCenter.AssetStatus
import com.zenvibex.audio.platform.DownloadTestData.hosting
import com.zenvibex.audio.platform.DownloadTestData.serve
import com.zenvibex.audio.platform.DownloadTestData.sherpaModelTarBz2
import com.zenvibex.audio.platform.DownloadTestData.withHome
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class AssetDownloadCenterTest {
    /**
     * first throws if no item has that id, so a mistyped id fails the test.
     */
    private fun status(items: List<AssetDownloadCenter.AssetItem>, id: String) = items.first { it.id == id }.status

    @Test
    fun `items the host serves go Queued, Downloading, Ready`() = withHome { home ->
        // The Paraformer archive and the VAD model, as their provisioners fetch them.
        val name = ParaformerModelDownloader.MODEL_DIR_NAME
        // The archive is built from a model folder named as the downloader expects, so extraction
        // yields a folder isReady accepts.
        home.serve("https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/$name.tar.bz2", sherpaModelTarBz2(File(home, "src"), name))
        home.serve("https://dl.model-mirror.example/dl/models/silero_vad.onnx", ByteArray(1_200_000))
        val seen = mutableListOf<String>()
        home.hosting {
            runBlocking {
                // Unconfined starts the collector at once in this thread, so it is subscribed
                // before enqueue and sees Queued.
                val watcher = launch(Dispatchers.Unconfined) {
                    AssetDownloadCenter.items.collect { seen += status(it, "paraformer").javaClass.simpleName }
                }
                AssetDownloadCenter.enqueue(listOf("vad", "paraformer"))
                // Waits on the flow itself for the paraformer item to reach Ready, for at most 20
                // s.
                withTimeout(20_000) { AssetDownloadCenter.items.first { status(it, "paraformer") == AssetStatus.Ready } }
                watcher.cancel()
            }
        }
        // dropWhile skips any state the flow held before the enqueue. distinct collapses the
        // repeated Downloading updates.
        assertEquals(listOf("Queued", "Downloading", "Ready"), seen.dropWhile { it != "Queued" }.distinct())
        assertEquals(AssetStatus.Ready, status(AssetDownloadCenter.items.value, "vad"))
        assertTrue(ParaformerModelDownloader.isReady(AssetDownloadCenter.modelsDir))
        assertTrue(VoiceActivityDetector.isReady(AssetDownloadCenter.modelsDir))
        // The downloaded archive must not be left in the models folder once the model is
        // installed.
        assertFalse(File(AssetDownloadCenter.modelsDir, "$name.tar.bz2").exists())
    }

    @Test
    fun `an item the host refuses fails after three attempts and the listener hears of it`() = withHome { home ->
        val failure = CompletableDeferred<AssetDownloadCenter.ResourceDownloadFailure>()
        // complete takes only the first failure reported. Any later ones are ignored.
        AssetDownloadCenter.failureListener = { failure.complete(it) }
        try {
            home.hosting { host ->
                AssetDownloadCenter.enqueue(listOf("voice-engine"))
                val f = runBlocking { withTimeout(20_000) { failure.await() } }
                // The third attempt is the one reported, and it is a refusal, not a stall.
                assertEquals(listOf("voice-engine", 3, false), listOf(f.id, f.attempt, f.stalled))
                assertTrue("SHA-256 清单下载失败" in f.message)
                // Requests are recorded as host and path without a scheme, so the count is the
                // number of tries at the checksum manifest.
                assertEquals(3, host.requests.count { it.startsWith("files.example/dl/voice-engine/voice-engine-v3.zip.sha256") })
            }
            assertIs<AssetStatus.Failed>(status(AssetDownloadCenter.items.value, "voice-engine"))
        } finally {
            AssetDownloadCenter.failureListener = null
        }
    }

    @Test
    fun `engine progress while a base model attempt installs the engine keeps the base model's stall watch fed`() {
        // The worker starts an nc-base attempt with no progress yet; the watchdog reads lastProgressMs.
        AssetDownloadCenter.lastProgressMs["nc-base"] = 0L
        try {
            // Only the Downloading kind of state matters here. While nc-base is watched, mapping
            // it must bump nc-base's timestamp.
            AssetDownloadCenter.mapEngineState(VoiceEngineState.Downloading(1_000, 10_000, 500, 18))
            assertTrue(AssetDownloadCenter.lastProgressMs.getValue("nc-base") > 0L)
        } finally {
            AssetDownloadCenter.lastProgressMs.remove("nc-base")
            // Hands the center the engine manager's real state again, so the faked Downloading
            // does not linger into other tests.
            AssetDownloadCenter.mapEngineState(VoiceEngineManager.state.value)
        }
    }
}
