/*
 * Validates a lesson pack offline (a manifest plus one JSON text per lesson) and collects every
 * problem as a ContentPackError with a dotted path, rather than stopping at the first one. Both
 * entry points run the same chain. decodeManifest does a raw schemaVersion check and then decodes;
 * validateManifest applies the field, naming and uniqueness rules. For each entry, loadLesson
 * decodes the lesson, cross-checks it against the entry and the manifest, and calls
 * validateSentences. toResult then turns the shared error list into Valid or Invalid. The
 * directory entry also reads files and adds W01 warnings, while the JSON entry takes lesson texts
 * from a map and never warns.
 */
package com.zenvibex.audio.practice

import java.io.File
import kotlin.math.abs
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 课程包与课文文件离线校验器。
 *
 * 输入路径/JSON → 输出结果，无 Android 依赖，可单元测试。
 *
 * 校验分两入口：
 * - [validatePackDirectory]：给课程包目录 → 读 manifest.json → 解析各课文 → 校验含文件存在性。
 * - [validatePackJson]：给 manifest json + 各课文 json 文本映射 → 纯语义校验（无文件存在性）。
 *
 * 只做离线静态校验：不联网。
 * W01（范读音频缺失）仅为警告，不阻塞。
 */
object ContentPackValidator {

    /**
     * Checked twice: on the raw JSON before decoding (checkSchemaVersion) and again on the decoded
     * schemaVersion field.
     */
    const val SUPPORTED_SCHEMA_VERSION = 1

    /** 句窗时长 800–20000 ms（闭区间）。 */
    const val MIN_SENTENCE_DURATION_MS = 800L
    /**
     * Used as a closed range on endMs - startMs, so exactly 800 ms and exactly 20000 ms both pass.
     */
    const val MAX_SENTENCE_DURATION_MS = 20000L

    /** 句数 8–15。 */
    const val MIN_SENTENCE_COUNT = 8
    /**
     * The actual sentence list must fall in this range and must also equal the entry's
     * sentenceCount; the manifest alone only requires sentenceCount ≥ 1.
     */
    const val MAX_SENTENCE_COUNT = 15

    /** 英文词数 8–25。 */
    const val MIN_WORD_COUNT = 8
    /**
     * Applied only when a lesson's language is exactly "en"; a tag such as "en-US" skips the
     * word-count check.
     */
    const val MAX_WORD_COUNT = 25

    /** 时长一致容差 ±1 s。 */
    const val ESTIMATED_DURATION_TOLERANCE_SEC = 1.0

    /**
     * Serves both the pack-level levels list and each entry's level; the same three names are the
     * prefixes allowed by LESSON_ID_REGEX.
     */
    private val LEVELS = setOf("starter", "advanced", "challenge")
    /**
     * referenceSource must be one of these exact strings.
     */
    private val REFERENCE_SOURCES = setOf("tts", "human", "user_song")
    /**
     * A non-null annotationType outside this set gets a VALUE_INVALID error and, because no
     * language maps to it, an ANNOTATION_MISMATCH error as well.
     */
    private val ANNOTATION_TYPES = setOf("pinyin", "jyutping", "kana", "romaja")

    /** 语言 ↔ 标注体系映射（en → null，其余按约定）。 */
    private val ANNOTATION_BY_LANGUAGE = mapOf(
        "zh" to "pinyin",
        "yue" to "jyutping",
        "ja" to "kana",
        "ko" to "romaja",
    )

    /**
     * Level prefix plus exactly three digits, e.g. "starter_001" matches while "starter_01" and
     * "Starter_001" do not.
     */
    private val LESSON_ID_REGEX = Regex("^(starter|advanced|challenge)_[0-9]{3}$")
    /**
     * Lowercase letter first, then 2 to 63 of [a-z0-9_], so 3 to 64 characters in total: "ab"
     * fails and "abc" passes.
     */
    private val PACK_ID_REGEX = Regex("^[a-z][a-z0-9_]{2,63}$")
    // 宽松 BCP 47 子集：主语言子标签 + 可选多段子标签（覆盖 en/zh-Hans-CN/zh-Hant/ja 等常见形态）。
    private val LANGUAGE_REGEX = Regex("^[a-z]{2,3}(-[A-Za-z]{2,8})*$")

