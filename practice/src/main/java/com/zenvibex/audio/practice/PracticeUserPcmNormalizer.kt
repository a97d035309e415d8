/*
 * Reverses a pitch shift and tempo change on mono float PCM. normalize converts the floats to
 * clamped 16-bit shorts and feeds them to a Sonic instance in 4096-sample chunks. That instance is
 * set to the inverse pitch and speed. After each chunk, and again after a final flush, the output
 * is drained into a growing ShortAccumulator, then scaled back to floats.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.Sonic
import kotlin.math.pow

private const val MIN_ACCUMULATOR_CAPACITY = 1_024

object PracticeUserPcmNormalizer {

    private const val CHUNK_SIZE = 4096

    private const val SEMITONES_PER_OCTAVE = 12f

    private const val PCM_TO_SHORT_SCALE = 32767f

    private const val SHORT_MIN = Short.MIN_VALUE.toInt()

    private const val SHORT_MAX = Short.MAX_VALUE.toInt()

    private const val SHORT_TO_PCM_SCALE = 1f / 32768f

    // Reverses the given pitch shift and tempo change on the recorded PCM.
    fun normalize(
        pcm: FloatArray,
        sampleRate: Int,
        pitchSemitones: Float,
        tempoRatio: Float,
    ): FloatArray {
        // Returns the same array, not a copy, when there is nothing to reverse.
        if (pitchSemitones == 0f && tempoRatio == 1f) return pcm

        val sonic = Sonic(sampleRate, 1)
        // Inverse pitch factor: +12 semitones gives 2^(-1) = 0.5, and -12 gives 2.
        sonic.setPitch(2f.pow(-pitchSemitones / SEMITONES_PER_OCTAVE))
        // Speed is the reciprocal of the tempo ratio, so 1.25 gives 0.8.
        sonic.setSpeed(1f / tempoRatio)

        val input = pcm.toShortArray()
        val out = ShortAccumulator(input.size)
        val readBuf = ShortArray(CHUNK_SIZE)

        var offset = 0
        while (offset < input.size) {
            val len = minOf(CHUNK_SIZE, input.size - offset)
            sonic.writeShortInput(input.copyOfRange(offset, offset + len))
            drainOutput(sonic, readBuf, out)
            offset += len
        }

        // Without the flush and a last drain, samples still held inside Sonic would be missing
        // from the result.
        sonic.flushInput()
        drainOutput(sonic, readBuf, out)
        return out.toArray().toFloatArray()
    }

    private fun drainOutput(sonic: Sonic, readBuf: ShortArray, out: ShortAccumulator) {
        while (sonic.availableShortSamples() > 0) {
            val read = sonic.readShortOutput(readBuf)
            // Stops if a read yields nothing even though samples are reported, so the loop cannot
            // spin.
            if (read <= 0) break
            out.append(readBuf, read)
        }
    }

    private fun FloatArray.toShortArray(): ShortArray {
        val ss = ShortArray(size)
        for (i in indices) {
            // Scaling by 32767 with clamping maps 1.0 to 32767, clips 1.2 to 32767 and maps -1.0
            // to -32767.
            ss[i] = (this[i] * PCM_TO_SHORT_SCALE).toInt()
                .coerceIn(SHORT_MIN, SHORT_MAX)
                .toShort()
        }
        return ss
    }

    private fun ShortArray.toFloatArray(): FloatArray {
        val fs = FloatArray(size)
        for (i in indices) {
            // Divides by 32768, so the round trip is not exact: 32767 comes back as about 0.99997.
            fs[i] = this[i] * SHORT_TO_PCM_SCALE
        }
        return fs
    }
}

private class ShortAccumulator(initialCapacity: Int) {
    private var data = ShortArray(initialCapacity.coerceAtLeast(MIN_ACCUMULATOR_CAPACITY))
    private var writeIndex = 0

    fun append(src: ShortArray, len: Int) {
        ensureCapacity(writeIndex + len)
        src.copyInto(data, writeIndex, startIndex = 0, endIndex = len)
        writeIndex += len
    }

    fun toArray(): ShortArray = data.copyOf(writeIndex)

    private fun ensureCapacity(capacity: Int) {
        if (capacity <= data.size) return
        // Grows to at least double the current size, so repeated appends rarely copy.
        data = data.copyOf(maxOf(capacity, data.size * 2))
    }
}
