package com.zenvibex.audio.platform

/**
 * AI 生成音轨的水印：模型、音色名、模型哈希、转换时间与变调半音数。
 */
data class KbxWatermark(
    val modelId: String,
    val speakerName: String,
    val modelHash: String,
    val convertTimestamp: Long,
    val pitchShift: Int,
)
