/*
 * Serializes float mono samples into a 16-bit PCM WAV file that is built fully in memory and
 * written with one call. write starts with the header from headerBytes, then converts the samples
 * into a scratch array and copies it to the stream every DATA_FLUSH_SAMPLES samples.
 */
package com.zenvibex.audio.practice

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes 16-bit PCM mono samples as a canonical 44-byte-header WAV file.
 *
 * Header layout: RIFF/size/WAVE, fmt (PCM, channels=1, sampleRate, 16 bits),
 * data chunk size. Sample conversion clamps each float to [-1,1] then scales to
 * Short, little-endian.
 */
object PcmWavWriter {

    /**
     * 12-byte RIFF header, 24-byte fmt chunk and 8-byte data chunk header.
     */
    private const val HEADER_BYTES = 44
    private const val RIFF_SIZE_OFFSET = 8
    private const val FMT_CHUNK_BYTES = 16
    private const val FORMAT_PCM = 1
    private const val CHANNELS = 1
    private const val BITS_PER_SAMPLE = 16
    private const val BYTES_PER_SAMPLE = 2
    private const val BYTE_SHIFT = 8
    /**
     * Scaling by 32767 maps 1.0 to 32767 and -1.0 to -32767, so -32768 is never written.
     */
    private const val SHORT_MAX_SCALE = Short.MAX_VALUE.toFloat()

    fun write(path: String, monoPcm: FloatArray, sampleRate: Int) {
        val file = File(path)
        file.parentFile?.mkdirs()

        // For 1000 samples, this gives 2000 data bytes and a stream presized to 2044 bytes.
        val dataBytes = monoPcm.size * BYTES_PER_SAMPLE
        val out = ByteArrayOutputStream(HEADER_BYTES + dataBytes)
        out.write(headerBytes(dataBytes, sampleRate))

        val scratch = ByteArray(DATA_FLUSH_SAMPLES * BYTES_PER_SAMPLE)
        var scratchIndex = 0
        for (sample in monoPcm) {
            val clamped = sample.coerceIn(-1f, 1f)
            // toInt truncates toward zero, so 0.5 becomes 16383.5 and then 16383.
            val pcm = (clamped * SHORT_MAX_SCALE).toInt().toShort()
            scratch[scratchIndex++] = pcm.toByte()
            // The low byte goes first, so -2 (0xFFFE) is stored as FE then FF.
            scratch[scratchIndex++] = (pcm.toInt() shr BYTE_SHIFT).toByte()
            if (scratchIndex >= scratch.size) {
                out.write(scratch)
                scratchIndex = 0
            }
        }
        // Writes the partly filled tail left after the last full flush.
        if (scratchIndex > 0) out.write(scratch, 0, scratchIndex)

        file.writeBytes(out.toByteArray())
    }

    fun headerBytes(dataBytes: Int, sampleRate: Int): ByteArray {
        val buffer = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray(Charsets.UTF_8))
        // This size leaves out the tag and the size field, so 2000 data bytes give 2036.
        buffer.putInt(HEADER_BYTES + dataBytes - RIFF_SIZE_OFFSET)
        buffer.put("WAVE".toByteArray(Charsets.UTF_8))
        buffer.put("fmt ".toByteArray(Charsets.UTF_8))
        buffer.putInt(FMT_CHUNK_BYTES)
        buffer.putShort(FORMAT_PCM.toShort())
        buffer.putShort(CHANNELS.toShort())
        buffer.putInt(sampleRate)
        // This is the byte rate, so 44100 Hz gives 88200.
        buffer.putInt(sampleRate * CHANNELS * BYTES_PER_SAMPLE)
        buffer.putShort((CHANNELS * BYTES_PER_SAMPLE).toShort())
        buffer.putShort(BITS_PER_SAMPLE.toShort())
        buffer.put("data".toByteArray(Charsets.UTF_8))
        buffer.putInt(dataBytes)
        return buffer.array()
    }

    private const val DATA_FLUSH_SAMPLES = 4096
}
