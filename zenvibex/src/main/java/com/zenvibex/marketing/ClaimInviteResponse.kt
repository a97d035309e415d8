/*
 * Carries a claim reply's awarded points, whether the sharer was rewarded, and a message.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
internal data class ClaimInviteResponse(
    val points: Int,
    val sharerRewarded: Boolean,
    val message: String,
)
