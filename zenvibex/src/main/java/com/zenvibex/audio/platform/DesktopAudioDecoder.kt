/*
 * Decodes an audio file into a mono float array at a requested sample rate, for callers of
 * AudioDecoder. decode moves the work onto the IO dispatcher and turns any exception into a null
 * result. decodeInternal asks AudioSystem to convert the source to 16-bit signed little-endian
 * mono at the source's own rate and reads every byte. bytesToFloat then scales those bytes to
 * floats, and resample reaches the target rate by linear interpolation.
 */
package com.zenvibex.audio.platform

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 基于 javax.sound.sampled 的桌面端音频解码器。
 *
 * - 支持 javax.sound.sampled 可读取的格式
 * - 多声道 → 单声道：交由 AudioSystem 转换
 * - 重采样：线性插值
 * - 输出重采样到目标采样率，单声道，归一化到 [-1, 1]
 */
class DesktopAudioDecoder : AudioDecoder {

    /**
     * Any exception from opening, converting or reading is printed and becomes null, so callers
     * see a single failure value.
     */
    override suspend fun decode(filePath: String, targetSampleRate: Int): AudioData? = withContext(Dispatchers.IO) {
        try {
            decodeInternal(filePath, targetSampleRate)
        } catch (e: Exception) {
            println("DesktopAudioDecoder decode 失败: ${e.message}")
            null
        }
    }

    private fun decodeInternal(filePath: String, targetSampleRate: Int): AudioData? {
        val file = File(filePath)
        val inputStream = AudioSystem.getAudioInputStream(file)
        val srcFormat = inputStream.format
        // The rate is truncated to an Int and raised to at least 1. The converted stream keeps
        // this rate, so only channels and sample format change here and resample does the rate
        // change.
        val srcSampleRate = srcFormat.sampleRate.toInt().coerceAtLeast(1)

        // 统一转换为 16-bit 有符号小端单声道 PCM
        val targetFormat = AudioFormat(
            /* sampleRate */ srcSampleRate.toFloat(),
            /* sampleSizeInBits */ 16,
            /* channels */ 1,
            /* signed */ true,
            /* bigEndian */ false
        )
        // If AudioSystem cannot convert to this format, the source stream is closed before the
        // exception goes back up to decode.
        val converted = try {
            AudioSystem.getAudioInputStream(targetFormat, inputStream)
        } catch (e: Exception) {
            try {
                inputStream.close()
            } catch (ignored: Exception) {
            }
            throw e
        }

        val rawBytes = try {
            readAllBytes(converted)
        } finally {
            try {
                converted.close()
            } catch (ignored: Exception) {
            }
        }
        // An empty decode gives null, not AudioData with no samples.
        if (rawBytes.isEmpty()) return null

        // 把下混后的 16-bit PCM bytes 转成 Float [-1, 1]
        val mono = bytesToFloat(rawBytes)

        // 重采样到目标采样率
        val resampled = resample(mono, srcSampleRate, targetSampleRate)
        // For example, 44100 samples at 44100 Hz give 1000 ms; a target rate of 0 or below gives
        // 0.
        val durationMs = if (targetSampleRate > 0) {
            (resampled.size * 1000L) / targetSampleRate
        } else 0L

        return AudioData(
            pcmData = resampled,
            sampleRate = targetSampleRate,
            channels = 1,
            durationMs = durationMs
        )
    }

    private fun readAllBytes(stream: AudioInputStream): ByteArray {
        val baos = ByteArrayOutputStream()
        val buffer = ByteArray(READ_BUFFER_SIZE)
        var read: Int
        // Reading continues until read returns -1, and reads of zero bytes add nothing.
        while (stream.read(buffer, 0, buffer.size).also { read = it } >= 0) {
            if (read > 0) baos.write(buffer, 0, read)
        }
        return baos.toByteArray()
    }

    private fun bytesToFloat(bytes: ByteArray): FloatArray {
        val shortBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val shorts = ShortArray(shortBuffer.remaining())
        shortBuffer.get(shorts)
        // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to about 0.99997.
        return FloatArray(shorts.size) { i -> shorts[i] / PCM_16BIT_DIVISOR }
    }

    private fun resample(input: FloatArray, inputRate: Int, outputRate: Int): FloatArray {
        if (inputRate == outputRate || input.isEmpty()) return input
        if (inputRate <= 0 || outputRate <= 0) return input

        val ratio = outputRate.toDouble() / inputRate
        val outputLength = (input.size * ratio).toInt()
        if (outputLength <= 0) return FloatArray(0)
        val output = FloatArray(outputLength)

        for (i in output.indices) {
            // For 48000 to 44100 Hz the ratio is 0.91875, so 1000 inputs give 918 outputs. Output
            // 10 reads source position 10.884, which weights sample 10 by 0.116 and sample 11 by
            // 0.884.
            val srcIndex = i / ratio
            val srcIndexInt = srcIndex.toInt().coerceAtLeast(0)
            // A position at or past the last input sample reuses that sample, since it has no
            // right neighbour to blend with.
            if (srcIndexInt >= input.size - 1) {
                output[i] = input[input.size - 1]
            } else {
                val frac = (srcIndex - srcIndexInt).toFloat()
                output[i] = input[srcIndexInt] * (1f - frac) + input[srcIndexInt + 1] * frac
            }
        }
        return output
    }

    companion object {
        private const val PCM_16BIT_DIVISOR = 32768f
        private const val READ_BUFFER_SIZE = 4096
    }
}
