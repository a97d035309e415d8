/*
 * Holds the one required identity id, serialized with kotlinx, for a points spin request.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class PointsSpinRequest(
    val identityId: String
)
