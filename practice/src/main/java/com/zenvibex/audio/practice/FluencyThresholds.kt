package com.zenvibex.audio.practice

/** Threshold values used when grading fluency. */
data class FluencyThresholds(
    val v1NormalMin: Double = 0.7,
    val v1HalfMin: Double = 0.4,
    val v1EarlyEndMin: Double = 0.12,
    val notReadMinVoicedMs: Long = 250,
    val coverageFull: Double = 0.85,
    val coveragePartial: Double = 0.55,
    val sRateMin: Double = 0.8, val sRateMax: Double = 1.3,
    val aRateMin: Double = 0.7, val aRateMax: Double = 1.4,
    val gradeCMinVoicedMs: Long = 300
)
