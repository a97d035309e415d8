/*
 * Finds a working fpcalc executable and memoizes its path. find tries, in order, a copy already in
 * binDir, a copy extracted from the embedded resource, and the first PATH match, accepting each
 * only if isAlive succeeds. The result, null included, stays cached until invalidate clears both
 * fields.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * 跨平台定位 fpcalc 二进制（Chromaprint 的音频指纹工具）。
 *
 * 查找顺序：
 *  1. 内嵌在 JAR 资源 fpcalc/<可执行文件名>，首次使用时解压到 binDir 并赋可执行权限；
 *     缓存已存在且大小一致则复用，跳过拷贝
 *  2. 系统 PATH 中的 fpcalc
 * 都没有 → find() 返回 null。
 */
object FpcalcResolver {

    private val binDir = File(System.getProperty("user.home"), ".zenvibex/bin")
    private val exeName = if (isWindows()) "fpcalc.exe" else "fpcalc"
    @Volatile private var resolvedPath: String? = null
    @Volatile private var resolved = false

    /** 返回 fpcalc 绝对路径，找不到返回 null。结果缓存，二进制被替换时需 invalidate */
    fun find(): String? {
        if (resolved) return resolvedPath
        // 1. binDir 中已有的缓存二进制，必须能启动才采用；否则从内嵌资源解压
        val cached = File(binDir, exeName)
        if (cached.exists() && cached.canExecute() && isAlive(cached)) {
            // resolvedPath is written before the volatile resolved flag, so a thread that sees
            // resolved true also sees the stored path.
            resolvedPath = cached.absolutePath
            return resolvedPath.also { resolved = true }
        }
        val extracted = extractEmbedded()?.takeIf { isAlive(it) }
        if (extracted != null) {
            resolvedPath = extracted.absolutePath
            return resolvedPath.also { resolved = true }
        }
        // 2. 系统 PATH（同样要能启动）
        val fromPath = findInPath()?.takeIf { isAlive(it) }
        resolvedPath = fromPath?.absolutePath
        // A null result is cached too, so later calls return null without probing until
        // invalidate.
        return resolvedPath.also { resolved = true }
    }

    /** 让下次 find() 重新探测（比如外部更新了二进制） */
    fun invalidate() {
        resolved = false
        resolvedPath = null
    }

    /** 真正尝试执行 `fpcalc -version` 验证二进制有效性，避免"存在但无法执行"的错配 */
    private fun isAlive(exe: File): Boolean = try {
        val proc = ProcessBuilder(exe.absolutePath, "-version").redirectErrorStream(true).start()
        // A run not finished within 5 seconds is killed and counts as failed; any thrown error
        // also yields false.
        val finished = proc.waitFor(5, TimeUnit.SECONDS)
        if (!finished) proc.destroyForcibly()
        finished && proc.exitValue() == 0
    } catch (_: Throwable) {
        false
    }

    fun isAvailable(): Boolean = find() != null

    private fun extractEmbedded(): File? {
        val resourceName = "fpcalc/$exeName"
        val input = javaClass.classLoader?.getResourceAsStream(resourceName) ?: return null
        binDir.mkdirs()
        val target = File(binDir, exeName)
        // 已存在且大小与资源一致，跳过拷贝
        if (target.exists() && target.length() > 0 && target.length() == input.available().toLong()) {
            if (!isWindows()) target.setExecutable(true)
            input.close()
            return target
        }
        input.use { ins ->
            FileOutputStream(target).use { out -> ins.copyTo(out) }
        }
        if (!isWindows()) target.setExecutable(true)
        return target
    }

    private fun findInPath(): File? {
        val pathEnv = System.getenv("PATH") ?: return null
        // Blank entries are skipped and the first existing executable wins, even if a later one
        // would pass isAlive.
        for (dir in pathEnv.split(File.pathSeparator)) {
            if (dir.isBlank()) continue
            val candidate = File(dir, exeName)
            if (candidate.exists() && candidate.canExecute()) return candidate
        }
        return null
    }

    private fun isWindows(): Boolean =
        System.getProperty("os.name").lowercase().contains("windows")
}
