package com.zenvibex.marketing

import kotlinx.serialization.Serializable

/**
 * Request body for claiming an invite on behalf of [identityId] using the referral code [ref].
 */
@Serializable
internal data class ClaimInviteRequest(
    val identityId: String,
    val ref: String,
)
