/*
 * Checks Id3TagReader's fallback to an ID3v1 trailer, and that v1 values fill fields missing from
 * a v2 tag written by Id3TagWriter. A missing file gives all-null tags.
 */
package com.zenvibex.audio.tag

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class Id3TagReaderTest {

    /**
     * Builds the 128-byte ID3v1 trailer: TAG at offset 0, a 30-byte title at 3, artist at 33,
     * album at 63 and a 4-byte year at 93. Unused bytes stay zero.
     */
    private fun v1(title: String, artist: String, album: String, year: String): ByteArray {
        val tag = ByteArray(128)
        listOf(0 to "TAG", 3 to title, 33 to artist, 63 to album, 93 to year).forEach { (at, s) ->
            s.toByteArray(Charsets.ISO_8859_1).copyInto(tag, at)
        }
        return tag
    }

    @Test
    fun `a v1-only file reads through the v1 fallback, and v1 fills fields a v2 tag lacks`() {
        val file = File(Files.createTempDirectory("id3v1").toFile(), "old.mp3")
        // The 3000 filler bytes come first, so the v1 tag occupies the last 128 bytes of the file.
        file.writeBytes(ByteArray(3000) { 0x55 } + v1("Title", "Artist", "Album", "1999"))
        assertEquals(Id3Tags("Title", "Artist", "Album", "1999"), Id3TagReader.read(file))

        // The writer sets only title and year; artist and album still come from the v1 trailer.
        Id3TagWriter.write(file, Id3Tags("New", null, null, "2024"))
        assertEquals(Id3Tags("New", "Artist", "Album", "2024"), Id3TagReader.read(file))
        // A file that does not exist gives four nulls instead of an exception.
        assertEquals(Id3Tags(null, null, null, null), Id3TagReader.read(File(file.parentFile, "none.mp3")))
    }
}
