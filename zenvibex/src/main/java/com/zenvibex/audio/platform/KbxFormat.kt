/*
 * Saves and loads interleaved float audio, its format fields and an optional watermark in the .kbx
 * layout. write() builds the whole header in one ByteBuffer, then streams the samples in chunks of
 * 64K floats. read() first checks the magic through isKbxFile. It then reads the fields in the
 * same order and the samples in the same chunk size. An IOException during read, including one
 * from a truncated file, surfaces as SeparationException.
 */
package com.zenvibex.audio.platform

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * .kbx：应用自有的分离/转换音轨容器。
 *
 * 布局（全部小端）：
 * - 魔数 "KBX\u0001"、版本 (Int)
 * - sampleRate (Int)、channels (Int)、durationMs (Long)、采样数 (Int)
 * - 水印标记 (Byte 0/1)；有水印时依次为 modelId、speakerName、modelHash（长度 Int + UTF-8）、
 *   convertTimestamp (Long)、pitchShift (Int)
 * - 交错 float32 采样
 */
object KbxFormat {

    private val MAGIC = byteArrayOf('K'.code.toByte(), 'B'.code.toByte(), 'X'.code.toByte(), 1)
    private const val VERSION = 1
    private const val CHUNK_SAMPLES = 64 * 1024

    fun write(
        kbxPath: String,
        audioSamples: FloatArray,
        sampleRate: Int,
        channels: Int,
        durationMs: Long,
        watermark: KbxWatermark? = null,
    ) {
        val file = File(kbxPath)
        file.parentFile?.mkdirs()
        BufferedOutputStream(file.outputStream()).use { out ->
            val strings = listOfNotNull(watermark?.modelId, watermark?.speakerName, watermark?.modelHash)
                .map { it.toByteArray(Charsets.UTF_8) }
            // The 64 bytes cover the fixed fields (29 bytes) plus the watermark tail (12 bytes).
            // Each string adds its UTF-8 length plus a 4-byte length prefix.
            val header = ByteBuffer.allocate(64 + strings.sumOf { it.size + 4 }).order(ByteOrder.LITTLE_ENDIAN)
            header.put(MAGIC).putInt(VERSION)
            // The stored count is the total number of interleaved floats, not frames. durationMs
            // is stored exactly as passed in, without checking it against the sample count.
            header.putInt(sampleRate).putInt(channels).putLong(durationMs).putInt(audioSamples.size)
            header.put(if (watermark != null) 1 else 0)
            if (watermark != null) {
                strings.forEach { header.putInt(it.size).put(it) }
                header.putLong(watermark.convertTimestamp).putInt(watermark.pitchShift)
            }
            // Only the bytes actually filled are written, so unused header capacity never reaches
            // the file.
            out.write(header.array(), 0, header.position())

            val chunk = ByteBuffer.allocate(CHUNK_SAMPLES * 4).order(ByteOrder.LITTLE_ENDIAN)
            var offset = 0
            while (offset < audioSamples.size) {
                val count = minOf(CHUNK_SAMPLES, audioSamples.size - offset)
                chunk.clear()
                // The float view starts at the chunk's position 0 and inherits little-endian
                // order. Example: 150000 samples are written as chunks of 65536, 65536 and 18928
                // floats.
                chunk.asFloatBuffer().put(audioSamples, offset, count)
                out.write(chunk.array(), 0, count * 4)
                offset += count
            }
        }
    }

    /** 读取 .kbx；不是 KBX 文件或文件损坏时抛 [SeparationException]。 */
    fun read(path: String): KbxAudioData {
        if (!isKbxFile(path)) throw SeparationException("不是有效的 KBX 文件: $path")
        try {
            DataInputStream(BufferedInputStream(File(path).inputStream())).use { input ->
                val fixed = input.readLe(MAGIC.size + 4 + 4 + 4 + 8 + 4 + 1)
                fixed.position(MAGIC.size)
                val version = fixed.int
                // SeparationException is not an IOException, so this escapes the catch below
                // unwrapped.
                if (version != VERSION) throw SeparationException("不支持的 KBX 版本: $version")
                val sampleRate = fixed.int
                val channels = fixed.int
                val durationMs = fixed.long
                val sampleCount = fixed.int
                // Any flag value other than 1 is read as "no watermark".
                val watermark = if (fixed.get().toInt() == 1) {
                    val modelId = input.readString()
                    val speakerName = input.readString()
                    val modelHash = input.readString()
                    val tail = input.readLe(8 + 4)
                    KbxWatermark(modelId, speakerName, modelHash, tail.long, tail.int)
                } else {
                    null
                }
                val samples = FloatArray(sampleCount)
                var offset = 0
                while (offset < sampleCount) {
                    val count = minOf(CHUNK_SAMPLES, sampleCount - offset)
                    // readFully throws EOFException if the file ends early, which the catch turns
                    // into SeparationException.
                    input.readLe(count * 4).asFloatBuffer().get(samples, offset, count)
                    offset += count
                }
                return KbxAudioData(samples, sampleRate, channels, durationMs, watermark)
            }
        } catch (e: IOException) {
            throw SeparationException("KBX 文件读取失败: $path (${e.message})", e)
        }
    }

    /** 按文件头判断是否为 KBX 文件（与扩展名无关）。 */
    fun isKbxFile(path: String): Boolean {
        val file = File(path)
        // Files shorter than the magic are rejected without being opened.
        if (!file.isFile || file.length() < MAGIC.size) return false
        val head = ByteArray(MAGIC.size)
        val read = file.inputStream().use { it.readNBytes(head, 0, head.size) }
        return read == MAGIC.size && head.contentEquals(MAGIC)
    }

    private fun DataInputStream.readLe(size: Int): ByteBuffer {
        val bytes = ByteArray(size)
        readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }

    private fun DataInputStream.readString(): String {
        val length = readLe(4).int
        // A negative length becomes an EOFException, so read reports it as a failed read.
        if (length < 0) throw EOFException("bad string length")
        val bytes = ByteArray(length)
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}
