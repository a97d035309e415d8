/*
 * Makes sure a speech model for a language exists under a root directory, preferring an already
 * extracted copy, then a zip bundled on the classpath, then a network download. A candidate counts
 * as ready only when conf/mfcc.conf exists as a file under its directory, and extraction writes
 * that file last. ensureModel chains three resolvers so the first non-null path wins. Downloads
 * walk candidates in priority order, each candidate retries the whole URL list up to MAX_RETRIES
 * times, and every failure deletes the partial directory and zip before moving on. Progress goes
 * out as (downloaded, total), with total -1 meaning unknown.
 */
package com.zenvibex.audio.platform

import com.zenvibex.update.DownloadUrls
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Vosk 模型 ZIP 下载器 — 按候选顺序尝试下载（CDN 镜像优先）
 *
 * 每语言支持多个候选模型（按优先级降序），前一个候选下载全部失败时自动尝试下一个。
 *
 * 下载策略:
 * 1. 每个候选依次尝试 CDN 镜像 → 官网原址
 * 2. 候选1全部失败 → 自动尝试候选2
 * - **每个候选**: 最多重试 3 次（固定 2 秒间隔）
 * - **下载失败必抛异常**
 */
object VoskModelDownloader {
    // 候选模型结构：解压目录名 + 下载 URL 列表 + zip 文件名 + 显示名称
    private data class ModelCandidate(
        val dirName: String,        // 解压目标目录名（也是 zip 内顶层目录名）
        val urls: List<String>,     // 按优先级组织的下载 URL
        val zipFileName: String,
        val displayName: String     // 日志中显示的名称
    )

    // CDN 镜像基础 URL
    private const val CDN_MIRROR_BASE = "https://dl.models-mirror.example/dl/models"

    /**
     * 每语言可用候选模型列表（按优先级降序）
     *
     * 如果都失败，用户会收到明确的异常提示。
     */
    private val MODEL_CANDIDATES: Map<String, List<ModelCandidate>> = mapOf(
        "zh" to listOf(
            // 首选: 轻量版，42MB
            ModelCandidate(
                dirName = "vosk-model-small-cn-0.22",
                urls = listOf(
                    "$CDN_MIRROR_BASE/vosk-model-small-cn-0.22.zip",    // CDN镜像 (42MB)
                    "https://alphacephei.com/vosk/models/vosk-model-small-cn-0.22.zip", // 官网备用
                ),
                zipFileName = "vosk-model-small-cn-0.22.zip",
                displayName = "vosk-model-small-cn-0.22 (42MB, 标准准确率)"
            ),
            // 次选: 完整高准确率版，1.3GB
            ModelCandidate(
                dirName = "vosk-model-cn-0.22",
                urls = listOf(
                    "https://alphacephei.com/vosk/models/vosk-model-cn-0.22.zip",
                ),
                zipFileName = "vosk-model-cn-0.22.zip",
                displayName = "vosk-model-cn-0.22 (1.3GB, 高准确率)"
            )
        ),
        "en" to listOf(
            // 首选: Large Graph — 高准确率英文，128MB
            ModelCandidate(
                dirName = "vosk-model-en-us-0.22-lgraph",
                urls = listOf(
                    "https://alphacephei.com/vosk/models/vosk-model-en-us-0.22-lgraph.zip",
                ),
                zipFileName = "vosk-model-en-us-0.22-lgraph.zip",
                displayName = "vosk-model-en-us-0.22-lgraph (128MB, 高准确率)"
            ),
            // 次选: Small — 轻量级回退，40MB
            ModelCandidate(
                dirName = "vosk-model-small-en-us-0.15",
                urls = listOf(
                    "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip",
                ),
                zipFileName = "vosk-model-small-en-us-0.15.zip",
                displayName = "vosk-model-small-en-us-0.15 (40MB, 标准准确率)"
            )
        )
    )

    // 就绪标志文件（模型解压完成后存在）
    private const val READY_MARKER = "conf/mfcc.conf"
    /**
     * Bundled zips are looked up on the class loader as "vosk/<zipFileName>".
     */
    private const val EMBEDDED_RESOURCE_DIR = "vosk"

    // 网络超时
    private const val CONNECT_TIMEOUT_MS = 30_000
    /**
     * 600 000 ms is ten minutes, and it bounds each blocking read rather than the whole transfer.
     */
    private const val READ_TIMEOUT_MS = 600_000
    /**
     * 65536 bytes (64 KiB) per read; progress fires once per read, so this also sets how often the
     * callback runs.
     */
    private const val DOWNLOAD_BUFFER_SIZE = 65536

