/*
 * Wraps a sonic.Sonic stream so that callers count interleaved shorts instead of frames. Writes
 * divide by the channel count and reads multiply by it. Example with two channels: a 1024-short
 * output array asks for 512 frames, and reading 512 frames returns 1024.
 */
package com.zenvibex.audio.platform

/**
 * 基于 sonic 库（sonic.Sonic）的音高/速度处理，接口按交错采样数计数。
 *
 * sonic.Sonic 的读写计数单位是帧（每声道一个采样），这里统一换算为交错的 short 个数。
 */
class Sonic(sampleRate: Int, private val numChannels: Int) {

    private val stream = sonic.Sonic(sampleRate, numChannels)

    fun setPitch(pitch: Float) = stream.setPitch(pitch)

    fun setSpeed(speed: Float) = stream.setSpeed(speed)

    /** 写入整个数组（交错采样）。 */
    fun writeShortInput(samples: ShortArray) =
        stream.writeShortToStream(samples, samples.size / numChannels)

    /** 输入结束：把缓冲中剩余的数据全部处理到输出。 */
    fun flushInput() = stream.flushStream()

    /** 可读取的交错采样数。 */
    fun availableShortSamples(): Int = stream.samplesAvailable() * numChannels

    /** 读取到 [out]，返回读到的交错采样数。 */
    fun readShortOutput(out: ShortArray): Int =
        stream.readShortFromStream(out, out.size / numChannels) * numChannels
}
