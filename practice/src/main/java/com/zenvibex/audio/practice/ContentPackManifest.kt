/*
 * Holds a content pack's metadata and lesson list, which kotlinx.serialization can encode and
 * decode.
 */
package com.zenvibex.audio.practice

import kotlinx.serialization.Serializable

/**
 * Only annotationType may be null; no field has a default value.
 */
@Serializable
data class ContentPackManifest(
    val schemaVersion: Int,
    val packId: String,
    val packName: String,
    val language: String,
    val annotationType: String?,
    val referenceSource: String,
    val levels: List<String>,
    val lessons: List<ContentPackLessonEntry>,
)
