/*
 * Checks that KbxExporter refuses to export without an activated licence: both exports return
 * Denied with the fixed message, and the folder keeps only its input file.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class KbxExporterTest {

    @Test
    fun `export is denied without an activated licence and writes nothing`() {
        val dir = Files.createTempDirectory("export").toFile()
        val kbx = File(dir, "vocals.kbx").absolutePath
        KbxFormat.write(kbx, FloatArray(100), 44100, 1, 2L)
        val denied = KbxExporter.ExportResult.Denied("请先激活会员许可后使用导出功能")

        assertEquals(denied, KbxExporter.exportToWav(kbx, dir.absolutePath))
        // exportSongToWav gives one result for each of its two inputs.
        assertEquals(listOf(denied, denied), KbxExporter.exportSongToWav(kbx, kbx, dir.absolutePath, "song"))
        assertEquals(listOf("vocals.kbx"), dir.list()!!.toList())
    }
}