    // 每个候选下载最大重试次数
    private const val MAX_RETRIES = 3
    /**
     * Sleeps happen only between attempts, so three attempts add at most two 2000 ms waits (4 s)
     * per candidate.
     */
    private const val RETRY_INTERVAL_MS = 2000L

    /**
     * 检查指定语言的模型候选中是否有任意一个已就绪
     */
    fun isReady(modelDir: String, language: String = "zh"): Boolean {
        // An unknown language yields false here, whereas ensureModel throws for it.
        val candidates = MODEL_CANDIDATES[language] ?: return false
        return candidates.any { isCandidateReady(modelDir, it) }
    }

    /**
     * 确保指定语言的 Vosk 模型可用。
     *
     * 依次使用已就绪的本地模型、内嵌资源，最后按优先级逐个尝试候选模型下载，全部失败时在此抛出异常。
     *
     * @param modelDir 模型根目录
     * @param language 语言代码：zh(中文)/en(英文)
     * @param onProgress (downloadedBytes, totalBytes) 回调，totalBytes 为 -1 表示大小未知
     * @return 模型目录绝对路径
     * @throws SeparationException 模型不可用或所有下载均失败
     */
    fun ensureModel(
        modelDir: String,
        language: String = "zh",
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ): String {
        // An unsupported language fails before any file or network work.
        val candidates = MODEL_CANDIDATES[language]
            ?: throw SeparationException(
                "不支持的语言: '$language'（支持: ${MODEL_CANDIDATES.keys}）"
            )

        // A ready local copy skips resources and network entirely; resolveEmbedded returns null
        // when nothing is bundled or extraction fails, so control falls through to
        // resolveDownloaded, which either returns a path or throws.
        return resolveReadyLocal(candidates, modelDir, onProgress)
            ?: resolveEmbedded(candidates, modelDir, onProgress)
            ?: resolveDownloaded(candidates, modelDir, onProgress)
    }

    /**
     * 检查候选是否就绪
     */
    private fun isCandidateReady(modelDir: String, candidate: ModelCandidate): Boolean {
        // Only the marker is checked; the rest of the directory's contents are not verified.
        val markerFile = File(File(modelDir, candidate.dirName), READY_MARKER)
        return markerFile.isFile
    }

    private fun resolveReadyLocal(
        candidates: List<ModelCandidate>,
        modelDir: String,
        onProgress: (Long, Long) -> Unit
    ): String? = candidates.firstNotNullOfOrNull { candidate ->
        if (isCandidateReady(modelDir, candidate)) {
            // Sums every file under the directory so the callback reports a finished state with
            // downloaded equal to total.
            val totalSize = File(modelDir, candidate.dirName)
                .walkTopDown().filter { it.isFile }.sumOf { it.length() }
            onProgress(totalSize, totalSize)
            File(modelDir, candidate.dirName).absolutePath
        } else {
            null
        }
    }

    private fun resolveEmbedded(
        candidates: List<ModelCandidate>,
        modelDir: String,
        onProgress: (Long, Long) -> Unit
    ): String? {
        // Runs before any download attempt too, so both embedded and downloaded zips can be
        // written into modelDir.
        File(modelDir).mkdirs() // 确保模型目录存在
        // Tries candidates in priority order; a candidate with no bundled zip is skipped and the
        // next is tried.
        return candidates.firstNotNullOfOrNull { candidate ->
            extractEmbeddedCandidateIfPresent(candidate, modelDir, onProgress)
        }
    }

    private fun resolveDownloaded(
        candidates: List<ModelCandidate>,
        modelDir: String,
        onProgress: (Long, Long) -> Unit
    ): String {
        var lastError: Exception? = null

        // For "zh", if the small model fails on all its retries, its leftovers are removed and the
        // larger model is attempted.
        for (candidate in candidates) {
            try {
                return downloadAndExtractCandidate(candidate, modelDir, onProgress)
            } catch (e: Exception) {
                lastError = e
                // 清理残留
                File(modelDir, candidate.dirName).deleteRecursively()
                File(modelDir, candidate.zipFileName).delete()
            }
        }

        // Only the last candidate's error is attached as the cause; earlier candidates' errors are
        // dropped.
        throw SeparationException(
            "所有 Vosk 模型候选下载均失败（已尝试 ${candidates.size} 个）：" +
            "最后错误: ${lastError?.message}。" +
            "请检查网络连接后重试。",
            lastError
        )
    }

