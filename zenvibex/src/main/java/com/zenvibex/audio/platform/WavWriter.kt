package com.zenvibex.audio.platform

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.sound.sampled.AudioInputStream
import kotlin.math.abs

/**
 * WAV 文件写入器
 *
 * 把浮点 PCM（-1.0~1.0）或 16-bit PCM 流写成 16-bit PCM WAV 文件。
 * 浮点版本乘 32767 转成 short 写入；如果峰值超过 0.99，自动整体降低响度，避免削波。
 */
object WavWriter {

    private const val SAMPLE_RATE = 44100
    private const val CHANNELS = 2
    private const val BITS_PER_SAMPLE = 16

    // 流式写入缓冲区大小（字节）
    private const val STREAM_BUFFER_BYTES = 64 * 1024


    /**
     * 把 FloatArray 写入 WAV 文件（默认立体声 44100）
     *
     * @param filePath  输出路径
     * @param samples   交错立体声浮点 PCM（-1.0~1.0）
     */
    fun write(filePath: String, samples: FloatArray) {
        write(filePath, samples, SAMPLE_RATE, CHANNELS)
    }

    /**
     * 把 FloatArray 写入 WAV 文件
     *
     * @param filePath   输出路径
     * @param samples    交错浮点 PCM（-1.0~1.0，超出部分会被截断）
     * @param sampleRate 实际采样率（用于 WAV header）
     * @param channels   实际声道数（用于 WAV header，1=mono, 2=stereo）
     */
    fun write(filePath: String, samples: FloatArray, sampleRate: Int, channels: Int) {
        val file = File(filePath)
        file.parentFile?.mkdirs()

        // For stereo this is 4, which makes ByteRate 44100 × 4 = 176400.
        val bytesPerFrame = channels * (BITS_PER_SAMPLE / 8)

        // 计算归一化增益：峰值超过 0.99 时整体降低，避免削波
        var peak = 0f
        for (s in samples) {
            val abs = abs(s)
            if (abs > peak) peak = abs
        }
        // For example, a peak of 1.98 gives a gain of 0.5. A peak of 0.99 or less leaves the
        // samples unchanged.
        val normGain = if (peak > 0.99f) 0.99f / peak else 1f

        // Samples are interleaved, so this counts samples, not frames. For example, 44100 stereo
        // frames are 88200 samples, or 176400 bytes.
        val dataSize = samples.size * (BITS_PER_SAMPLE / 8)
        val totalSize = 44 + dataSize  // WAV header 固定 44 字节

        try {
            // An existing file is truncated. use closes the stream even on failure.
            FileOutputStream(file).use { stream ->
                // === WAV Header（44 字节）===
                // "RIFF" chunk descriptor
                stream.writeBytes("RIFF".toByteArray(Charsets.UTF_8))       // 4 bytes
                // This is 36 + dataSize: the header size minus the "RIFF" tag and this field.
                stream.writeIntLE(totalSize - 8)                             // 4 bytes: ChunkSize
                stream.writeBytes("WAVE".toByteArray(Charsets.UTF_8))       // 4 bytes

                // "fmt " sub-chunk
                stream.writeBytes("fmt ".toByteArray(Charsets.UTF_8))       // 4 bytes
                stream.writeIntLE(16)                                        // 4 bytes: Subchunk1Size (PCM=16)
                stream.writeShortLE(1)                                       // 2 bytes: AudioFormat (1=PCM)
                stream.writeShortLE(channels.toShort())                      // 2 bytes: NumChannels
                stream.writeIntLE(sampleRate)                                // 4 bytes: SampleRate
                stream.writeIntLE(sampleRate * bytesPerFrame)               // 4 bytes: ByteRate
                stream.writeShortLE(bytesPerFrame.toShort())               // 2 bytes: BlockAlign
                stream.writeShortLE(BITS_PER_SAMPLE.toShort())             // 2 bytes: BitsPerSample

                // "data" sub-chunk
                stream.writeBytes("data".toByteArray(Charsets.UTF_8))       // 4 bytes
                stream.writeIntLE(dataSize)                                  // 4 bytes: Subchunk2Size

                // === PCM 数据 ===
                // 每个 Float → 2 bytes LE（归一化后）
                // 缓冲区 8192 bytes 减少 IO 调用次数
                val buffer = ByteArray(8192)
                var bufferPos = 0

                for (sample in samples) {
                    val normalized = (sample * normGain).coerceIn(-1f, 1f)
                    // toInt() truncates toward zero, so 0.5 becomes 16383 and -1.0 becomes -32767.
                    // -32768 is never produced.
                    val shortValue = (normalized * Short.MAX_VALUE).toInt().toShort()

                    // 小端序写入
                    buffer[bufferPos++] = (shortValue.toInt() and 0xFF).toByte()
                    // The short is sign-extended, and the mask keeps only its high byte. For
                    // example, -1 is written as FF FF.
                    buffer[bufferPos++] = (shortValue.toInt() shr 8 and 0xFF).toByte()

                    // The buffer size is even and each sample adds 2 bytes, so bufferPos lands
                    // exactly on buffer.size.
                    if (bufferPos >= buffer.size) {
                        stream.write(buffer, 0, bufferPos)
                        bufferPos = 0
                    }
                }

                // 写入缓冲区中剩余的数据
                if (bufferPos > 0) {
                    stream.write(buffer, 0, bufferPos)
                }
            }
        } catch (e: IOException) {
            // Only IOException is wrapped. Bytes already written stay in the file.
            throw SeparationException("WAV 文件写入失败: ${e.message}", e)
        }
    }

