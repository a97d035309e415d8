/*
 * Writes 12 seconds of 16 kHz mono silence as a WAV file and expects a header plus ♪ lines at 0, 5
 * and 10 seconds. A plain text file is expected to yield an empty string.
 */
package com.zenvibex.audio.lyric

import com.zenvibex.audio.platform.WavWriter
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class TemplateLrcGeneratorTest {
    @TempDir lateinit var dir: File

    @Test
    fun `a 12 s file gives a placeholder line every 5 s and a non-audio file none`() {
        val wav = File(dir, "song.wav").path
        WavWriter.write(wav, FloatArray(12 * 16000), 16000, 1)
        assertEquals("[re:ZenviBex]\n[00:00.00]♪\n[00:05.00]♪\n[00:10.00]♪\n", TemplateLrcGenerator().generate(wav))
        val text = File(dir, "notes.txt").apply { writeText("not audio") }
        assertEquals("", TemplateLrcGenerator().generate(text.path))
    }
}