    /**
     * Resolved against the pack directory, and also used as the root of every error path.
     */
    private const val MANIFEST_FILE = "manifest.json"

    /**
     * Unknown keys are ignored, so extra fields never fail decoding. The same instance parses the
     * raw tree in checkSchemaVersion.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        // 缺必填字段解析抛 MissingFieldException，作必填判定依据。
    }

    /**
     * 校验课程包目录（含文件存在性）。读 `manifest.json`，解析所有课文，发现错误即收集后返回。
     */
    fun validatePackDirectory(dir: File): ContentPackValidationResult {
        // Both lists are appended to by every helper below, so errors arrive in check order:
        // manifest first, then lessons in entry order.
        val errors = mutableListOf<ContentPackError>()
        val warnings = mutableListOf<String>()

        val manifestFile = File(dir, MANIFEST_FILE)
        // A missing manifest ends validation at once with this single error; no lesson is looked
        // at.
        if (!manifestFile.isFile) {
            errors += ContentPackError(MANIFEST_FILE, ContentPackErrorCode.FILE_MISSING, "包清单缺失或不可读")
            return ContentPackValidationResult.Invalid(errors, warnings)
        }
        // At this point errors is still empty, so building a fresh one-element list loses nothing.
        val manifestText = runCatching { manifestFile.readText() }.getOrNull()
            ?: return ContentPackValidationResult.Invalid(
                listOf(ContentPackError(MANIFEST_FILE, ContentPackErrorCode.FILE_MISSING, "包清单不可读")),
                warnings,
            )

        // Null only when the raw version check or decoding failed. A decoded manifest with a wrong
        // version is returned with an error, and validation continues.
        val manifest = decodeManifest(manifestText, errors)
            ?: return ContentPackValidationResult.Invalid(errors, warnings)

        // Manifest errors do not stop lesson loading, so one run reports manifest and lesson
        // problems together.
        validateManifest(manifest, errors)

        // 逐课加载：文件存在性 + 课文语义。
        val lessons = mutableListOf<ContentPackLesson>()
        // Each lessonFile is resolved relative to dir, and an unreadable or missing file is
        // reported under that entry's path.
        manifest.lessons.forEachIndexed { index, entry ->
            val lessonFile = File(dir, entry.lessonFile)
            val lessonText = runCatching { lessonFile.readText() }.getOrNull()
            if (lessonText == null) {
                // lessonFile 指向的文件缺失或不可读。
                errors += ContentPackError(
                    entryPath(index, entry), ContentPackErrorCode.FILE_MISSING,
                    "课文文件缺失或不可读: ${entry.lessonFile}",
                )
                // Skips only this entry; the remaining entries are still loaded.
                return@forEachIndexed
            }
            val lesson = loadLesson(manifest, entry, index, lessonText, errors)
            // A lesson is kept even if it added errors; toResult exposes lessons only when the
            // error list is empty.
            if (lesson != null) lessons += lesson
        }

        // W01：范读音频缺失仅作警告（每课 1 条），不阻塞。
        manifest.lessons.forEach { entry ->
            if (!File(dir, entry.audioRef).isFile) {
                warnings += "W01 范读音频缺失（TTS 生产管线后置）: ${entry.audioRef}"
            }
        }

        return toResult(errors, warnings, manifest, lessons)
    }

    /**
     * 纯语义校验（无文件存在性）。[lessonsJsonByName] 键为 lessonFile（如 `lessons/starter_001.json`）。
     *
     * 注：本入口不校验音频文件，故不输出 W01 音频缺失警告（validatePackDirectory 专属）。
     */
    fun validatePackJson(
        manifestJson: String,
        lessonsJsonByName: Map<String, String>,
    ): ContentPackValidationResult {
        // Same pipeline as validatePackDirectory, with a map lookup in place of file reads.
        val errors = mutableListOf<ContentPackError>()
        // A null manifest returns Invalid with no warnings.
        val manifest = decodeManifest(manifestJson, errors)
            ?: return ContentPackValidationResult.Invalid(errors, emptyList())
        validateManifest(manifest, errors)
        val lessons = mutableListOf<ContentPackLesson>()
        manifest.lessons.forEachIndexed { index, entry ->
            val lessonText = lessonsJsonByName[entry.lessonFile]
            if (lessonText == null) {
                errors += ContentPackError(
                    entryPath(index, entry), ContentPackErrorCode.FILE_MISSING,
                    "课文文件未随包提供: ${entry.lessonFile}",
                )
                return@forEachIndexed
            }
            val lesson = loadLesson(manifest, entry, index, lessonText, errors)
            if (lesson != null) lessons += lesson
        }
        // 纯 JSON 入口不校验音频文件存在性（W01），无警告。
        return toResult(errors, emptyList(), manifest, lessons)
    }

