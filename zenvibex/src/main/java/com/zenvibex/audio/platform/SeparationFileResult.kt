/*
 * Holds the paths of the stem files produced by separating one song, together with its duration
 * and vocal share, and finds where those files live on disk. The companion gives each input file
 * its own directory under the user's home folder, and findExisting, cleanUp and listSeparated all
 * read that same layout.
 */
package com.zenvibex.audio.platform

import java.io.File

/**
 * 人声分离结果 — 文件路径模式
 *
 * 此类只持有各分轨文件的路径。
 */
data class SeparationFileResult(
    val vocalsPath: String,      // 人声文件绝对路径
    val accompanimentPath: String,   // 伴奏文件绝对路径
    val durationMs: Long,
    val drumsPath: String? = null,
    val bassPath: String? = null,
    val otherPath: String? = null,
    val vocalRatio: Float = 1.0f      // 人声占比
) {
    /** 所有分轨路径 */
    val allPaths: List<String>
        get() = listOfNotNull(vocalsPath, accompanimentPath, drumsPath, bassPath, otherPath)

    /** 检查所有文件是否都存在 */
    fun isComplete(): Boolean = allPaths.all { File(it).exists() }

    companion object {
        /** 获取分轨输出根目录 */
        private fun getSeparatedRoot(): File =
            File(System.getProperty("user.home") ?: ".", ".zenvibex/separated")

        /** 获取某首歌曲的分轨目录 */
        fun separatedDir(inputPath: String): File {
            // The base name is followed by a hash of the absolute path, so "a/song.mp3" and
            // "b/song.mp3" get directories of their own.
            val file = File(inputPath)
            // Example: /music/song.mp3 becomes "song_" followed by the hex of that path's String
            // hashCode. A negative hash prints as eight hex digits, because toHexString treats it
            // as unsigned.
            val songName = file.nameWithoutExtension + "_" + Integer.toHexString(file.absolutePath.hashCode())
            return File(getSeparatedRoot(), songName)
        }

        /**
         * 查找已有的 kbx 格式分离结果。
         * 人声和伴奏文件都存在时返回 (人声路径, 伴奏路径)，否则返回 null。
         */
        fun findExisting(inputPath: String): Pair<String, String>? {
            // A blank path is rejected before any directory name is derived from it.
            if (inputPath.isBlank()) return null
            val dir = separatedDir(inputPath)
            val vocals = File(dir, "vocals.kbx")
            val accomp = File(dir, "accomp.kbx")
            return if (vocals.exists() && accomp.exists()) {
                Pair(vocals.absolutePath, accomp.absolutePath)
            } else null
        }

        /** 删除某首歌曲的全部分离文件，返回删除的文件数 */
        fun cleanUp(inputPath: String): Int {
            if (inputPath.isBlank()) return 0
            val dir = separatedDir(inputPath)
            if (!dir.exists()) return 0
            val files = dir.listFiles() ?: return 0
            var deleted = 0
            for (f in files) {
                // Only direct children are removed. File.delete fails on a non-empty subdirectory,
                // and such a subdirectory is then not counted.
                if (f.delete()) deleted++
            }
            // The directory is deleted last and only succeeds once it is empty. Its own removal is
            // not counted.
            dir.delete()
            return deleted
        }

        /** 列出所有已分离的歌曲（目录名为歌曲名加路径散列） */
        fun listSeparated(): List<File> {
            val root = getSeparatedRoot()
            if (!root.exists()) return emptyList()
            // listFiles returns null on an I/O error, and that case also yields an empty list.
            return root.listFiles()?.filter { it.isDirectory } ?: emptyList()
        }
    }
}