    /**
     * 下载并解压单个候选模型，带重试机制
     */
    private fun downloadAndExtractCandidate(
        candidate: ModelCandidate,
        modelDir: String,
        onProgress: (Long, Long) -> Unit
    ): String {
        // Removing any stale directory first keeps old partial files from mixing with a fresh
        // extraction.
        val targetDir = File(modelDir, candidate.dirName)
        // 预清理残留
        if (targetDir.exists()) targetDir.deleteRecursively()

        var lastError: Exception? = null
        // Each attempt restarts the source list from the first URL, so the small Chinese model can
        // cost up to 3 × 2 = 6 connections.
        for (attempt in 1..MAX_RETRIES) {
            try {
                val zipFile = File(modelDir, candidate.zipFileName)
                downloadFromSources(candidate.urls, zipFile, onProgress)
                extractModel(zipFile, modelDir)

                // Extraction can succeed yet leave no marker at dirName/conf/mfcc.conf, for
                // example if the zip's top-level folder differs from dirName; that counts as a
                // failed attempt.
                if (!isCandidateReady(modelDir, candidate)) {
                    throw SeparationException(
                        "模型解压完成但就绪标志缺失: ${candidate.dirName}/$READY_MARKER"
                    )
                }
                // On success the zip is removed here; on failure the catch block removes it.
                zipFile.delete()
                return File(modelDir, candidate.dirName).absolutePath
            } catch (e: Exception) {
                lastError = e
                // 清理本次失败的产物
                File(modelDir, candidate.dirName).deleteRecursively()
                File(modelDir, candidate.zipFileName).delete()

                if (attempt < MAX_RETRIES) {
                    // Resets progress to (0, unknown) before the next attempt starts over.
                    onProgress(0, -1L)
                    Thread.sleep(RETRY_INTERVAL_MS)
                }
            }
        }

        throw SeparationException(
            "模型 ${candidate.displayName} 下载失败（重试 $MAX_RETRIES 次仍未完成）: ${lastError?.message}。",
            lastError
        )
    }

    private fun extractEmbeddedCandidateIfPresent(
        candidate: ModelCandidate,
        modelDir: String,
        onProgress: (Long, Long) -> Unit
    ): String? {
        val resourceName = "$EMBEDDED_RESOURCE_DIR/${candidate.zipFileName}"
        // A missing resource or a null class loader means "not bundled" and yields null instead of
        // an error.
        val resourceStream = javaClass.classLoader
            ?.getResourceAsStream(resourceName)
            ?: return null

        val zipFile = File(modelDir, candidate.zipFileName)
        return runCatching {
            resourceStream.use { input ->
                val totalBytes = input.available().toLong()
                FileOutputStream(zipFile).use { output ->
                    copyToWithProgress(input, output, totalBytes, onProgress)
                }
            }
            // Clears any earlier directory for this candidate before extracting.
            File(modelDir, candidate.dirName).let { targetDir ->
                if (targetDir.exists()) targetDir.deleteRecursively()
            }
            extractModel(zipFile, modelDir)
            if (!isCandidateReady(modelDir, candidate)) {
                throw SeparationException(
                    "内嵌模型解压完成但就绪标志缺失: ${candidate.dirName}/$READY_MARKER"
                )
            }
            File(modelDir, candidate.dirName).absolutePath
        }.also {
            // also runs on both success and failure, so the temporary zip is deleted either way.
            zipFile.delete()
        }.onFailure { error ->
            println("[VoskModelDownloader] 内嵌 $resourceName 解压失败，回退网络下载: ${error.message}")
        }.getOrNull()
    }

    private fun copyToWithProgress(
        input: InputStream,
        output: OutputStream,
        totalBytes: Long,
        onProgress: (Long, Long) -> Unit
    ) {
        val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
        var bytesRead: Int
        var downloadedBytes = 0L

        while (input.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
            downloadedBytes += bytesRead
            // A total of 0 or -1 is reported as -1; e.g. a reported total of 0 gives callbacks
            // (65536, -1), (131072, -1), and so on.
            onProgress(downloadedBytes, if (totalBytes > 0) totalBytes else -1L)
        }
        output.flush()
    }

