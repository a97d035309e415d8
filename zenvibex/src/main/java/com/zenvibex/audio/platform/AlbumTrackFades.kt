/*
 * Applies a fixed fade-in and fade-out in place to 16-bit little-endian interleaved PCM bytes.
 * Each fade length is converted from milliseconds to frames and capped at half the frame count,
 * which keeps the fades from overlapping. scaleFrame then decodes each two-byte sample, multiplies
 * it by the gain and writes it back.
 */
package com.zenvibex.audio.platform

/**
 * 装辑单轨起止微淡化：[FADE_IN_MS]ms 线性淡入、[FADE_OUT_MS]ms 线性淡出。
 *
 * 作用于混音后的装辑用轨；参数与 [AlbumMixer.applyFade] 相互独立。
 */
internal object AlbumTrackFades {

    /** 装辑单轨淡出时长（毫秒）。 */
    const val FADE_OUT_MS = 800L

    /** 装辑单轨淡入时长（毫秒）。 */
    const val FADE_IN_MS = 400L

    private const val MS_PER_SEC = 1000.0

    /**
     * 对 16-bit PCM little-endian interleaved 字节流原地施加淡入淡出。
     * [pcm] 为完整 PCM data（不含 WAV 头）；就地修改并返回同一数组。
     * 时长由 [FADE_OUT_MS]/[FADE_IN_MS] 定义。
     */
    fun apply(pcm: ByteArray, sampleRate: Int, channels: Int): ByteArray {
        val frameSize = channels * 2 // 16-bit → 2 bytes
        if (pcm.isEmpty() || frameSize <= 0) return pcm
        // Bytes left over after the last whole frame are not touched.
        val totalFrames = pcm.size / frameSize
        // At 44100 Hz the fade-in is 17640 frames and the fade-out is 35280 frames. A track
        // shorter than 1.6 s therefore gets a shortened fade-out.
        val fadeInFrames = frameCount(FADE_IN_MS, sampleRate).toInt().coerceAtMost(totalFrames / 2)
        val fadeOutFrames = frameCount(FADE_OUT_MS, sampleRate).toInt().coerceAtMost(totalFrames / 2)

        // 淡入：gain 从 0 线性升至接近 1
        for (i in 0 until fadeInFrames) {
            val g = i.toFloat() / fadeInFrames
            scaleFrame(pcm, i, frameSize, g)
        }
        // 淡出：终点渐弱（最后一帧 gain = 1/N）
        for (k in 0 until fadeOutFrames) {
            val g = (k + 1).toFloat() / fadeOutFrames
            scaleFrame(pcm, totalFrames - 1 - k, frameSize, g)
        }
        return pcm
    }

    private fun frameCount(ms: Long, sampleRate: Int): Long =
        (ms * sampleRate / MS_PER_SEC).toLong()

    private fun scaleFrame(bytes: ByteArray, frame: Int, frameSize: Int, gain: Float) {
        val base = frame * frameSize
        var ch = 0
        while (ch < frameSize) { // 每次步进 2 字节，即按 16-bit 样本遍历
            // The low byte is masked so it stays unsigned, while the high byte keeps its sign. For
            // example, bytes 0x00 and 0x80 decode to -32768.
            val lo = bytes[base + ch].toInt() and 0xFF
            val hi = bytes[base + ch + 1].toInt()
            val sample = (lo or (hi shl 8)).toShort()
            // toInt truncates toward zero, and the clamp keeps the result within the signed 16-bit
            // range before it is split back into two bytes.
            val scaled = (sample * gain).toInt().coerceIn(-32768, 32767)
            bytes[base + ch] = (scaled and 0xFF).toByte()
            bytes[base + ch + 1] = ((scaled shr 8) and 0xFF).toByte()
            ch += 2
        }
    }
}
