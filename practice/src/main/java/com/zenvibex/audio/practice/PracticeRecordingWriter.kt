/*
 * Declares how recordings are saved, plus the file-name sanitizer that the locator also uses.
 */
@file:JvmName("PracticeRecordingWriterKt")

package com.zenvibex.audio.practice

interface PracticeRecordingWriter {
    /**
     * @return 写入的文件路径
     */
    fun save(songName: String, sentenceIndex: Int, pcm: FloatArray, sampleRate: Int): String
}

/**
 * Reserved path characters become underscores, and blank names become song.
 */
fun sanitizePracticeFileName(name: String): String =
    name.replace(Regex("""[\\/:*?"<>|]"""), "_").ifBlank { "song" }
