/*
 * Checks that VoskNativeLoader.ensureLoaded downloads the vosk-api release zip, extracts
 * libvosk.so into the given folder and puts that folder first on jna.library.path.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.platform.DownloadTestData.hosting
import com.zenvibex.audio.platform.DownloadTestData.serve
import com.zenvibex.audio.platform.DownloadTestData.withHome
import com.zenvibex.audio.platform.DownloadTestData.zipOf
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class VoskNativeLoaderTest {
    @Test
    fun `the native zip is downloaded and its library put in the folder on the JNA path`() = withHome { home ->
        // The release zip for Linux x86-64, the one platform whose test runs here.
        val dir = "vosk-linux-x86_64-0.3.45"
        // The served zip holds only the library, with the text ELF as its content.
        home.serve("https://github.com/alphacep/vosk-api/releases/download/v0.3.45/$dir.zip", zipOf("$dir/libvosk.so" to "ELF"))
        val native = File(home, "native")
        // Saved so the property can be restored after the test.
        val saved = System.getProperty("jna.library.path")
        try {
            home.hosting { VoskNativeLoader.ensureLoaded(native.path) }
            assertEquals("ELF", File(native, "libvosk.so").readText())
            // The folder must come first on the path, ahead of any earlier entries.
            assertEquals(native.absolutePath, System.getProperty("jna.library.path").split(File.pathSeparator).first())
        } finally {
            // System.setProperty throws on a null value, so a property that was unset is cleared
            // instead.
            if (saved == null) System.clearProperty("jna.library.path") else System.setProperty("jna.library.path", saved)
        }
    }
}
