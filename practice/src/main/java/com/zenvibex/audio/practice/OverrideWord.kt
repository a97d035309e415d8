/*
 * Holds one word's text and its start and end times in milliseconds, serializable with
 * kotlinx.serialization.
 */
package com.zenvibex.audio.practice

import kotlinx.serialization.Serializable

@Serializable
internal data class OverrideWord(val word: String, val startMs: Long, val endMs: Long)
