/*
 * Holds a content pack check result: a manifest with lessons, or errors.
 */
package com.zenvibex.audio.practice

sealed interface ContentPackValidationResult {
    data class Valid(
        val manifest: ContentPackManifest,
        val lessons: List<ContentPackLesson>,
        val warnings: List<String>,
    ) : ContentPackValidationResult

    /**
     * Warnings travel alongside errors here too.
     */
    data class Invalid(
        val errors: List<ContentPackError>,
        val warnings: List<String>,
    ) : ContentPackValidationResult
}
