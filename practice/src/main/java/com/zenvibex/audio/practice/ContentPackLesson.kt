package com.zenvibex.audio.practice

import kotlinx.serialization.Serializable

/** A content pack lesson. Times in milliseconds. */
@Serializable
data class ContentPackLesson(
    val schemaVersion: Int,
    val lessonId: String,
    val level: String,
    val title: String,
    val language: String,
    val durationMs: Long,
    val audioRef: String,
    val sentences: List<ContentPackSentence>,
)
