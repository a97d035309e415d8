@file:JvmName("PracticeRecordingWriterKt")

package com.zenvibex.audio.practice

/**
 * Path-unsafe characters become underscores; a blank result becomes "song".
 */
fun sanitizePracticeFileName(name: String): String =
    name.replace(Regex("""[\\/:*?"<>|]"""), "_").ifBlank { "song" }
