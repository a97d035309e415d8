/*
 * Holds one lesson's listing fields as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.zenvibex.audio.practice

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, so renaming any property changes the expected
 * format.
 */
@Serializable
data class ContentPackLessonEntry(
    val lessonId: String,
    val level: String,
    val title: String,
    val sentenceCount: Int,
    val estimatedDurationSec: Int,
    val audioRef: String,
    val lessonFile: String
)
