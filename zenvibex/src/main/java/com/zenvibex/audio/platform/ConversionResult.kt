package com.zenvibex.audio.platform

/**
 * 单次歌曲转换的最终产出。
 */
data class ConversionResult(
    val outputPath: String,   // 输出文件路径
    val durationMs: Long,     // 时长（ms）
    val sampleRate: Int,      // 输出采样率
)
