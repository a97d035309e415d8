package com.zenvibex.marketing

import kotlinx.serialization.Serializable

/**
 * The prize issued by a single wheel spin.
 *
 * [kind] defaults to "DISCOUNT" when the field is absent.
 */
@Serializable
data class WheelSpinResponse(
    val kind: String = "DISCOUNT",
    val code: String,
    val tierIndex: Int,
    val priceCny: Double,
    val expireInSeconds: Int,
    /** Prize amount; null when not present. */
    val amount: Int? = null,
)
