package com.zenvibex.audio.practice

import kotlinx.serialization.Serializable

/**
 * Decoding input with no words field leaves words null, since only words has a default.
 */
@Serializable
internal data class OverrideSentence(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    /** Optional timings for the individual words of the sentence. */
    val words: List<OverrideWord>? = null,
)
