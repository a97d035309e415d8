/*
 * Tests NcBaseModelInstaller: five base files are served only at each path's first source and
 * downloaded with their SHA-256 checked, files already in place are not fetched again, and the
 * private export step then makes the engine ready. Progress is collected as a list of
 * VoiceEngineState.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.platform.DownloadTestData.hosting
import com.zenvibex.audio.platform.DownloadTestData.serve
import com.zenvibex.audio.platform.DownloadTestData.sha256
import com.zenvibex.audio.platform.DownloadTestData.withHome
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NcBaseModelInstallerTest {
    @Test
    fun `base files download with their hashes and the export script makes the HuBERT model`() = withHome { home ->
        val root = VoiceEngineManager.engineRoot
        val files = listOf("hubert_base/config.json" to """{"hidden_size": 768}""", "hubert_base/preprocessor_config.json" to "{}",
            "hubert_base/pytorch_model.bin" to "weights", "pretrained_v2/f0G48k.pth" to "G", "pretrained_v2/f0D48k.pth" to "D")
            .map { (path, text) -> "rvc/assets/$path" to text.toByteArray() }
        // Only the mirror, the first source, has them.
        files.forEach { (path, bytes) -> home.serve(NcBaseModelInstaller.sourcesFor(path).first(), bytes) }
        // Expected hashes come from the served bytes, so every download verifies.
        val models = files.map { (path, bytes) -> NcBaseModelInstaller.NcModelFile(path, sha256(bytes)) }
        val states = mutableListOf<VoiceEngineState>()
        home.hosting { host ->
            runBlocking { NcBaseModelInstaller.downloadFiles(root, { states += it }, files = models) }
            val served = host.requests.size
            // Files in place with their hashes are not fetched again.
            runBlocking { NcBaseModelInstaller.downloadFiles(root, { states += it }, files = models) }
            // An unchanged request count shows the second run fetched nothing.
            assertEquals(served, host.requests.size)
        }
        files.forEach { (path, bytes) -> assertEquals(String(bytes), File(root, path).readText()) }
        // Each state must be NcDownloading or the cast fails; the indexes 1 to 5 appear in that
        // order.
        assertEquals((1..5).toList(), states.map { (it as VoiceEngineState.NcDownloading).fileIndex }.distinct())
        // After the five downloads one item is still counted missing; after runExport below,
        // isNcReady is true.
        assertEquals(1, NcBaseModelInstaller.missingCount(root))

        // The engine's python.exe runs Debian's python3 here; export_hubert_onnx.py is the stand-in of stubs/engine.
        File(root, "python/python.exe").apply { parentFile.mkdirs(); writeText("#!/bin/sh\nexec /usr/bin/python3 \"$@\"\n"); setExecutable(true) }
        File("../stubs/engine/export_hubert_onnx.py").copyTo(File(root, "export_hubert_onnx.py"))
        // runExport is private to install(), whose pinned hashes no served file can match.
        NcBaseModelInstaller::class.java.getDeclaredMethod("runExport", File::class.java)
            .apply { isAccessible = true }.invoke(NcBaseModelInstaller, root)
        assertTrue(VoiceEngineManager.isNcReady())
    }
}
