/*
 * Serializable holder for an app's text and link fields; each defaults to empty, so keys missing
 * from the input still decode.
 */
package com.zenvibex.update

import kotlinx.serialization.Serializable

@Serializable
data class PromotionInfo(
    val appId: String = "",
    val name: String = "",
    val tagline: String = "",
    val demoUrl: String = "",
    val downloadUrl: String = "",
    val iconUrl: String = "",
)
