/*
 * Round-trips non-ASCII tags through Id3TagWriter and Id3TagReader, then checks the raw bytes. The
 * audio must stay intact at the end of the file. Two writes must leave exactly one ID3 header. The
 * header's version byte must be 3, and the title frame's encoding byte must lie in 0..2.
 */
package com.zenvibex.audio.tag

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class Id3TagWriterTest {

    @Test
    fun `tags written then read come back, and the audio bytes are kept`() {
        // A repeating byte pattern, so a shifted or damaged copy of the audio would fail the
        // comparison.
        val audio = ByteArray(5000) { (it * 7).toByte() }
        val file = File(Files.createTempDirectory("id3").toFile(), "song.mp3").apply { writeBytes(audio) }
        val tags = Id3Tags("夜曲", "Artist", "Album Ü", "2024")

        Id3TagWriter.write(file, Id3Tags("old", "old", null, null))
        Id3TagWriter.write(file, tags)

        assertEquals(tags, Id3TagReader.read(file))
        val bytes = file.readBytes()
        assertTrue(bytes.copyOfRange(bytes.size - audio.size, bytes.size).contentEquals(audio))
        // A single ID3 marker shows that the second write replaced the first tag instead of
        // stacking a new one in front of it.
        assertEquals(1, String(bytes, Charsets.ISO_8859_1).windowed(3).count { it == "ID3" })
        // a v2.3 tag knows text encodings 0 to 2 only
        val title = String(bytes, Charsets.ISO_8859_1).indexOf("TIT2")
        // Byte 3 of an ID3v2 header holds the major version.
        assertEquals(3, bytes[3].toInt())
        // A frame header is 10 bytes (ID, size, flags), so title + 10 is the text-encoding byte of
        // TIT2.
        assertTrue(bytes[title + 10] in 0..2)
    }
}
