package com.zenvibex.audio.platform

/**
 * 跨平台音频解码器接口。
 *
 * 将音频文件解码为 AudioData。
 */
interface AudioDecoder {

    /**
     * 解码音频文件。
     *
     * @param filePath 音频文件路径
     * @param targetSampleRate 目标采样率（默认 22050）
     * @return AudioData 或 null（解码失败时）
     */
    suspend fun decode(filePath: String, targetSampleRate: Int = 22_050): AudioData?
}
