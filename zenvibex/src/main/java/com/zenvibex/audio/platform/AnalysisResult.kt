package com.zenvibex.audio.platform

import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.WaveformPeaks

/**
 * 分析引擎输出结果，包含波形峰值、静音段和切割点。
 *
 * @property peaks 波形峰值
 * @property cutPoints 推荐切割点序列
 * @property silentSegments 检测到的静音段
 * @property sampleRate 解码音频的采样率
 * @property durationMs 音频总时长（毫秒）
 */
data class AnalysisResult(
    val peaks: WaveformPeaks,
    val cutPoints: List<CutPoint>,
    val silentSegments: List<SilentSegment>,
    val sampleRate: Int,
    val durationMs: Long,
)
