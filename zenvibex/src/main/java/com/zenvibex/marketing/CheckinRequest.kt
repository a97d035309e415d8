/*
 * Serializable check-in request carrying only the identity id.
 */
package com.zenvibex.marketing

import kotlinx.serialization.Serializable

@Serializable
data class CheckinRequest(val identityId: String)
