/*
 * Keeps each song's practice attempts as one JSON file in a practice directory and offers reads,
 * appends and deletion over it. load turns a missing, empty, unreadable or undecodable file into
 * an empty record, so callers never see an exception. recordAttempt loads the current list,
 * appends one attempt and hands the whole record to persist, which writes a temporary file and
 * renames it over the target. bestFor and recordAttempt both go through load, and every path is
 * derived from the song name by fileFor.
 */
package com.zenvibex.audio.practice

import com.zenvibex.core.platform.PlatformLog
import java.io.File
import kotlinx.serialization.json.Json

/**
 * 成绩持久化（PracticeScoreRepository 真实实现）。
 *
 * 每首歌一个文件：`<practiceDir>/<songName>.json`，内容为 [PracticeSongScores]
 * JSON。键值采用 `歌名`；若歌名含路径非法字符则替换为 `_`
 * 保证跨平台文件系统可用。
 *
 * 存储结构为"只追加"的简单形态（`attempts` 列表整体读写）。
 * 每次 [recordAttempt] 只 append 一条记录，并整文件重写。
 *
 * 主目录默认位于用户目录 `~/.zenvibex/practice`。
 *
 * 原子写入：先写临时文件再重命名覆盖原文件，避免写到一半产生损坏。
 */
class PracticeScoreStore(
    /** 成绩持久化中心目录；默认 `~/.zenvibex/practice`。 */
    private val practiceDir: File = defaultDir(),
) : PracticeScoreRepository {

    /**
     * Unknown keys are skipped, so a file with extra fields still decodes instead of being reset
     * to an empty record.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * 加载某首歌的全部成绩。文件不存在或损坏时返回空成绩。
     */
    fun load(songName: String): PracticeSongScores {
        val text = readFileOrNull(songName) ?: return PracticeSongScores(songName)
        val result = runCatching {
            json.decodeFromString(PracticeSongScores.serializer(), text)
        }
        return result.getOrElse { e ->
            PlatformLog.w(TAG, "成绩文件损坏，忽略: ${fileFor(songName).name} (${e.message})")
            PracticeSongScores(songName)
        }
    }

    /** 安全读取成绩文件文本，文件不存在/为空/读取失败时返回 null（不抛异常）。 */
    private fun readFileOrNull(songName: String): String? {
        val f = fileFor(songName)
        if (!f.exists() || f.length() == EMPTY_FILE_LENGTH) return null
        return runCatching { f.readText() }.getOrNull()
    }

    /**
     * Returns null when no attempt has this sentence index; when totals tie, maxByOrNull keeps the
     * first such attempt in the list.
     */
    override fun bestFor(songName: String, sentenceIndex: Int): PracticeAttempt? {
        return load(songName).attempts
            .filter { it.sentenceIndex == sentenceIndex }
            .maxByOrNull { it.total }
    }

    override fun recordAttempt(songName: String, attempt: PracticeAttempt): PracticeSongScores {
        // If the stored file is corrupt, load returns an empty record, and the rewrite then leaves
        // only this new attempt.
        val current = load(songName)
        val updated = PracticeSongScores(songName, current.attempts + attempt)
        persist(updated)
        return updated
    }

    override fun deleteFor(songName: String): Boolean {
        val f = fileFor(songName)
        // An absent file counts as success; otherwise the result of delete is returned.
        return !f.exists() || f.delete()
    }

    /** 原子写入：tmp 文件重命名覆盖原文件（写到一半不会留下损坏文件）。 */
    private fun persist(record: PracticeSongScores) {
        // 写盘与创建目录的异常在此兜底：磁盘满 / 无权限等 IO 异常记录一行日志而不抛出。
        try {
            practiceDir.mkdirs()
            val target = fileFor(record.songName)
            val tmp = File(practiceDir, target.name + TMP_SUFFIX)
            tmp.writeText(json.encodeToString(PracticeSongScores.serializer(), record))
            if (!tmp.renameTo(target)) {
                // 重命名失败：先删原文件再重试一次重命名
                target.delete()
                if (!tmp.renameTo(target)) {
                    // 仍失败：原文件仍在时清理临时文件；原文件已删时保留临时文件（成绩只剩这一份）；记录日志
                    if (target.exists()) tmp.delete()
                    PlatformLog.w(TAG, "成绩写盘失败: ${record.songName}")
                }
            }
        } catch (e: Exception) {
            PlatformLog.w(TAG, "成绩持久化异常: ${e.message}")
        }
    }

    private fun fileFor(songName: String): File =
        File(practiceDir, sanitizeFileName(songName) + FILE_EXTENSION)

    companion object {
        private const val TAG = "PracticeScoreStore"
        private const val FILE_EXTENSION = ".json"
        private const val TMP_SUFFIX = ".tmp"
        /** 持久化空文件长度阈值，长度为 0 视为文件为空。 */
        private const val EMPTY_FILE_LENGTH = 0L
        /** 练习成绩默认持久化目录（用户主目录下）。 */
        private const val HOME_DIR_RELATIVE = ".zenvibex/practice"

        // Resolved from the user.home system property on every call, not cached.
        fun defaultDir(): File = File(System.getProperty("user.home"), HOME_DIR_RELATIVE)

        /** 把歌名中的路径非法字符替换为 `_`，保证文件名在所有平台有效。 */
        private fun sanitizeFileName(name: String): String {
            // For example, "a/b:c" becomes "a_b_c", and "a/b" and "a:b" both map to the same file,
            // a_b.json.
            val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            return if (safe.isBlank()) "song" else safe
        }
    }
}
