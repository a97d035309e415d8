package com.zenvibex.audio.practice

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads a 16-bit PCM mono WAV file (the format [PcmWavWriter] produces) back into scaled Float PCM.
 *
 * Returns null when the file can't be read or its content is malformed or in an
 * unsupported format. Unknown chunks (e.g. LIST chunks) are skipped by their declared size.
 */
object PcmWavReader {

    /**
     * Array property, so the generated equals and hashCode compare monoPcm by reference, not by
     * content.
     */
    data class WavPcm(val monoPcm: FloatArray, val sampleRate: Int)

    private val TAG_RIFF = "RIFF".toByteArray(Charsets.US_ASCII)
    private val TAG_WAVE = "WAVE".toByteArray(Charsets.US_ASCII)
    private val TAG_FMT = "fmt ".toByteArray(Charsets.US_ASCII)
    private val TAG_DATA = "data".toByteArray(Charsets.US_ASCII)

    // 16-bit PCM sample -> normalized float in [-1, 1).
    private const val SHORT_TO_PCM_SCALE = 1f / 32768f

    fun read(path: String): WavPcm? {
        val bytes = runCatching { File(path).readBytes() }.getOrNull() ?: return null
        // Needs more than the 44-byte canonical header, so a header-only file with zero samples
        // yields null.
        if (bytes.size <= MIN_HEADER_BYTES) return null

        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (buffer.remaining() < TAG_BYTES) return null

        val riffTag = ByteArray(TAG_BYTES).also { buffer.get(it) }
        if (!riffTag.contentEquals(TAG_RIFF)) return null
        buffer.position(buffer.position() + RIFF_SIZE_BYTES)

        val waveTag = ByteArray(TAG_BYTES).also { buffer.get(it) }
        if (!waveTag.contentEquals(TAG_WAVE)) return null

        var sampleRate = -1
        var channels = -1
        var bitsPerSample = -1
        val chunkId = ByteArray(TAG_BYTES)

        while (buffer.remaining() >= CHUNK_HEADER_BYTES) {
            buffer.get(chunkId)
            val chunkSize = buffer.int
            // A declared size above Int.MAX_VALUE reads as negative; either bad size rejects the
            // file instead of seeking past the end.
            if (chunkSize < 0 || chunkSize > buffer.remaining()) return null

            when {
                chunkId.contentEquals(TAG_FMT) -> {
                    buffer.short // audio format
                    channels = buffer.short.toInt()
                    sampleRate = buffer.int
                    buffer.int // byte rate
                    buffer.short // block align
                    bitsPerSample = buffer.short.toInt()
                    // Extended fmt chunks carry extra bytes; size 18 skips 2, so the next chunk
                    // header stays aligned.
                    val skip = chunkSize - FMT_MIN_PAYLOAD
                    if (skip > 0) buffer.position(buffer.position() + skip)
                }
                chunkId.contentEquals(TAG_DATA) -> {
                    // fmt must come before data, otherwise sampleRate is still -1 and the file is
                    // rejected.
                    if (sampleRate <= 0 ||
                        channels != CHANNELS_MONO ||
                        bitsPerSample != BITS_PER_SAMPLE
                    ) {
                        return null
                    }
                    // An odd trailing byte is dropped; size 9 gives 4 samples.
                    val sampleCount = chunkSize / BYTES_PER_SAMPLE
                    val mono = FloatArray(sampleCount) {
                        val s = buffer.short.toInt() // sign-extend 16-bit -> Int
                        // -32768 maps to exactly -1.0 and 32767 to about 0.99997.
                        s * SHORT_TO_PCM_SCALE
                    }
                    // Only the first data chunk is read; anything after it is ignored.
                    return WavPcm(mono, sampleRate)
                }
                else -> {
                    // Unknown chunk (e.g. LIST metadata) — skip its payload and the pad byte that
                    // follows an odd size, and keep scanning.
                    buffer.position(minOf(buffer.position() + chunkSize + chunkSize % 2, buffer.limit()))
                }
            }
        }
        return null
    }

    // RIFF(4) + size(4) + WAVE(4) + fmt chunk (8 + 16) + data chunk header (8).
    private const val TAG_BYTES = 4
    private const val RIFF_SIZE_BYTES = 4
    private const val MIN_HEADER_BYTES = 12 + 24 + 8

    private const val CHUNK_HEADER_BYTES = 8
    private const val FMT_MIN_PAYLOAD = 16
    private const val CHANNELS_MONO = 1
    private const val BITS_PER_SAMPLE = 16
    private const val BYTES_PER_SAMPLE = 2
}
