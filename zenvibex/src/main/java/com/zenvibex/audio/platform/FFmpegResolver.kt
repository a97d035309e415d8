/*
 * Finds a working ffmpeg executable and caches its absolute path. find() keeps the first candidate
 * that is an executable file and exits with code 0 for -version within 5 seconds. The result is
 * cached, null included, until invalidate() clears it.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 跨平台定位 ffmpeg 二进制（ffprobe 需与其同目录）。
 *
 * 查找顺序：
 *  1. 内嵌在 JAR 资源 ffmpeg/<可执行文件名>，首次使用时解压到 binDir 并赋可执行权限
 *  2. binDir（~/.zenvibex/bin）中已有的 ffmpeg
 *  3. 系统 PATH 中的 ffmpeg
 * 都没有 → find() 返回 null。
 */
object FFmpegResolver {

    private val binDir = File(System.getProperty("user.home"), ".zenvibex/bin")
    private val isWindows = System.getProperty("os.name").lowercase().contains("windows")
    private val exeName = if (isWindows) "ffmpeg.exe" else "ffmpeg"
    @Volatile private var resolvedPath: String? = null
    @Volatile private var resolved = false

    /** 返回 ffmpeg 绝对路径，找不到返回 null。结果缓存，二进制被替换时需 invalidate */
    fun find(): String? {
        if (resolved) return resolvedPath
        // The sequence is lazy, so PATH is scanned only when the earlier candidates fail. When the
        // resource exists, each probe extracts it again over the binDir copy.
        val found = sequenceOf(::extractEmbedded, { File(binDir, exeName) }, ::findInPath)
            .mapNotNull { it() }
            .firstOrNull { it.isFile && it.canExecute() && isAlive(it) }
        resolvedPath = found?.absolutePath
        // resolved is written after resolvedPath, so a thread that sees resolved as true also sees
        // the stored path.
        return resolvedPath.also { resolved = true }
    }

    fun isAvailable(): Boolean = find() != null

    /** 让下次 find() 重新探测 */
    fun invalidate() {
        resolved = false
        resolvedPath = null
    }

    /** 执行 `ffmpeg -version` 验证二进制能启动 */
    private fun isAlive(exe: File): Boolean = try {
        val proc = ProcessBuilder(exe.absolutePath, "-version").redirectErrorStream(true).start()
        // Output is drained before waiting so the child cannot stall on a full pipe.
        proc.inputStream.use { it.readBytes() }
        proc.waitFor(5, TimeUnit.SECONDS) && proc.exitValue() == 0
    } catch (_: Throwable) {
        false
    }

    private fun extractEmbedded(): File? {
        val input = javaClass.classLoader?.getResourceAsStream("ffmpeg/$exeName") ?: return null
        binDir.mkdirs()
        val target = File(binDir, exeName)
        input.use { ins -> target.outputStream().use { ins.copyTo(it) } }
        if (!isWindows) target.setExecutable(true)
        return target
    }

    private fun findInPath(): File? =
        System.getenv("PATH")?.split(File.pathSeparator)
            ?.filter { it.isNotBlank() }
            ?.map { File(it, exeName) }
            ?.firstOrNull { it.isFile && it.canExecute() }
}
