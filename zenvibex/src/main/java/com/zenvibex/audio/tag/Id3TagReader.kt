/*
 * Reads title, artist, album and year from a file's ID3 tags and returns them as an `Id3Tags`.
 * `read` first tries an ID3v2 tag at the start of the file, then the 128-byte ID3v1 trailer at the
 * end; fields from v2 take precedence and v1 fills only those left null. `readId3v2` loads the
 * whole tag body, walks its frames, and decodes four text frames through `parseTextField` and
 * `trimTrailingNulls`. Any failure yields all-null tags rather than an exception.
 */
package com.zenvibex.audio.tag

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile

/**
 * 纯 Kotlin 轻量读取 ID3 标签，支持 ID3v2.3/2.4 与 ID3v1，无第三方依赖。
 */
object Id3TagReader {

    /**
     * Merging is per field: if v2 gives title "A" and no year while v1 gives title "B" and year
     * "1999", the result is title "A" with year "1999".
     */
    fun read(file: File): Id3Tags {
        if (!file.isFile) return Id3Tags(null, null, null, null)
        return try {
            val v2 = readId3v2(file)
            if (v2 != null) {
                val v1 = readId3v1(file)
                if (v1 != null) {
                    Id3Tags(
                        title = v2.title ?: v1.title,
                        artist = v2.artist ?: v1.artist,
                        album = v2.album ?: v1.album,
                        year = v2.year ?: v1.year
                    )
                } else {
                    v2
                }
            } else {
                readId3v1(file) ?: Id3Tags(null, null, null, null)
            }
        } catch (_: Throwable) {
            Id3Tags(null, null, null, null)
        }
    }

    /**
     * Returns null without an "ID3" header, for major version below 3, for a size outside 1..10
     * MiB, or when the file ends before that size; otherwise fields may still all be null.
     */
    private fun readId3v2(file: File): Id3Tags? {
        FileInputStream(file).use { fis ->
            val header = ByteArray(10)
            if (fis.read(header) != 10) return null
            if (header[0] != 'I'.code.toByte() || header[1] != 'D'.code.toByte() || header[2] != '3'.code.toByte()) {
                return null
            }
            val versionMajor = header[3].toInt() and 0xFF
            // Versions below 3 are rejected because the frame walk assumes 4-character IDs and
            // 10-byte frame headers.
            if (versionMajor < 3) return null

            // Syncsafe size with 7 bits per byte, excluding the 10-byte header: bytes 00 00 02 01
            // give 2*128+1 = 257.
            val size = ((header[6].toInt() and 0x7F) shl 21) or
                ((header[7].toInt() and 0x7F) shl 14) or
                ((header[8].toInt() and 0x7F) shl 7) or
                (header[9].toInt() and 0x7F)
            if (size <= 0 || size > 10 * 1024 * 1024) return null

            val tagData = ByteArray(size)
            var read = 0
            // A single read may return fewer bytes, so this loops until the body is full or the
            // stream ends.
            while (read < size) {
                val n = fis.read(tagData, read, size - read)
                if (n <= 0) break
                read += n
            }
            if (read < size) return null

            var title: String? = null
            var artist: String? = null
            var album: String? = null
            var year: String? = null

            var pos = 0
            // Stops at padding, where a zero byte sits in place of a frame ID, or when under 10
            // bytes remain for a frame header.
            while (pos + 10 <= size && tagData[pos] != 0.toByte()) {
                val frameId = String(tagData, pos, 4, Charsets.ISO_8859_1)
                val frameSize = readFrameSize(tagData, pos + 4, versionMajor)
                // A zero or overrunning frame size ends the walk, keeping the values already
                // found.
                if (frameSize <= 0 || pos + 10 + frameSize > size) break

                val data = tagData.copyOfRange(pos + 10, pos + 10 + frameSize)
                // A repeated ID overwrites the earlier value; TYER and TDRC both fill year, so
                // whichever comes last wins.
                when (frameId) {
                    "TIT2" -> title = parseTextField(data)
                    "TPE1" -> artist = parseTextField(data)
                    "TALB" -> album = parseTextField(data)
                    "TYER", "TDRC" -> year = parseTextField(data)
                }
                pos += 10 + frameSize
            }

            // Blank text becomes null so `read` can fall back to the v1 value.
            return Id3Tags(
                title = title?.takeIf { it.isNotBlank() },
                artist = artist?.takeIf { it.isNotBlank() },
                album = album?.takeIf { it.isNotBlank() },
                year = year?.takeIf { it.isNotBlank() }
            )
        }
    }