    // ---------- 解析 ----------

    private fun decodeManifest(text: String, errors: MutableList<ContentPackError>): ContentPackManifest? {
        // A readable but unsupported version yields one SCHEMA_VERSION error and no decode
        // attempt. A newer layout is therefore not reported as missing fields or parse errors.
        if (!checkSchemaVersion(text, MANIFEST_FILE, errors)) return null
        val manifest = decodeJson<ContentPackManifest>(text, MANIFEST_FILE, errors)
        // Covers the case where the raw check could not read the version but decoding still
        // produced a value.
        if (manifest != null && manifest.schemaVersion != SUPPORTED_SCHEMA_VERSION) {
            errors += ContentPackError(
                "$MANIFEST_FILE.schemaVersion", ContentPackErrorCode.SCHEMA_VERSION,
                "不支持的 schemaVersion: ${manifest.schemaVersion}（当前支持 $SUPPORTED_SCHEMA_VERSION）",
            )
        }
        return manifest
    }

    /**
     * Each rule appends independently and nothing returns early, so one entry can collect several
     * errors at once.
     */
    private fun validateManifest(manifest: ContentPackManifest, errors: MutableList<ContentPackError>) {
        // packId 格式合法；packName 非空。
        if (!PACK_ID_REGEX.matches(manifest.packId)) {
            errors += ContentPackError(
                "$MANIFEST_FILE.packId", ContentPackErrorCode.VALUE_INVALID,
                "packId 不符合约定 ^[a-z][a-z0-9_]{2,63}$: ${manifest.packId}",
            )
        }
        if (manifest.packName.isBlank()) {
            errors += ContentPackError("$MANIFEST_FILE.packName", ContentPackErrorCode.MISSING_REQUIRED, "packName 不能为空")
        }
        // language ↔ annotationType 映射；language 形态合法。
        if (!LANGUAGE_REGEX.matches(manifest.language)) {
            errors += ContentPackError(
                "$MANIFEST_FILE.language", ContentPackErrorCode.VALUE_INVALID,
                "language 不是合法语言码: ${manifest.language}",
            )
        }
        // A null annotationType is always accepted, whatever the language.
        val at = manifest.annotationType
        if (at != null && at !in ANNOTATION_TYPES) {
            errors += ContentPackError(
                "$MANIFEST_FILE.annotationType", ContentPackErrorCode.VALUE_INVALID,
                "标注类型非法: $at（可选 pinyin/jyutping/kana/romaja 或 null）",
            )
        }
        // Lookup uses the exact language string. "zh" with "pinyin" passes, but "zh-Hans" with
        // "pinyin" or "en" with any annotation gives an ANNOTATION_MISMATCH, because the map has
        // no such key.
        if (at != null && ANNOTATION_BY_LANGUAGE[manifest.language] != at) {
            errors += ContentPackError(
                "$MANIFEST_FILE.annotationType", ContentPackErrorCode.ANNOTATION_MISMATCH,
                "标注类型与 language 不匹配: $at 不适用于 ${manifest.language}",
            )
        }
        if (manifest.referenceSource !in REFERENCE_SOURCES) {
            errors += ContentPackError(
                "$MANIFEST_FILE.referenceSource", ContentPackErrorCode.VALUE_INVALID,
                "范读来源非法: ${manifest.referenceSource}（可选 tts/human/user_song）",
            )
        }
        // An empty list gives one error; otherwise each bad value is reported at its own index,
        // e.g. levels[1].
        if (manifest.levels.isEmpty()) {
            errors += ContentPackError("$MANIFEST_FILE.levels", ContentPackErrorCode.VALUE_INVALID, "levels 不能为空")
        }
        manifest.levels.forEachIndexed { i, lv ->
            if (lv !in LEVELS) {
                errors += ContentPackError(
                    "$MANIFEST_FILE.levels[$i]", ContentPackErrorCode.VALUE_INVALID,
                    "难度分级非法: $lv（可选 starter/advanced/challenge）",
                )
            }
        }
        // An empty lesson list is flagged here, and both entry points then return Invalid with no
        // lessons.
        if (manifest.lessons.isEmpty()) {
            errors += ContentPackError("$MANIFEST_FILE.lessons", ContentPackErrorCode.VALUE_INVALID, "lessons 不能为空")
        }

        // 包内唯一性（lessonId / lessonFile / audioRef）+ 命名约定 + 必填 + 难度。
        val seenLessonIds = LinkedHashSet<String>()
        val seenLessonFiles = LinkedHashSet<String>()
        val seenAudio = LinkedHashSet<String>()
        manifest.lessons.forEachIndexed { index, entry ->
            val p = entryPath(index, entry)
            // A blank id skips the regex check, but the naming checks below still run against it.
            if (entry.lessonId.isBlank()) {
                errors += ContentPackError("$p.lessonId", ContentPackErrorCode.MISSING_REQUIRED, "lessonId 不能为空")
            } else if (!LESSON_ID_REGEX.matches(entry.lessonId)) {
                errors += ContentPackError(
                    "$p.lessonId", ContentPackErrorCode.VALUE_INVALID,
                    "lessonId 不符合命名约定: ${entry.lessonId}",
                )
            }
            if (entry.title.isBlank()) {
                errors += ContentPackError("$p.title", ContentPackErrorCode.MISSING_REQUIRED, "title 不能为空")
            }
            // Values outside LEVELS give VALUE_INVALID. A known level that the pack does not list
            // gives FIELD_MISMATCH instead.
            if (entry.level !in LEVELS) {
                errors += ContentPackError("$p.level", ContentPackErrorCode.VALUE_INVALID, "难度分级非法: ${entry.level}")
            } else if (entry.level !in manifest.levels) {
                // 条目 level 须属于包 levels 列表。
                errors += ContentPackError(
                    "$p.level", ContentPackErrorCode.FIELD_MISMATCH,
                    "level ${entry.level} 不在包 levels 列表中",
                )
            }
            // These are lower bounds only; the exact sentence count and duration are compared once
            // the lesson file is loaded.
            if (entry.sentenceCount < 1) {
                errors += ContentPackError("$p.sentenceCount", ContentPackErrorCode.VALUE_INVALID, "sentenceCount 必须 ≥ 1: ${entry.sentenceCount}")
            }
            if (entry.estimatedDurationSec < 1) {
                errors += ContentPackError("$p.estimatedDurationSec", ContentPackErrorCode.VALUE_INVALID, "estimatedDurationSec 必须 ≥ 1: ${entry.estimatedDurationSec}")
            }
            // 命名约定：audioRef == audio/<lessonId>.wav；lessonFile == lessons/<lessonId>.json。
            if (entry.audioRef != "audio/${entry.lessonId}.wav") {
                errors += ContentPackError(
                    "$p.audioRef", ContentPackErrorCode.NAMING_MISMATCH,
                    "audioRef 不符合命名约定 audio/<lessonId>.wav: ${entry.audioRef}",
                )
            }
            if (entry.lessonFile != "lessons/${entry.lessonId}.json") {
                errors += ContentPackError(
                    "$p.lessonFile", ContentPackErrorCode.NAMING_MISMATCH,
                    "lessonFile 不符合命名约定 lessons/<lessonId>.json: ${entry.lessonFile}",
                )
            }
            // ID 唯一。
            if (!seenLessonIds.add(entry.lessonId)) {
                errors += ContentPackError("$p.lessonId", ContentPackErrorCode.ID_DUPLICATED, "lessonId 重复: ${entry.lessonId}")
            }
            if (!seenLessonFiles.add(entry.lessonFile)) {
                errors += ContentPackError("$p.lessonFile", ContentPackErrorCode.ID_DUPLICATED, "lessonFile 重复: ${entry.lessonFile}")
            }
            if (!seenAudio.add(entry.audioRef)) {
                errors += ContentPackError("$p.audioRef", ContentPackErrorCode.ID_DUPLICATED, "audioRef 重复: ${entry.audioRef}")
            }
        }
    }

