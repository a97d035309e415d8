/*
 * Serializable redemption reply with points left, quota added, balance and a message.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class PointsRedeemResponse(
    val pointsLeft: Int,
    val quotaAdded: Int,
    val balance: Int,
    val message: String,
)
