/*
 * Serializable tier entry with a price, a quota and a remaining count, used as the element type of
 * the wheel status tier list.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class WheelTierResponse(
    val priceCny: Double,
    val quota: Int,
    val remaining: Int,
)