    /**
     * Returns null when the version check or decoding fails. Otherwise it returns the lesson even
     * if the checks below added errors.
     */
    private fun loadLesson(
        manifest: ContentPackManifest,
        entry: ContentPackLessonEntry,
        entryIndex: Int,
        lessonText: String,
        errors: MutableList<ContentPackError>,
    ): ContentPackLesson? {
        // Lesson errors are prefixed with the entry path, e.g.
        // manifest.json.lessons[0](lessons/starter_001.json).title, so they point back to the
        // manifest entry.
        val p = entryPath(entryIndex, entry)
        if (!checkSchemaVersion(lessonText, p, errors)) return null
        val lesson = decodeJson<ContentPackLesson>(lessonText, p, errors) ?: return null

        // Reached only when the raw check passed but the decoded version still differs; validation
        // of this lesson continues.
        if (lesson.schemaVersion != SUPPORTED_SCHEMA_VERSION) {
            errors += ContentPackError(
                "$p.schemaVersion", ContentPackErrorCode.SCHEMA_VERSION,
                "不支持的 schemaVersion: ${lesson.schemaVersion}",
            )
        }

        // 课文↔manifest 一致性。
        if (lesson.lessonId != entry.lessonId) {
            errors += ContentPackError(
                "$p.lessonId", ContentPackErrorCode.FIELD_MISMATCH,
                "课文 lessonId 与 manifest 不一致: ${lesson.lessonId} ≠ ${entry.lessonId}",
            )
        }
        if (lesson.level != entry.level) {
            errors += ContentPackError(
                "$p.level", ContentPackErrorCode.FIELD_MISMATCH,
                "课文 level 与 manifest 不一致: ${lesson.level} ≠ ${entry.level}",
            )
        }
        // The manifest title is compared only when the lesson title is non-blank, so a blank title
        // gives exactly one error.
        if (lesson.title.isBlank()) {
            errors += ContentPackError("$p.title", ContentPackErrorCode.MISSING_REQUIRED, "title 不能为空")
        } else if (lesson.title != entry.title) {
            errors += ContentPackError(
                "$p.title", ContentPackErrorCode.FIELD_MISMATCH,
                "课文 title 与 manifest 不一致",
            )
        }
        if (lesson.language != manifest.language) {
            errors += ContentPackError(
                "$p.language", ContentPackErrorCode.FIELD_MISMATCH,
                "课文 language 与包不一致: ${lesson.language} ≠ ${manifest.language}",
            )
        }
        // The naming check in the else branch compares against the lesson's own lessonId. It can
        // fail here only when that id differs from the entry's.
        if (lesson.audioRef != entry.audioRef) {
            errors += ContentPackError(
                "$p.audioRef", ContentPackErrorCode.FIELD_MISMATCH,
                "课文 audioRef 与 manifest 不一致: ${lesson.audioRef} ≠ ${entry.audioRef}",
            )
        } else if (lesson.audioRef != "audio/${lesson.lessonId}.wav") {
            errors += ContentPackError(
                "$p.audioRef", ContentPackErrorCode.NAMING_MISMATCH,
                "audioRef 不符合命名约定 audio/<lessonId>.wav: ${lesson.audioRef}",
            )
        }

        // 无真实音频探测时，以 manifest.estimatedDurationSec 为对照（容差 ±1s）；同时要求 durationMs ≥ 1。
        if (lesson.durationMs < 1) {
            errors += ContentPackError("$p.durationMs", ContentPackErrorCode.VALUE_INVALID, "durationMs 必须 ≥ 1: ${lesson.durationMs}")
        }
        // Converts to seconds for the comparison: durationMs 31500 gives 31.5.
        val actualSec = lesson.durationMs / 1000.0
        // A strict greater-than, so the ±1 s bound is inclusive: with an estimate of 30, 31000 ms
        // passes (diff 1.0) and 31500 ms fails (diff 1.5).
        if (abs(entry.estimatedDurationSec - actualSec) > ESTIMATED_DURATION_TOLERANCE_SEC) {
            errors += ContentPackError(
                "$p.durationMs", ContentPackErrorCode.VALUE_INVALID,
                "预计时长与音频时长不一致: estimatedDurationSec=${entry.estimatedDurationSec}, durationMs=${lesson.durationMs}",
            )
        }

        // 句段校验：句数、sentences.index、时间窗、时间单调、词数、annotation。
        validateSentences(manifest, entry, p, lesson, errors)
        // Returned whatever validateSentences appended.
        return lesson
    }

