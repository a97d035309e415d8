/*
 * Serializable record of one points ledger change: its amount, reason text and Long time value.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class PointsLedgerEntryDto(
    val delta: Int,
    val reason: String,
    val at: Long,
)
