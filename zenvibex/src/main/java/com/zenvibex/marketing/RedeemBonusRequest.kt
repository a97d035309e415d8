/*
 * Pairs a code with an identity id; kotlinx serialization requires both fields.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class RedeemBonusRequest(
    val code: String,
    val identityId: String
)
