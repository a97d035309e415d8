/*
 * Makes sure the speech model is present under a given root folder, downloading and unpacking one
 * .tar.bz2 archive when it is not. isReady counts the model as present only when the int8 onnx
 * file exists and is at least 200 MB. ensureModel makes up to three attempts, each calling
 * downloadWithResume and then extractArchive, and it runs the ready check again before it deletes
 * the archive. Progress reaches the caller through two callbacks, and every failure is raised as
 * SeparationException. The archive file and the model directory under the root carry state from
 * one attempt to the next.
 */
package com.zenvibex.audio.platform

import com.zenvibex.update.DownloadUrls
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * SenseVoice 模型自动下载器
 *
 * SenseVoice 多语言模型（中文+英文+日文+韩文+粤语）int8 量化版，
 * 从 sherpa-onnx GitHub releases 下载。
 *
 * 模型名: sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17
 */
object SenseVoiceModelDownloader {

    private const val MODEL_URL =
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17.tar.bz2"

    const val MODEL_DIR_NAME = "sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17"
    /**
     * The archive is saved under the root beside the model directory. Whether it exists, and how
     * long it is, decides whether the next download sends a Range header.
     */
    private const val ARCHIVE_FILENAME = "$MODEL_DIR_NAME.tar.bz2"
    const val MODEL_FILENAME = "model.int8.onnx"

    /** 完成标志=完整模型 onnx，只有全量解压完成才会存在 */
    private const val READY_MARKER = MODEL_FILENAME

    /** 模型最小合法体积（200MB），小于此视为异常 */
    private const val MODEL_MIN_SIZE = 200L * 1024 * 1024

    private const val CONNECT_TIMEOUT_MS = 30_000
    /**
     * The read timeout limits each blocking read, not the whole transfer.
     */
    private const val READ_TIMEOUT_MS = 600_000  // 10 分钟
    private const val DOWNLOAD_BUFFER_SIZE = 64 * 1024
    private const val EXTRACT_BUFFER_SIZE = 64 * 1024
    /**
     * This counts attempts in total, not retries after the first: 3 means download and extraction
     * run at most three times, with two sleeps between them.
     */
    private const val MAX_RETRIES = 3
    private const val RETRY_INTERVAL_MS = 2000L

    /** 检查模型是否已下载且就绪 —— model.int8.onnx 完整存在才算就绪 */
    fun isReady(modelDir: String): Boolean {
        val model = File(File(modelDir, MODEL_DIR_NAME), MODEL_FILENAME)
        // Presence alone is not enough: a truncated file below 209,715,200 bytes (200 × 1024 ×
        // 1024) is treated as not ready.
        return model.isFile && model.length() >= MODEL_MIN_SIZE
    }

    /**
     * 确保模型就绪。如果不在，自动从 GitHub 下载并解压。
     *
     * @param modelDir 模型存放根目录
     * @param onProgress 下载进度回调 (downloadSoFar, total)
     * @param onExtractProgress 解压进度回调 (extractedBytes)
     * @return 模型目录绝对路径
     */
    fun ensureModel(
        modelDir: String,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        onExtractProgress: (Long) -> Unit = { _ -> }
    ): String {
        if (isReady(modelDir)) {
            // On this path the total is the summed size of every file in the model directory. It
            // is sent as both the done and total values, so a progress bar shows complete.
            val totalSize = File(modelDir, MODEL_DIR_NAME).walkTopDown()
                .filter { it.isFile }.sumOf { it.length() }
            onProgress(totalSize, totalSize)
            return File(modelDir, MODEL_DIR_NAME).absolutePath
        }

        // The root must exist before the archive file is opened for writing.
        File(modelDir).mkdirs()

        // 单一 .tar.bz2 + Range 断点续传，最多重试 MAX_RETRIES 次
        var lastError: Exception? = null
        for (attempt in 1..MAX_RETRIES) {
            // Tells the catch block whether the failure came after the archive was fully fetched.
            var downloaded = false
            try {
                val archiveFile = File(modelDir, ARCHIVE_FILENAME)
                downloadWithResume(MODEL_URL, archiveFile, onProgress)
                downloaded = true
                extractArchive(archiveFile, modelDir, onExtractProgress)
                // 解压后必须校验就绪标志，防止"下完但解一半"假成功
                if (!isReady(modelDir)) {
                    throw SeparationException(
                        "模型解压完成但就绪标志缺失或不完整: $MODEL_DIR_NAME/$MODEL_FILENAME"
                    )
                }
                // The archive is deleted only after the ready check passes.
                archiveFile.delete()
                return File(modelDir, MODEL_DIR_NAME).absolutePath
            } catch (e: Exception) {
                // The half-extracted model directory is removed. An archive whose download broke
                // off stays, so the next attempt resumes with a Range request; a fully downloaded
                // one that failed to extract or check is bad, so it is deleted and downloaded again.
                lastError = e
                // 清理解压了一半的模型目录；下载中断的归档保留以便续传，已下完却解压失败的归档删掉重下
                File(modelDir, MODEL_DIR_NAME).let { if (it.exists()) it.deleteRecursively() }
                if (downloaded) File(modelDir, ARCHIVE_FILENAME).delete()
                if (attempt < MAX_RETRIES) {
                    onProgress(0, -1)  // 通知 UI 重试
                    Thread.sleep(RETRY_INTERVAL_MS)
                }
            }
        }

        // Each catch overwrites lastError, so the cause attached here is the failure from the
        // final attempt.
        throw SeparationException("SenseVoice 模型下载失败（重试 ${MAX_RETRIES} 次仍未完成）: ${lastError?.message}。请检查网络连接后重试。", lastError)
    }