    /**
     * 把 16-bit PCM 音频流的一段写入 WAV 文件（流式版本）
     *
     * 与 [write] 的区别：不需要先把全部音频解码进 FloatArray，
     * 而是直接从流读取 raw PCM 字节写入文件。
     *
     * 先 skip 掉前 [startFrame] 帧，再写入最多 [framesToKeep] 帧；
     * 如果 skip 未能到达起点（流提前结束），不写入任何 PCM 数据。
     * 流不足 [framesToKeep] 帧时，header 中的长度按实际写入的字节数回填。
     * [framesToKeep] 为 0 时只写 header，不读取流。
     *
     * 本方法不做重采样或声道混合：[stream] 必须是 16-bit 交错 PCM，
     * 且采样率和声道数与 [sampleRate]、[channels] 一致。
     *
     * @param filePath    输出路径（已存在的文件会被覆盖）
     * @param stream      raw PCM 16-bit interleaved byte 流
     * @param startFrame  距流开头需要 skip 掉的 frame 数（PCM 帧，非字节）
     * @param framesToKeep 需要写入的帧数；写满即停
     * @param sampleRate  源流与目标 WAV header 的共同采样率（Hz）
     * @param channels    源流与目标 WAV header 的共同声道数（1=mono, 2=stereo）
     */
    fun writePcmSegment(
        filePath: String,
        stream: AudioInputStream,
        startFrame: Long,
        framesToKeep: Long,
        sampleRate: Int,
        channels: Int,
    ) {
        // These checks throw before the file is created or opened.
        require(startFrame >= 0L) { "startFrame 不能为负: $startFrame" }
        require(framesToKeep >= 0L) { "framesToKeep 不能为负: $framesToKeep" }
        require(sampleRate > 0) { "sampleRate 必须为正: $sampleRate" }
        require(channels > 0) { "channels 必须为正: $channels" }

        val file = File(filePath)
        file.parentFile?.mkdirs()

        val bytesPerFrame = channels * (BITS_PER_SAMPLE / 8)
        // This is kept as a Long so large segments don't overflow Int. For example, 10,000 stereo
        // frames give 40,000 bytes.
        val totalDataBytes = framesToKeep * bytesPerFrame
        val totalSize = 44L + totalDataBytes

        try {
            FileOutputStream(file).use { out ->
                // === WAV Header（44 字节）===
                out.writeBytes("RIFF".toByteArray(Charsets.UTF_8))
                // WAV RIFF 规范 chunk_size 是 uint32；超出范围时写入 0xFFFFFFFF
                val chunkSize = totalSize - 8
                // Values from 2^31 to 2^32-1 turn negative in toInt(), but their low 32 bits match
                // the unsigned size, so the bytes written are correct. Anything larger is capped
                // at 0xFFFFFFFF.
                out.writeIntLE(if (chunkSize > 0xFFFFFFFFL) -1 else chunkSize.toInt())
                out.writeBytes("WAVE".toByteArray(Charsets.UTF_8))

                out.writeBytes("fmt ".toByteArray(Charsets.UTF_8))
                out.writeIntLE(16) // PCM fmt chunk size
                out.writeShortLE(1) // audio format = PCM
                out.writeShortLE(channels.toShort())
                out.writeIntLE(sampleRate)
                out.writeIntLE(sampleRate * bytesPerFrame)
                out.writeShortLE(bytesPerFrame.toShort())
                out.writeShortLE(BITS_PER_SAMPLE.toShort())

                out.writeBytes("data".toByteArray(Charsets.UTF_8))
                if (totalDataBytes > 0xFFFFFFFFL) {
                    // 超出 uint32 范围时写入 0xFFFFFFFF
                    out.writeIntLE(-1)
                } else {
                    // The same applies here: toInt() keeps the low 32 bits, which the header reads
                    // as uint32.
                    out.writeIntLE(totalDataBytes.toInt())
                }

                // === PCM 数据：skip startFrame 帧，写 framesToKeep 帧 ===
                var written = 0L
                if (framesToKeep != 0L) {
                    // 使用 byte-level skip（InputStream.skip 可能只跳过一部分，需要循环补足）
                    val bytesToSkip = startFrame * bytesPerFrame
                    var skipped = 0L
                    while (skipped < bytesToSkip) {
                        // skip may return fewer bytes than asked. A result of 0 or less is treated
                        // as the end of the stream.
                        val n = stream.skip(bytesToSkip - skipped)
                        if (n <= 0L) break
                        skipped += n
                    }

                    // The segment is copied only when the start point was reached. Otherwise the
                    // file holds only the header.
                    if (skipped >= bytesToSkip) {
                        val buf = ByteArray(STREAM_BUFFER_BYTES)
                        while (written < totalDataBytes) {
                            // Reads are capped at the remaining byte count, so nothing beyond
                            // framesToKeep is copied.
                            val toRead = minOf(buf.size.toLong(), totalDataBytes - written).toInt()
                            val n = stream.read(buf, 0, toRead)
                            // This stops at the end of the stream, so written can end up below
                            // totalDataBytes.
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            written += n
                        }
                    }
                }
                // 流提前结束：回填 ChunkSize 与 Subchunk2Size
                if (written < totalDataBytes) {
                    out.channel.position(4)
                    out.writeIntLE((36L + written).toInt())
                    out.channel.position(40)
                    out.writeIntLE(written.toInt())
                }
            }
        } catch (e: IOException) {
            throw SeparationException("WAV 流式写入失败: ${e.message}", e)
        }
    }

    // === WAV Header 辅助写入方法 ===

    /**
     * 写入 ASCII 字节数组（如 RIFF/WAVE/fmt/data）
     */
    private fun FileOutputStream.writeBytes(bytes: ByteArray) {
        this.write(bytes)
    }

    /**
     * 写入 32-bit 小端序整数（4 字节）
     */
    private fun FileOutputStream.writeIntLE(value: Int) {
        // write(Int) keeps only the low 8 bits, and each mask isolates one byte.
        this.write(value and 0xFF)
        this.write(value shr 8 and 0xFF)
        this.write(value shr 16 and 0xFF)
        this.write(value shr 24 and 0xFF)
    }

    /**
     * 写入 16-bit 小端序整数（2 字节）
     */
    private fun FileOutputStream.writeShortLE(value: Short) {
        val v = value.toInt()
        this.write(v and 0xFF)
        this.write(v shr 8 and 0xFF)
    }
}
