/*
 * Serializable sentence with start and end milliseconds, text and optional annotation.
 */
package com.zenvibex.audio.practice

import kotlinx.serialization.Serializable

@Serializable
data class ContentPackSentence(
    val index: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val annotation: String? = null,
)
