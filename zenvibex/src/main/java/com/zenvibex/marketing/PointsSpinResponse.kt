/*
 * Carries a spin result; kotlinx requires all five fields, since none has a default.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class PointsSpinResponse(
    val code: String,
    val amount: Int,
    val pointsLeft: Int,
    val redeemExpiresInSeconds: Int,
    val message: String
)
