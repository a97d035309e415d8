package com.zenvibex.audio.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * 变声引擎抽象接口
 *
 * 用于将歌曲中的人声转换为 AI 歌手音色。
 *
 * 职责：
 * - 加载变声模型
 * - 将原唱人声转换为 AI 歌手音色
 * - 支持单文件转换和批量转换
 */
interface VoiceConverter {

    /**
     * 转换进度流
     */
    val progress: StateFlow<ConversionProgress>

    /**
     * 准备模型
     *
     * 加载模型到内存中，准备进行推理。
     *
     * @param modelDir 模型目录路径
     */
    suspend fun prepare(modelDir: String)

    /**
     * 单文件转换
     *
     * 将输入音频文件中的人声转换为 AI 歌手音色。
     *
     * @param inputPath 输入音频文件路径
     * @param pitchShift 音调偏移（半音数）
     * @return 转换结果
     */
    suspend fun convert(inputPath: String, pitchShift: Int = 0): ConversionResult

    /**
     * 批量转换
     *
     * 对多首歌曲执行变声转换。
     *
     * @param inputPaths 输入音频文件路径列表
     * @param pitchShift 音调偏移
     * @return 转换结果列表
     */
    suspend fun convertBatch(
        inputPaths: List<String>,
        pitchShift: Int = 0
    ): List<ConversionResult>

    /**
     * 释放模型资源
     */
    fun release()

    /**
     * 检查模型是否就绪
     *
     * @return true 表示已加载可用，false 表示尚未就绪
     */
    val isReady: Boolean

    companion object {
        /**
         * 创建变声引擎实例
         *
         * @return VoiceConverter 实例（平台特定实现）
         */
        fun create(): VoiceConverter = createVoiceConverter()
    }
}