    /**
     * Checks the sentence list as a whole, then each sentence in order, carrying prevEndMs between
     * iterations.
     */
    private fun validateSentences(
        manifest: ContentPackManifest,
        entry: ContentPackLessonEntry,
        p: String,
        lesson: ContentPackLesson,
        errors: MutableList<ContentPackError>,
    ) {
        val sentences = lesson.sentences

        // 句数 8–15。
        if (sentences.size !in MIN_SENTENCE_COUNT..MAX_SENTENCE_COUNT) {
            errors += ContentPackError(
                "$p.sentences", ContentPackErrorCode.SENTENCE_COUNT,
                "课文句数须在 8–15: ${sentences.size}",
            )
        }
        // manifest.sentenceCount 与课文实际句数一致。
        if (sentences.size != entry.sentenceCount) {
            errors += ContentPackError(
                "$p.sentences", ContentPackErrorCode.COUNT_MISMATCH,
                "manifest.sentenceCount(${entry.sentenceCount}) 与课文实际句数(${sentences.size})不一致",
            )
        }

        // -1 marks that no sentence has been seen yet, so the first sentence skips the overlap
        // check.
        var prevEndMs = -1L
        sentences.forEachIndexed { si, s ->
            val sp = "$p.sentences[$si]"
            // sentences.index 从 0 连续递增。
            if (s.index != si) {
                errors += ContentPackError(
                    "$sp.index", ContentPackErrorCode.VALUE_INVALID,
                    "index 不连续: 期望 $si 实际 ${s.index}",
                )
            }
            if (s.text.isBlank()) {
                errors += ContentPackError("$sp.text", ContentPackErrorCode.MISSING_REQUIRED, "text 不能为空")
            }
            // 时间窗。
            if (s.startMs < 0) {
                errors += ContentPackError("$sp.startMs", ContentPackErrorCode.VALUE_INVALID, "startMs 不能为负: ${s.startMs}")
            }
            // An empty or reversed window gets a TIME_WINDOW error and skips the length check:
            // 1000–1700 passes this test but then fails the length check at 700 ms.
            if (s.endMs <= s.startMs) {
                errors += ContentPackError(
                    "$sp.endMs", ContentPackErrorCode.TIME_WINDOW,
                    "endMs 必须 > startMs: ${s.startMs}–${s.endMs}",
                )
            } else {
                val dur = s.endMs - s.startMs
                if (dur !in MIN_SENTENCE_DURATION_MS..MAX_SENTENCE_DURATION_MS) {
                    errors += ContentPackError(
                        "$sp.endMs", ContentPackErrorCode.TIME_WINDOW,
                        "句窗时长越界（${MIN_SENTENCE_DURATION_MS}–${MAX_SENTENCE_DURATION_MS} ms）: ${dur}ms",
                    )
                }
            }
            // 时间单调不重叠（允许静音间隔）。
            if (prevEndMs >= 0 && s.startMs < prevEndMs) {
                errors += ContentPackError(
                    "$sp.startMs", ContentPackErrorCode.TIME_MONOTONIC,
                    "时间标签倒挂/重叠: startMs=${s.startMs} 早于前文句末 endMs=$prevEndMs",
                )
            }
            // Keeps the maximum rather than the last end, so a reversed window cannot lower the
            // bar for the sentences that follow.
            prevEndMs = maxOf(prevEndMs, s.endMs)
            // 句窗不应超出音频总时长。
            if (s.endMs > lesson.durationMs) {
                errors += ContentPackError(
                    "$sp.endMs", ContentPackErrorCode.TIME_WINDOW,
                    "endMs 超出音频总时长 ${lesson.durationMs}: ${s.endMs}",
                )
            }

            // 英文词数 8–25。
            if (lesson.language == "en" && s.text.isNotBlank()) {
                val wordCount = s.text.trim().split(WHITESPACE_REGEX).size
                if (wordCount !in MIN_WORD_COUNT..MAX_WORD_COUNT) {
                    errors += ContentPackError(
                        "$sp.text", ContentPackErrorCode.WORD_COUNT,
                        "词数须在 8–25: $wordCount",
                    )
                }
            }

            // 标注 ↔ 包 annotationType 一致。
            if (manifest.annotationType == null) {
                if (s.annotation != null) {
                    errors += ContentPackError(
                        "$sp.annotation", ContentPackErrorCode.ANNOTATION_MISMATCH,
                        "包未启用标注（annotationType=null）但句子携带 annotation",
                    )
                }
            } else if (s.annotation.isNullOrBlank()) {
                errors += ContentPackError(
                    "$sp.annotation", ContentPackErrorCode.ANNOTATION_MISMATCH,
                    "包启用标注（${manifest.annotationType}）但句子缺少 annotation",
                )
            }
        }
    }

