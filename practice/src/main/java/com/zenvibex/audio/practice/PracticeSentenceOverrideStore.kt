/*
 * Saves and restores a song's corrected practice sentence splits, with optional per-word timings,
 * as JSON. save turns PracticeSentence values into OverrideFile, OverrideSentence and OverrideWord
 * records. It stores them with the caller's source word count, writing a temp file and then
 * renaming it. load decodes, validates each sentence and compares the stored word count with the
 * current one before rebuilding PracticeSentence values. Both map a song name to the same path
 * through fileFor.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.lyric.WordTiming
import com.zenvibex.core.platform.PlatformLog
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * 切分修正内容（句窗 + 逐字词时间戳）的 JSON 持久化。
 *
 * 语义：
 *  - 文件不存在或为空 → [load] 返回 null；
 *  - 文件损坏（/非法内容）→ 记录 PlatformLog 后忽略并返回 null；
 *  - [load] 时比对保存的源词数与当前词数，不一致 → 视为陈旧修正、丢弃返回 null。
 *
 * 路径约定：[lyricsDir] 下 `sanitizeFileName(songName).practice.json`。
 * 写入先落临时文件再改名替换目标文件。
 *
 * [lyricsDir] 可注入。
 */
class PracticeSentenceOverrideStore(
    private val lyricsDir: File = defaultDir(),
) {
    /**
     * With ignoreUnknownKeys, a file carrying extra fields still decodes instead of being treated
     * as corrupt.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun load(songName: String, sourceWordCount: Int): List<PracticeSentence>? {
        val file = fileFor(songName)
        if (!file.isFile || file.length() == 0L) return null
        // A read failure returns null without logging; only decode and validation failures are
        // logged.
        val text = runCatching { file.readText() }.getOrNull() ?: return null
        val stored = runCatching { json.decodeFromString<OverrideFile>(text) }
            .getOrElse {
                PlatformLog.w(TAG, "切分修正文件损坏，忽略: ${file.name} (${it.message})")
                return null
            }
        if (stored.sentences.isEmpty()) return null
        // Each sentence needs non-blank text and a window of positive length. A missing words list
        // passes, but every word present must have endMs at least startMs, so zero-length words
        // are accepted.
        val contentOk = stored.sentences.all {
            it.text.isNotBlank() && it.endMs > it.startMs &&
                (it.words?.all { w -> w.endMs >= w.startMs } ?: true)
        }
        if (!contentOk) {
            PlatformLog.w(TAG, "切分修正内容非法（句窗/文本/词时间戳），忽略: ${file.name}")
            return null
        }
        // A mismatch, for example 120 saved against 118 now, discards the whole override.
        if (stored.sourceWordCount != sourceWordCount) {
            PlatformLog.w(
                TAG,
                "切分修正词数不匹配（保存 ${stored.sourceWordCount} / 当前 $sourceWordCount），忽略: ${file.name}",
            )
            return null
        }
        // The index comes from list position, so the rebuilt sentences are always numbered 0..n-1.
        return stored.sentences.mapIndexed { i, s ->
            PracticeSentence(
                index = i, startMs = s.startMs, endMs = s.endMs, text = s.text,
                words = s.words?.map { w -> WordTiming(w.word, w.startMs, w.endMs) },
            )
        }
    }

    fun save(songName: String, sentences: List<PracticeSentence>, sourceWordCount: Int) {
        // An empty list writes nothing, so any existing file for the song is left as it is.
        if (sentences.isEmpty()) return
        val payload = OverrideFile(
            sourceWordCount = sourceWordCount,
            sentences = sentences.map { s ->
                OverrideSentence(
                    startMs = s.startMs, endMs = s.endMs, text = s.text,
                    words = s.words?.map { w -> OverrideWord(w.word, w.startMs, w.endMs) },
                )
            },
        )
        try {
            lyricsDir.mkdirs()
            val target = fileFor(songName)
            val tmp = File(lyricsDir, target.name + TMP_SUFFIX)
            tmp.writeText(json.encodeToString(OverrideFile.serializer(), payload))
            // If the first rename fails, the target is deleted and the rename retried. If that
            // also fails, the temp file is removed and the failure is only logged.
            if (!tmp.renameTo(target)) {
                target.delete()
                if (!tmp.renameTo(target)) {
                    tmp.delete()
                    PlatformLog.w(TAG, "切分修正写盘失败: ${target.name}")
                }
            }
        } catch (e: Exception) {
            // Errors are swallowed here, so the caller gets no signal that the save failed.
            PlatformLog.w(TAG, "切分修正持久化异常: ${e.message}")
        }
    }

    private fun fileFor(songName: String): File =
        File(lyricsDir, sanitizeFileName(songName) + FILE_SUFFIX)

    companion object {
        private const val TAG = "PracticeSentenceOverrideStore"
        private const val FILE_SUFFIX = ".practice.json"
        private const val TMP_SUFFIX = ".tmp"

        fun defaultDir(): File =
            File(System.getProperty("user.home"), ".zenvibex/lyrics")

        // Each of \ / : * ? " < > | becomes an underscore, so "a/b:c" gives "a_b_c". A blank name
        // falls back to "song".
        private fun sanitizeFileName(name: String): String =
            name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "song" }
    }
}
