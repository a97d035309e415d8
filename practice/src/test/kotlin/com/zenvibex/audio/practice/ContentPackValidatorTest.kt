/*
 * Exercises ContentPackValidator through a pack directory on disk and through in-memory JSON. The
 * manifest and lesson builders default to a consistent one-lesson, eight-sentence pack, and each
 * failing case changes one parameter.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.practice.ContentPackErrorCode.ANNOTATION_MISMATCH
import com.zenvibex.audio.practice.ContentPackErrorCode.SCHEMA_VERSION
import com.zenvibex.audio.practice.ContentPackErrorCode.SENTENCE_COUNT
import com.zenvibex.audio.practice.ContentPackErrorCode.TIME_MONOTONIC
import com.zenvibex.audio.practice.ContentPackErrorCode.TIME_WINDOW
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ContentPackValidatorTest {

    /**
     * Used both as the manifest's lessonFile entry and as the key or relative path of the lesson
     * JSON, so the two always match.
     */
    private val lessonFile = "lessons/starter_001.json"

    /**
     * A null annotation is interpolated as the JSON literal null, and a non-null value is wrapped
     * in quotes.
     */
    private fun manifest(schema: Int = 1, annotation: String? = null, count: Int = 8) = """
        {"schemaVersion":$schema,"packId":"zh_basic","packName":"基础","language":"zh",
         "annotationType":${annotation?.let { "\"$it\"" }},"referenceSource":"tts","levels":["starter"],
         "lessons":[{"lessonId":"starter_001","level":"starter","title":"第一课","sentenceCount":$count,
           "estimatedDurationSec":20,"audioRef":"audio/starter_001.wav","lessonFile":"$lessonFile"}]}
    """

    /** 每句 [start, end]，默认 8 句，每句 1500 ms，间隔 2000 ms。 */
    private fun lesson(windows: List<Pair<Long, Long>> = List(8) { it * 2000L to it * 2000L + 1500 }) = """
        {"schemaVersion":1,"lessonId":"starter_001","level":"starter","title":"第一课","language":"zh",
         "durationMs":20000,"audioRef":"audio/starter_001.wav","sentences":[${
        windows.mapIndexed { i, (s, e) -> """{"index":$i,"startMs":$s,"endMs":$e,"text":"第${i}句"}""" }
            .joinToString(",")
    }]}
    """

    @Test
    fun `a pack directory with one lesson of 8 sentences and no audio is valid with W01`() {
        val dir = Files.createTempDirectory("pack").toFile()
        File(dir, "manifest.json").writeText(manifest())
        File(dir, lessonFile).apply { parentFile.mkdirs() }.writeText(lesson())

        // assertIs returns the narrowed Valid result, so its lessons and warnings can be read
        // directly.
        val result = assertIs<ContentPackValidationResult.Valid>(ContentPackValidator.validatePackDirectory(dir))

        assertEquals(8, result.lessons.single().sentences.size)
        // single throws unless there is exactly one warning.
        assertTrue(result.warnings.single().startsWith("W01"))
    }

    @Test
    fun `each broken rule gives its error code`() {
        val good = List(8) { it * 2000L to it * 2000L + 1500 }
        // Sentence 3 becomes 6000–6799, lasting 799 ms instead of 1500. Sentence 1 starting at
        // 1400 overlaps sentence 0, which ends at 1500. Seven sentences on both sides still counts
        // as a SENTENCE_COUNT error.
        val cases = mapOf(
            SENTENCE_COUNT to (manifest(count = 7) to lesson(good.take(7))),
            TIME_WINDOW to (manifest() to lesson(good.toMutableList().also { it[3] = 6000L to 6799L })),
            TIME_MONOTONIC to (manifest() to lesson(good.toMutableList().also { it[1] = 1400L to 3500L })),
            SCHEMA_VERSION to (manifest(schema = 2) to lesson()),
            ANNOTATION_MISMATCH to (manifest(annotation = "kana") to lesson()),
        )
        for ((code, pack) in cases) {
            val result = ContentPackValidator.validatePackJson(pack.first, mapOf(lessonFile to pack.second))
            val errors = assertIs<ContentPackValidationResult.Invalid>(result).errors
            // Other errors may appear too; only the expected code must be present.
            assertTrue(errors.any { it.code == code }, "$code not in $errors")
        }
    }
}
