/*
 * Serializable list of ledger entries; a missing entries field decodes to an empty list.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class PointsLedgerResponse(val entries: List<PointsLedgerEntryDto> = emptyList())
