package com.zenvibex.marketing

/**
 * Aggregated wheel status.
 */
data class WheelStatusInfo(
    val active: Boolean,
    val deadlineEpochMs: Long,
    val tiers: List<WheelTierInfo>,
)
