package com.zenvibex.marketing

import kotlinx.serialization.Serializable

/**
 * Requests a single wheel spin.
 */
@Serializable
data class WheelSpinRequest(
    val identityId: String? = null,
    val activated: Boolean = false,
)
