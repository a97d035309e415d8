/*
 * Serializable check-in result; streak defaults to zero, so input without it still decodes.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class CheckinResponse(
    val balance: Int, val reward: Int, val message: String,
    val streak: Int = 0,
)
