/*
 * Enumerates the fixed set of codes that each ContentPackError carries to classify a content pack
 * validation failure.
 */
package com.zenvibex.audio.practice

/** 内容包校验错误码。 */
enum class ContentPackErrorCode {
    JSON_PARSE, MISSING_REQUIRED, SCHEMA_VERSION, VALUE_INVALID, ID_DUPLICATED,
    NAMING_MISMATCH, TIME_MONOTONIC, TIME_WINDOW, WORD_COUNT, SENTENCE_COUNT,
    COUNT_MISMATCH, FIELD_MISMATCH, ANNOTATION_MISMATCH, FILE_MISSING,
}
