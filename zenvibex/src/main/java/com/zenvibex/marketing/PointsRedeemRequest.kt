/*
 * Serializable request body that carries one identity id for a points redemption.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class PointsRedeemRequest(val identityId: String)
