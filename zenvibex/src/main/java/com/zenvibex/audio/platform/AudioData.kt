package com.zenvibex.audio.platform

/**
 * 解码后的音频数据。
 *
 * @param pcmData float PCM 样本
 * @param sampleRate 采样率
 * @param channels 声道数
 * @param durationMs 时长（毫秒）
 */
data class AudioData(
    val pcmData: FloatArray,
    val sampleRate: Int,
    val channels: Int,
    val durationMs: Long,
) {
    // 按样本内容比较，而不是按数组引用比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioData) return false
        return sampleRate == other.sampleRate && channels == other.channels &&
                durationMs == other.durationMs && pcmData.contentEquals(other.pcmData)
    }

    /**
     * Must stay consistent with equals: it hashes sample contents, not the array reference, so
     * equal data held in separate arrays gets the same hash.
     */
    override fun hashCode(): Int {
        var result = pcmData.contentHashCode()
        result = 31 * result + sampleRate
        result = 31 * result + channels
        result = 31 * result + durationMs.hashCode()
        return result
    }
}
