/*
 * Tests LoggingConfig and PlatformLog against the real config file at configFilePath. Each test
 * writes that file and reloads; AfterTest deletes it and reloads again, so no level carries over
 * to the next test. The top-level main prints loadConfig, so a child JVM with the environment
 * variable set can be checked, because this process cannot change its own environment.
 */
package com.zenvibex.core.platform

import com.zenvibex.core.platform.LoggingConfig.LogLevel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Run in a child JVM, where KARAOKE_LOG_LEVEL can be set. */
fun main() = print(LoggingConfig.loadConfig())

class PlatformLogTest {

    private val file = LoggingConfig.configFilePath()

    // reload is needed because the parsed config is held in memory and would not see the new file
    // otherwise.
    private fun configure(text: String) {
        file.parentFile.mkdirs()
        file.writeText(text)
        LoggingConfig.reload()
    }

    @AfterTest
    fun cleanUp() {
        file.delete()
        LoggingConfig.reload()
    }

    @Test
    fun `a tag level in the file overrides the global level`() {
        // The global level is WARN and Vosk is DEBUG. LOUD is not a level, so Cutter falls back to
        // WARN: its INFO line is dropped and its ERROR line is printed.
        configure("log.level=WARN\nlog.level.Vosk=DEBUG\nlog.level.Cutter=LOUD\n")
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // A UTF-8 PrintStream with autoflush, so the Chinese messages are captured byte for byte
        // before System.out is restored.
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            PlatformLog.d("Vosk", "模型已加载")
            PlatformLog.i("Cutter", "hidden")
            PlatformLog.e("Cutter", "失败")
        } finally {
            System.setOut(stdout)
        }
        // Each line reads "[tag] L: message"; carriage returns are stripped so the check also
        // passes where lines end in CRLF.
        assertEquals("[Vosk] D: 模型已加载\n[Cutter] E: 失败\n", out.toString("UTF-8").replace("\r", ""))
    }

    @Test
    fun `OFF silences a tag and an unreadable level falls back`() {
        // An unreadable global level falls back to one that lets INFO through but not DEBUG.
        // Lowercase "off" is accepted.
        configure("log.level=bogus\nlog.level.Vosk=off\n")
        assertFalse(LoggingConfig.shouldLog("Vosk", LogLevel.ERROR))
        // "vosk" does not match the "Vosk" entry, so tag lookup is case-sensitive and lowercase
        // vosk takes the global level.
        assertFalse(LoggingConfig.shouldLog("vosk", LogLevel.DEBUG))
        assertTrue(LoggingConfig.shouldLog("vosk", LogLevel.INFO))
    }

    @Test
    fun `KARAOKE_LOG_LEVEL sets the global level, tags still come from the file`() {
        configure("log.level=DEBUG\nlog.level.Vosk=WARN\n")
        // The child uses the same JVM, classpath and user.home, so it reads the same config file.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val child = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + System.getProperty("user.home"), "com.zenvibex.core.platform.PlatformLogTestKt",
        ).redirectErrorStream(true).apply { environment()[LoggingConfig.ENV_LOG_LEVEL] = " error " }.start()
        // Output is read fully before waitFor, so the child cannot block on a full pipe.
        val printed = child.inputStream.bufferedReader().readText()
        assertEquals(0, child.waitFor())
        // The environment replaces the file's global DEBUG, while the Vosk tag level still comes
        // from the file.
        assertEquals("Config(globalLevel=ERROR, tagLevels={Vosk=WARN})", printed)
    }

    @Test
    fun `createConfigTemplate writes the file once`() {
        file.delete()
        // createConfigTemplate returns the file it writes, and its template sets log.level=INFO.
        assertEquals(file, LoggingConfig.createConfigTemplate())
        assertTrue(file.readText().contains("\nlog.level=INFO\n"))
        file.writeText("log.level=ERROR\n")
        // A second call leaves an existing file as it is.
        LoggingConfig.createConfigTemplate()
        assertEquals("log.level=ERROR\n", file.readText())
    }
}