    // ---------- 工具 ----------

    private fun entryPath(index: Int, entry: ContentPackLessonEntry): String =
        "$MANIFEST_FILE.lessons[$index](${entry.lessonFile})"

    /**
     * 检查 JSON 根 `schemaVersion`。返回 true 表示版本可接受（或无法读取版本——非对象、缺失、非整数——
     * 交由后续解码处理）；版本不支持时记错并返回 false。
     */
    private fun checkSchemaVersion(text: String, p: String, errors: MutableList<ContentPackError>): Boolean {
        // Any failure (not JSON, not an object, not a primitive, not an integer string) becomes
        // null and returns true, leaving the problem to decodeJson. 2 fails, "1" is read as 1, and
        // 1.0 or null defer to decoding.
        val v = runCatching {
            json.parseToJsonElement(text).jsonObject["schemaVersion"]?.jsonPrimitive?.content?.toInt()
        }.getOrNull() ?: return true
        if (v != SUPPORTED_SCHEMA_VERSION) {
            errors += ContentPackError(
                "$p.schemaVersion", ContentPackErrorCode.SCHEMA_VERSION,
                "不支持的 schemaVersion: $v（当前支持 $SUPPORTED_SCHEMA_VERSION）",
            )
            // False tells the caller to skip decoding; the error is already recorded.
            return false
        }
        return true
    }

