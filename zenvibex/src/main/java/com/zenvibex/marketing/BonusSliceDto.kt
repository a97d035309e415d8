/*
 * Serializable record pairing an integer bonus amount with its expiry timestamp.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class BonusSliceDto(val amount: Int, val expiresAt: Long)
