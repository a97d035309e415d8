/*
 * Checks that a generated default album cover is a 600×600 PNG, and that it embeds into an MP3
 * that already carries ID3 tags. After embedding, the tags must read back unchanged, the PNG bytes
 * must sit in the file next to an APIC frame id, and the audio bytes must still end the file. An
 * MP3 with no tag must be refused.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.tag.Id3TagReader
import com.zenvibex.audio.tag.Id3TagWriter
import com.zenvibex.audio.tag.Id3Tags
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class AlbumCoverArtTest {

    /**
     * Set in the initializer, before any cover is drawn, so image code runs without a display.
     */
    init { System.setProperty("java.awt.headless", "true") }

    @Test
    fun `a 600x600 cover embeds into a tagged MP3 and the tags stay readable`() {
        val png = AlbumCoverArt.generateDefaultCover("我的专辑 — a rather long album title that must shrink to fit")
        val image = ImageIO.read(png.inputStream())
        assertEquals(600 to 600, image.width to image.height)

        val dir = Files.createTempDirectory("cover").toFile()
        // The audio is a repeating 0..255 byte ramp, so the test can tell whether the audio
        // survived intact at the end of the file.
        val audio = ByteArray(3000) { it.toByte() }
        val mp3 = File(dir, "a.mp3").apply { writeBytes(audio) }
        val tags = Id3Tags("Song", "Singer", "Album", "2025")
        Id3TagWriter.write(mp3, tags)
        AlbumCoverArt.embedCover(mp3.path, png)

        assertEquals(tags, Id3TagReader.read(mp3))
        // ISO-8859-1 maps each byte to exactly one char, so a search for bytes becomes a substring
        // search.
        val text = String(mp3.readBytes(), Charsets.ISO_8859_1)
        assertTrue(text.contains("APIC") && text.contains(String(png, Charsets.ISO_8859_1)))
        assertTrue(text.endsWith(String(audio, Charsets.ISO_8859_1)))
        val bare = File(dir, "bare.mp3").apply { writeBytes(audio) }
        // A file without an ID3 tag has nowhere to put the frame, and embedding fails with
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { AlbumCoverArt.embedCover(bare.path, png) }
    }
}
