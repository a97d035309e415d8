package com.zenvibex.core.audio

object SilenceDetector {
    /**
     * 静音检测灵敏度：RMS 低于 [thresholdDb] 且持续至少 [minSilenceMs] 毫秒视为静音。
     */
    enum class Sensitivity(val thresholdDb: Float, val minSilenceMs: Long) {
        LOW(-50f, 2000L),
        MEDIUM(-40f, 1000L),
        HIGH(-30f, 500L),
    }
}