    /**
     * v2.4 frame sizes are syncsafe, others plain big-endian: bytes 00 00 01 00 give 128 in v2.4
     * and 256 in v2.3.
     */
    private fun readFrameSize(bytes: ByteArray, offset: Int, versionMajor: Int): Int {
        val b0 = bytes[offset].toInt() and 0xFF
        val b1 = bytes[offset + 1].toInt() and 0xFF
        val b2 = bytes[offset + 2].toInt() and 0xFF
        val b3 = bytes[offset + 3].toInt() and 0xFF
        return when {
            versionMajor == 4 -> (b0 shl 21) or (b1 shl 14) or (b2 shl 7) or b3
            else -> (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3
        }
    }

    /**
     * Returns null for an empty frame or one holding only terminators; unknown encoding bytes
     * decode as Latin-1.
     */
    private fun parseTextField(data: ByteArray): String? {
        if (data.isEmpty()) return null
        val encoding = data[0].toInt() and 0xFF
        val textBytes = data.copyOfRange(1, data.size)

        val trimmed = trimTrailingNulls(textBytes, encoding)
        if (trimmed.isEmpty()) return null

        return when (encoding) {
            0 -> String(trimmed, Charsets.ISO_8859_1)
            1 -> {
                // An FF FE or FE FF byte-order mark selects the byte order and is dropped; without
                // one, `Charsets.UTF_16` decodes as big-endian.
                if (trimmed.size >= 2 && trimmed[0] == 0xFF.toByte() && trimmed[1] == 0xFE.toByte()) {
                    String(trimmed, 2, trimmed.size - 2, Charsets.UTF_16LE)
                } else if (trimmed.size >= 2 && trimmed[0] == 0xFE.toByte() && trimmed[1] == 0xFF.toByte()) {
                    String(trimmed, 2, trimmed.size - 2, Charsets.UTF_16BE)
                } else {
                    String(trimmed, Charsets.UTF_16)
                }
            }
            2 -> String(trimmed, Charsets.UTF_16BE)
            3 -> String(trimmed, Charsets.UTF_8)
            else -> String(trimmed, Charsets.ISO_8859_1)
        }
    }

    /**
     * Two-byte encodings are trimmed in pairs so a character's own zero byte survives: 41 00 00 00
     * becomes 41 00, not 41. The input array is returned as is when nothing is trimmed.
     */
    private fun trimTrailingNulls(bytes: ByteArray, encoding: Int): ByteArray {
        var end = bytes.size
        return when (encoding) {
            1, 2 -> {
                while (end >= 2 && bytes[end - 1] == 0.toByte() && bytes[end - 2] == 0.toByte()) {
                    end -= 2
                }
                if (end < bytes.size) bytes.copyOfRange(0, end) else bytes
            }
            else -> {
                while (end >= 1 && bytes[end - 1] == 0.toByte()) end--
                if (end < bytes.size) bytes.copyOfRange(0, end) else bytes
            }
        }
    }

    /**
     * The v1 block is the last 128 bytes, starting "TAG", with fixed Latin-1 fields: title at 3,
     * artist 33, album 63 (30 bytes each), year 93 (4 bytes).
     */
    private fun readId3v1(file: File): Id3Tags? {
        if (file.length() < 128) return null
        return RandomAccessFile(file, "r").use { raf ->
            raf.seek(file.length() - 128)
            val tag = ByteArray(128)
            if (raf.read(tag) != 128) return null
            if (tag[0] != 'T'.code.toByte() || tag[1] != 'A'.code.toByte() || tag[2] != 'G'.code.toByte()) return null

            // NUL padding is stripped, then surrounding spaces, so an all-padding field becomes
            // empty and then null.
            fun field(offset: Int, length: Int): String =
                String(tag, offset, length, Charsets.ISO_8859_1).trimEnd('\u0000').trim()

            val title = field(3, 30)
            val artist = field(33, 30)
            val album = field(63, 30)
            val year = field(93, 4)

            return Id3Tags(
                title = title.takeIf { it.isNotEmpty() },
                artist = artist.takeIf { it.isNotEmpty() },
                album = album.takeIf { it.isNotEmpty() },
                year = year.takeIf { it.isNotEmpty() }
            )
        }
    }
}