    private fun downloadFromSources(
        urls: List<String>,
        target: File,
        onProgress: (Long, Long) -> Unit
    ) {
        // Sources are tried in listed order, and the first that downloads without throwing ends
        // the loop.
        var lastError: Exception? = null

        for (url in urls) {
            try {
                downloadFile(url, target, onProgress)
                return // 下载成功
            } catch (e: Exception) {
                lastError = e
                // Deleting the partial file keeps the next URL from writing after stale bytes from
                // a failed one.
                target.delete() // 清理部分下载
            }
        }

        throw SeparationException(
            "所有下载源均失败（已尝试 ${urls.size} 个）: ${lastError?.message}",
            lastError
        )
    }

    private fun downloadFile(
        url: String,
        target: File,
        onProgress: (Long, Long) -> Unit
    ) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(DownloadUrls.sanitize(url)).openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "ZenviBex/1.0")

            val responseCode = connection.responseCode
            // Only 200 is accepted; any other status, including other 2xx codes, throws and moves
            // on to the next URL.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw SeparationException("Vosk 模型下载失败：HTTP $responseCode")
            }

            // Returns -1 when the server sends no Content-Length, which shows up in progress as an
            // unknown total.
            val totalBytes = connection.contentLengthLong

            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    var bytesRead: Int
                    var downloadedBytes = 0L

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        onProgress(downloadedBytes, if (totalBytes > 0) totalBytes else -1L)
                    }
                    output.flush()
                }
            }
        } catch (e: SeparationException) {
            // Rethrown as is, so the HTTP status message is not wrapped a second time; timeouts
            // and I/O errors are wrapped below instead.
            throw e
        } catch (e: Exception) {
            throw SeparationException("Vosk 模型下载失败: ${e.message}", e)
        } finally {
            // Disconnects on every path, whether the download succeeded or threw.
            connection?.disconnect()
        }
    }

    private fun extractModel(zipFile: File, modelDir: String) {
        // 2 GiB is 2 147 483 648 bytes counted across all entries; 500 MiB is 524 288 000 bytes
        // per entry.
        val maxTotalSize = 2L * 1024 * 1024 * 1024 // 2GB 总上限
        val maxEntrySize = 500L * 1024 * 1024 // 500MB 单条目上限
        var totalExtracted = 0L
        // 就绪标志先写成 .part，全部条目解压完才改名，中途中断的模型不会被当成就绪
        val pendingMarkers = mutableListOf<File>()

        ZipInputStream(BufferedInputStream(FileInputStream(zipFile), 8192))
            .use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        // The entry path is resolved against modelDir and normalized, so a name
                        // like "../x" lands outside base and is rejected by the check below.
                        val entryFile = File(modelDir, entry.name).normalize()
                        val base = File(modelDir).absoluteFile.normalize()
                        if (!entryFile.absoluteFile.startsWith(base)) {
                            throw SeparationException("zip slip 检测：${entry.name} 越界")
                        }
                        // Creates parent folders on demand, since the loop skips directory entries
                        // and only writes files.
                        entryFile.parentFile?.mkdirs()

                        // Any entry whose name ends in conf/mfcc.conf is written under a .part
                        // name and remembered for renaming.
                        val outFile = if (entry.name.endsWith(READY_MARKER)) {
                            File(entryFile.path + ".part").also { pendingMarkers += it }
                        } else entryFile
                        FileOutputStream(outFile).use { fos ->
                            val buffer = ByteArray(65536)
                            var bytesRead: Int
                            while (zis.read(buffer).also { bytesRead = it } != -1) {
                                fos.write(buffer, 0, bytesRead)
                                totalExtracted += bytesRead

                                // The declared size is -1 when the zip header omits it, so the
                                // per-entry limit applies only when a size is known, and it is
                                // checked after each chunk is written.
                                if (entry!!.size > 0 && entry!!.size > maxEntrySize) {
                                    throw SeparationException("zip 条目过大: ${entry!!.name}")
                                }
                                // Counts bytes actually written, so the total limit holds even
                                // when entry headers give no size.
                                if (totalExtracted > maxTotalSize) {
                                    throw SeparationException("zip 总解压大小超上限: $maxTotalSize")
                                }
                            }
                        }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        // Reached only if every entry was written without an exception; an interrupted run leaves
        // only .part files, so the candidate never looks ready.
        pendingMarkers.forEach { it.renameTo(File(it.path.removeSuffix(".part"))) }
    }
}