    /**
     * 带 HTTP Range 断点续传的单文件下载。
     * - 关键：只在 HTTP 200 + 206 时才接受返回的数据。
     *   416 Range Not Satisfiable = 本地文件已经 >= 远端 → 视为已下载完成。
     *   非 200/206 一律抛异常，绝不把错误页（HTML 404 等）落盘冒充归档。
     */
    private fun downloadWithResume(refUrl: String, target: File, onProgress: (Long, Long) -> Unit) {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(DownloadUrls.sanitize(refUrl))
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = CONNECT_TIMEOUT_MS
            c.readTimeout = READ_TIMEOUT_MS
            c.requestMethod = "GET"
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "ZenviBex/1.0")
            // An empty file is treated as no file, so no Range header is sent and the whole
            // archive is requested.
            val existing = if (target.exists() && target.length() > 0) target.length() else 0L
            if (existing > 0) {
                c.setRequestProperty("Range", "bytes=$existing-")
            }
            conn = c

            val responseCode = c.responseCode

            // 416：服务端说 Range 超范围。常见情况是本地文件已经 >= 远端尺寸，
            // 视为"已下载完成"，不再追加。
            if (responseCode == 416) {
                // The local file is left as it is. ensureModel then extracts it and relies on the
                // ready check to catch a file that was not really complete.
                return
            }

            // 必须 200 或 206，绝不接受 HTML 错误页之类
            val isResumed = responseCode == HttpURLConnection.HTTP_PARTIAL
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw SeparationException("SenseVoice 模型下载失败：HTTP $responseCode")
            }

            // 续传场景要按"远端总长"= 已有 + 剩余；整段重下时从 0 计
            val existingBytes = if (isResumed) target.length() else 0L
            val remaining = c.contentLengthLong
            // A missing or zero Content-Length gives -1, so the callback receives an unknown
            // total.
            val totalRemote = if (remaining > 0) existingBytes + remaining else -1L

            val append = isResumed && target.exists()
            // If the server ignores Range and answers 200, the partial file is deleted and the
            // full body is written from the start, so a restarted body is never appended to old
            // bytes.
            if (!append && target.exists()) target.delete()

            c.inputStream.use { input ->
                FileOutputStream(target, append).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    var downloaded = existingBytes
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        // The callback runs on the downloading thread after each buffer, up to 64
                        // KB per call.
                        onProgress(downloaded, totalRemote)
                    }
                    output.flush()
                }
            }
        } catch (e: SeparationException) {
            // Rethrown unchanged so that HTTP status errors keep their own message instead of
            // being wrapped again.
            throw e
        } catch (e: Exception) {
            throw SeparationException("SenseVoice 模型下载失败: ${e.message}", e)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * 解压 .tar.bz2 到目标目录。
     * 用 Apache Commons Compress 解压，不依赖系统 tar 命令。
     */
    private fun extractArchive(archive: File, targetDir: String, onExtractProgress: (Long) -> Unit) {
        // The canonical form is computed once, and each entry's resolved path is compared against
        // it.
        val targetDirCanonical = File(targetDir).canonicalPath
        try {
            val fileIn = FileInputStream(archive)
            // 不是 bzip2 时解压流构造即抛异常，use 尚未接管，文件流在这里关闭
            val bzIn = runCatching { BZip2CompressorInputStream(BufferedInputStream(fileIn)) }
                .onFailure { fileIn.close() }.getOrThrow()
            // Closing the tar stream also closes the bzip2 and file streams it wraps.
            TarArchiveInputStream(bzIn).use { tarIn ->
                var entry = tarIn.nextTarEntry
                // The counter runs across all entries, so the callback reports the total unpacked
                // so far, not the bytes of one file.
                var totalWritten = 0L
                val buffer = ByteArray(EXTRACT_BUFFER_SIZE)
                while (entry != null) {
                    // Making the path canonical resolves ".." segments and links before the
                    // containment check below.
                    val outFile = File(targetDir, entry.name).canonicalFile
                    // tar path traversal 防御：拒绝试图跳出 targetDir 的条目
                    if (!outFile.canonicalPath.startsWith(targetDirCanonical)) {
                        throw SeparationException("tar 包含非法路径条目: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        // Parent directories are created because an archive may list a file before
                        // its directory entry, or without one.
                        outFile.parentFile.mkdirs()
                        FileOutputStream(outFile).use { out ->
                            var bytesRead: Int
                            // tarIn.read returns -1 at the end of the current entry, not the end
                            // of the archive, so this loop copies exactly one file.
                            while (tarIn.read(buffer).also { bytesRead = it } != -1) {
                                out.write(buffer, 0, bytesRead)
                                totalWritten += bytesRead
                                onExtractProgress(totalWritten)
                            }
                        }
                    }
                    entry = tarIn.nextTarEntry
                }
            }
        } catch (e: SeparationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a corrupt bzip2 stream, becomes a SeparationException.
            // ensureModel catches it, deletes the archive and tries again.
            throw SeparationException("tar.bz2 解压失败: ${e.message}", e)
        }
    }
}