    /**
     * Catch order matters: MissingFieldException extends SerializationException, which extends
     * IllegalArgumentException, so each handler must come before its parent.
     */
    private inline fun <reified T> decodeJson(text: String, path: String, errors: MutableList<ContentPackError>): T? {
        return try {
            json.decodeFromString<T>(text)
        } catch (e: MissingFieldException) {
            errors += ContentPackError(path, ContentPackErrorCode.MISSING_REQUIRED, "缺少必填字段: ${e.message}")
            null
        } catch (e: SerializationException) {
            errors += ContentPackError(path, ContentPackErrorCode.JSON_PARSE, "JSON 解析失败: ${e.message}")
            null
        } catch (e: IllegalArgumentException) {
            errors += ContentPackError(path, ContentPackErrorCode.JSON_PARSE, "JSON 值非法: ${e.message}")
            null
        }
    }

    /**
     * Valid only when no error was collected; warnings are passed through in either case, and
     * Invalid drops the manifest and lessons.
     */
    private fun toResult(
        errors: List<ContentPackError>,
        warnings: List<String>,
        manifest: ContentPackManifest,
        lessons: List<ContentPackLesson>,
    ): ContentPackValidationResult = if (errors.isEmpty()) {
        ContentPackValidationResult.Valid(manifest, lessons, warnings)
    } else {
        ContentPackValidationResult.Invalid(errors, warnings)
    }

    /**
     * Matches one or more whitespace characters, so runs of spaces, tabs or newlines count as a
     * single separator in word counting.
     */
    private val WHITESPACE_REGEX = Regex("\\s+")
}
