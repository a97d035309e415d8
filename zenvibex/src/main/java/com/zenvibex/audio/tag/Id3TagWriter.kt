/*
 * Writes a new ID3v2.3 tag holding title, artist, album and year in front of a file's audio data,
 * replacing the file. `buildTagBytes` assembles the header, the frames from `buildTextFrame` and
 * zero padding. `write` streams that tag into a sibling temp file, uses `skipOriginalId3v2Header`
 * to pass over any existing leading v2 tag, copies the remaining bytes, and then renames the temp
 * file over the original. Bytes after the leading tag, an ID3v1 trailer included, are copied
 * unchanged.
 */
package com.zenvibex.audio.tag

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * 最小化实现：写入 ID3v2.3 标签（TIT2、TPE1、TALB、TYER），编码使用带 BOM 的 UTF-16。
 * 通过新建临时文件并复制音频数据的方式替换原文件。
 */
object Id3TagWriter {

    /**
     * Encoding byte 1 means UTF-16 with a byte-order mark, the case the reader handles by checking
     * for a BOM.
     */
    private const val ENCODING_UTF16: Byte = 0x01
    /**
     * Zero bytes after the frames, counted in the tag size.
     */
    private const val DEFAULT_PADDING = 1024

    /**
     * Throws `IllegalArgumentException` for a non-file and `RuntimeException` when replacement
     * fails; returns without touching the file when `tags.isEmpty`.
     */
    fun write(file: File, tags: Id3Tags) {
        if (!file.isFile) {
            throw IllegalArgumentException("目标文件不存在或非文件: ${file.absolutePath}")
        }
        if (tags.isEmpty) return

        val newTagBytes = buildTagBytes(tags)
        // The temp file sits beside the target, and an existing file with that name is
        // overwritten.
        val tempFile = File(file.parentFile, file.name + ".id3tmp")
        try {
            FileInputStream(file).use { fis ->
                // 需要支持 mark/reset 才能检查并跳过原有标签头
                val input = fis.buffered()
                // The order matters: new tag first, then skip the old header and body in the
                // input, then copy the rest.
                FileOutputStream(tempFile).use { fos ->
                    fos.write(newTagBytes)
                    skipOriginalId3v2Header(input, fos)
                    input.copyTo(fos)
                }
            }
            if (!tempFile.renameTo(file)) {
                // If renaming onto the existing file fails, the original is deleted and the rename
                // is tried again.
                if (!file.delete() || !tempFile.renameTo(file)) {
                    throw RuntimeException("替换原文件失败: ${file.absolutePath}")
                }
            }
        } finally {
            // This removes the temp file after a failure. After a successful rename it no longer
            // exists; once the original is deleted, it is the only copy left and is kept.
            if (tempFile.exists() && file.exists()) tempFile.delete()
        }
    }

    private fun buildTagBytes(tags: Id3Tags): ByteArray {
        val frames = mutableListOf<ByteArray>()
        tags.title?.takeIf { it.isNotBlank() }?.let { frames.add(buildTextFrame("TIT2", it)) }
        tags.artist?.takeIf { it.isNotBlank() }?.let { frames.add(buildTextFrame("TPE1", it)) }
        tags.album?.takeIf { it.isNotBlank() }?.let { frames.add(buildTextFrame("TALB", it)) }
        tags.year?.takeIf { it.isNotBlank() }?.let { frames.add(buildTextFrame("TYER", it)) }

        // Frames are concatenated in the order TIT2, TPE1, TALB, TYER.
        val framesBytes = frames.reduce { acc, bytes -> acc + bytes }
        val totalSize = framesBytes.size + DEFAULT_PADDING
        // Syncsafe encoding: a total of 1300 = 10*128 + 20 becomes 00 00 0A 14.
        val tagSize = byteArrayOf(
            ((totalSize shr 21) and 0x7F).toByte(),
            ((totalSize shr 14) and 0x7F).toByte(),
            ((totalSize shr 7) and 0x7F).toByte(),
            (totalSize and 0x7F).toByte()
        )

        // Major version 3, revision 0, no flags.
        val header = byteArrayOf(
            'I'.code.toByte(),
            'D'.code.toByte(),
            '3'.code.toByte(),
            0x03,
            0x00,
            0x00,
            tagSize[0],
            tagSize[1],
            tagSize[2],
            tagSize[3]
        )
        return header + framesBytes + ByteArray(DEFAULT_PADDING)
    }

    private fun buildTextFrame(frameId: String, text: String): ByteArray {
        // `Charsets.UTF_16` writes a big-endian FE FF mark first: "A" becomes FE FF 00 41, so
        // frameSize is 5.
        val textBytes = text.toByteArray(Charsets.UTF_16)
        val frameSize = 1 + textBytes.size // encoding byte + text
        val sizeBytes = byteArrayOf(
            ((frameSize shr 24) and 0xFF).toByte(),
            ((frameSize shr 16) and 0xFF).toByte(),
            ((frameSize shr 8) and 0xFF).toByte(),
            (frameSize and 0xFF).toByte()
        )
        val idBytes = frameId.toByteArray(Charsets.ISO_8859_1)
        // The frame layout is a 4-byte ID, a 4-byte big-endian size, 2 flag bytes, the encoding
        // byte, and the text (BOM first) with no terminator.
        return idBytes + sizeBytes + byteArrayOf(0, 0) + byteArrayOf(ENCODING_UTF16) + textBytes
    }

    /**
     * Needs mark support, which the buffered stream from `write` provides. Once the 10-byte header
     * is read, skipping the syncsafe size drops the whole old tag.
     */
    private fun skipOriginalId3v2Header(input: InputStream, output: OutputStream) {
        if (!input.markSupported()) {
            return
        }
        input.mark(10)
        val header = ByteArray(10)
        val n = input.read(header)
        if (n == 10 &&
            header[0] == 'I'.code.toByte() &&
            header[1] == 'D'.code.toByte() &&
            header[2] == '3'.code.toByte()
        ) {
            // 跳过原 ID3v2 标签
            val size = ((header[6].toInt() and 0x7F) shl 21) or
                ((header[7].toInt() and 0x7F) shl 14) or
                ((header[8].toInt() and 0x7F) shl 7) or
                (header[9].toInt() and 0x7F)
            var skipped = 0L
            // `skip` may advance less than asked, so this loops until the size is reached or no
            // progress is made.
            while (skipped < size) {
                val s = input.skip(size - skipped)
                if (s <= 0) break
                skipped += s
            }
        } else {
            // Non-ID3 leading bytes are restored so they are copied; when nothing was read there
            // is nothing to reset.
            if (n > 0) {
                input.reset()
            }
        }
        // 否则没有原 v2 标签，直接从开头复制剩余数据
    }
}
