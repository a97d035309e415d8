/*
 * Serializable record pairing a schema version and source word count with sentence overrides.
 */
package com.zenvibex.audio.practice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits them.
 */
@Serializable
internal data class OverrideFile(
    val schemaVersion: Int = 1,
    val sourceWordCount: Int = 0,
    val sentences: List<OverrideSentence> = emptyList(),
)
