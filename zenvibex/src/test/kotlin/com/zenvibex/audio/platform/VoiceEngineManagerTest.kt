/*
 * Tests VoiceEngineManager's two install paths. install downloads the zip named by the
 * voice.engine.url property, checks it against the served .sha256 and unpacks it.
 * installFromLocalZip unpacks without a network, but fails when a reachable host publishes a
 * different checksum and refuses entries that leave the install folder. state reports each
 * outcome.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.platform.DownloadTestData.hosting
import com.zenvibex.audio.platform.DownloadTestData.serve
import com.zenvibex.audio.platform.DownloadTestData.sha256
import com.zenvibex.audio.platform.DownloadTestData.withHome
import com.zenvibex.audio.platform.DownloadTestData.zipOf
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class VoiceEngineManagerTest {
    /**
     * A small engine zip with a training script, an interpreter path and an engine.json.
     */
    private val engine = zipOf("train_voice.py" to "print('train')\n", "python/python.exe" to "#!/bin/sh\n", "engine.json" to "{}")

    @Test
    fun `install downloads the package named by voice engine url, checks it and unpacks it`() = withHome { home ->
        val url = "https://github.com/zenvibex/engine/releases/download/v3/voice-engine.zip"
        home.serve(url, engine)
        // Checksum file in the usual hex digest, two spaces, file name form.
        home.serve("$url.sha256", "${sha256(engine)}  voice-engine.zip\n".toByteArray())
        // install reads the package URL from this property; finally clears it so other tests do
        // not see it.
        System.setProperty("voice.engine.url", url)
        try {
            home.hosting { host ->
                runBlocking { VoiceEngineManager.install() }
                // The download starts at byte 0.
                assertTrue(host.requests.any { it.startsWith(url.substringAfter("://") + " bytes=0-") })
            }
        } finally {
            System.clearProperty("voice.engine.url")
        }
        assertTrue(VoiceEngineManager.isInstalled())
        // After install the state is NcModelsMissing(6).
        assertEquals(VoiceEngineState.NcModelsMissing(6), VoiceEngineManager.state.value)
        // The downloaded zip is deleted after unpacking.
        assertFalse(File(home, ".zenvibex/voice-engine.zip").exists())
    }

    @Test
    fun `installFromLocalZip works offline, refuses a zip the host declares otherwise and an entry that climbs out`() = withHome { home ->
        val zip = File(home, "engine.zip")
        zip.writeBytes(engine)
        // Nothing is hosted here, so this install runs offline.
        runBlocking { VoiceEngineManager.installFromLocalZip(zip) }
        assertTrue(VoiceEngineManager.isInstalled())

        zip.writeBytes(engine)
        // The host's published checksum does not match this zip, so the install must fail with
        // TrainingException.
        home.serve("https://files.example/dl/voice-engine/voice-engine-v3.zip.sha256", "0".repeat(64).toByteArray())
        home.hosting { assertFailsWith<TrainingException> { runBlocking { VoiceEngineManager.installFromLocalZip(zip) } } }

        // An entry path with .. that would land outside the install folder.
        zip.writeBytes(zipOf("engine.json" to "{}", "../escaped.txt" to "x"))
        assertFailsWith<IllegalStateException> { runBlocking { VoiceEngineManager.installFromLocalZip(zip) } }
        // Nothing may be written outside the folder, and state ends in Error.
        assertFalse(File(home, ".zenvibex/escaped.txt").exists())
        assertIs<VoiceEngineState.Error>(VoiceEngineManager.state.value)
    }
}
