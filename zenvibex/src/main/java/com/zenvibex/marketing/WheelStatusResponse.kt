/*
 * Serializable wheel status holding an active flag, a deadline in epoch milliseconds and a list of
 * tier entries.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class WheelStatusResponse(
    val active: Boolean,
    val deadlineEpochMs: Long,
    val tiers: List<WheelTierResponse>,
)
