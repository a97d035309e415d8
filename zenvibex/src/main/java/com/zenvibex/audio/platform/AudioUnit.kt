package com.zenvibex.audio.platform

/**
 * 整曲上的一个音频单元（样本区间）。
 *
 * @param startSample 在整曲上的起点样本
 * @param endSample 在整曲上的终点样本
 */
data class AudioUnit(
    val startSample: Int,
    val endSample: Int,
)
