/*
 * Downloads a speech-recognition model archive, resumes broken downloads, unpacks it and returns
 * the model folder's path. ensureModel drives the flow: it checks readiness through isReady, then
 * on each attempt calls downloadWithResume to fill the archive file and extractArchive to unpack
 * it, and checks isReady again before deleting the archive. Both helpers turn failures into
 * SeparationException, which ensureModel catches to clean up and retry, up to three attempts.
 * onProgress receives downloaded and total bytes, with -1 as the total when the length is unknown
 * or when a retry resets progress.
 */
package com.zenvibex.audio.platform

import com.zenvibex.update.DownloadUrls
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Paraformer 中文 ASR 模型下载器：
 * 从 k2-fsa/sherpa-onnx releases 下载 sherpa-onnx-paraformer-zh-2023-09-14
 * （走 DownloadUrls.sanitize），断点续传 + tar.bz2 解压到
 * {modelDir}/sherpa-onnx-paraformer-zh-2023-09-14/，就绪标记为 model.int8.onnx。
 */
object ParaformerModelDownloader {

    const val MODEL_DIR_NAME = "sherpa-onnx-paraformer-zh-2023-09-14"
    private const val MODEL_URL =
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/$MODEL_DIR_NAME.tar.bz2"
    private const val ARCHIVE_FILENAME = "$MODEL_DIR_NAME.tar.bz2"
    const val MODEL_FILENAME = "model.int8.onnx"
    /**
     * The marker is the model file itself, so readiness means that file is present and large
     * enough.
     */
    private const val READY_MARKER = MODEL_FILENAME

    /** 就绪标记的最小字节数（200MB），用于排除半截或损坏的残留文件 */
    private const val MODEL_MIN_SIZE = 200L * 1024 * 1024

    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val READ_TIMEOUT_MS = 600_000
    private const val DOWNLOAD_BUFFER_SIZE = 64 * 1024
    private const val MAX_RETRIES = 3
    private const val RETRY_INTERVAL_MS = 2_000L
    private const val TAR_TIMEOUT_MS = 600_000L

    /**
     * Returns false for a missing folder or file, and for a file under 200MB, such as one left
     * half written.
     */
    fun isReady(modelDir: String): Boolean {
        val marker = File(File(modelDir, MODEL_DIR_NAME), READY_MARKER)
        return marker.isFile && marker.length() >= MODEL_MIN_SIZE
    }

    fun ensureModel(modelDir: String, onProgress: (Long, Long) -> Unit = { _, _ -> }): String {
        if (isReady(modelDir)) {
            // On this path, progress is reported once as complete, using the summed size of every
            // file in the model folder as both values.
            val bytes = File(modelDir, MODEL_DIR_NAME).walkTopDown().filter { it.isFile }.sumOf { it.length() }
            onProgress(bytes, bytes)
            return File(modelDir, MODEL_DIR_NAME).absolutePath
        }
        File(modelDir).mkdirs()
        var lastError: Exception? = null
        for (attempt in 1..MAX_RETRIES) {
            // Records whether the archive reached full length, which decides below whether it is
            // kept for resuming or deleted.
            var downloaded = false
            try {
                val archive = File(modelDir, ARCHIVE_FILENAME)
                downloadWithResume(MODEL_URL, archive, onProgress)
                downloaded = true
                extractArchive(archive, modelDir)
                if (!isReady(modelDir)) {
                    throw SeparationException("模型解压完成但就绪标记缺失或不完整: $MODEL_DIR_NAME/$READY_MARKER")
                }
                // The archive is kept until the marker passes the size check.
                archive.delete()
                return File(modelDir, MODEL_DIR_NAME).absolutePath
            } catch (e: Exception) {
                lastError = e
                // The extracted folder is wiped. An archive whose download broke off stays so the
                // next attempt resumes it with a Range request; a fully downloaded one that failed
                // to extract or check is bad, so it is deleted and downloaded again.
                File(modelDir, MODEL_DIR_NAME).deleteRecursively()
                if (downloaded) File(modelDir, ARCHIVE_FILENAME).delete()
                if (attempt < MAX_RETRIES) {
                    // Reports 0 bytes of an unknown total before the two-second pause between
                    // attempts.
                    onProgress(0, -1)
                    Thread.sleep(RETRY_INTERVAL_MS)
                }
            }
        }
        // Reached only after every attempt has failed; the last error is attached as the cause.
        throw SeparationException(
            "Paraformer 模型下载失败（重试 $MAX_RETRIES 次仍未完成）: ${lastError?.message}" +
                "。请检查网络连接后重试。", lastError,
        )
    }

    private fun downloadWithResume(url: String, target: File, onProgress: (Long, Long) -> Unit) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(DownloadUrls.sanitize(url)).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "ZenviBex/1.0")
                // If a partial archive exists, only the bytes after its current length are
                // requested; for example, a 150MB file sends "bytes=157286400-".
                if (target.exists() && target.length() > 0) {
                    setRequestProperty("Range", "bytes=${target.length()}-")
                }
            }
            val responseCode = connection.responseCode
            // 416: the Range starts at or past the end, so the archive on disk is already full length;
            // extraction and the ready check then decide whether it is good.
            if (responseCode == 416) return
            val resuming = responseCode == HttpURLConnection.HTTP_PARTIAL
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw SeparationException("Paraformer 模型下载失败：HTTP $responseCode")
            }
            // Counting starts at the existing length only on a 206 reply; a 200 reply means the
            // whole file is coming, so writing restarts at zero.
            val startOffset = if (resuming) target.length() else 0L
            val remaining = connection.contentLengthLong
            // On a 206 reply, contentLengthLong is the remaining length, so the offset is added;
            // for example, 150MB on disk plus 60MB remaining gives 210MB. An unknown length gives
            // -1.
            val total = if (remaining > 0) startOffset + remaining else -1L
            val append = resuming && target.exists()
            if (!append && target.exists()) target.delete()
            var bytesDownloaded = startOffset
            connection.inputStream.use { input ->
                FileOutputStream(target, append).use { fos ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    var bytesRead: Int
                    // Reads until the end of the stream, calling onProgress after every chunk of
                    // at most 64KB.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        fos.write(buffer, 0, bytesRead)
                        bytesDownloaded += bytesRead
                        onProgress(bytesDownloaded, total)
                    }
                    fos.flush()
                }
            }
        } catch (e: SeparationException) {
            throw e
        } catch (e: Exception) {
            throw SeparationException("Paraformer 模型下载失败: ${e.message}", e)
        } finally {
            // Runs on every path, including the early return on 416.
            connection?.disconnect()
        }
    }

    /**
     * 解压 tar.bz2 到 targetDir，拒绝解析后落在目标目录之外的条目。
     */
    private fun extractArchive(archive: File, targetDir: String) {
        // Canonical paths resolve ".." and symbolic links, so the prefix test below compares real
        // locations.
        val targetDirCanonical = File(targetDir).canonicalPath
        try {
            val fileIn = FileInputStream(archive)
            // If the archive is not bzip2 the constructor throws before use takes the file
            // stream, so it is closed here.
            val bzIn = runCatching { BZip2CompressorInputStream(BufferedInputStream(fileIn)) }
                .onFailure { fileIn.close() }.getOrThrow()
            TarArchiveInputStream(bzIn).use { tarIn ->
                var entry = tarIn.nextTarEntry
                while (entry != null) {
                    val outFile = File(targetDir, entry.name).canonicalFile
                    val outPath = outFile.canonicalPath
                    // An entry named "../x" resolves outside targetDir and is rejected; adding the
                    // separator also rejects a sibling such as "modelsX" when targetDir is
                    // "models".
                    if (outPath != targetDirCanonical &&
                        !outPath.startsWith(targetDirCanonical + File.separator)
                    ) {
                        throw SeparationException("tar 包含非法路径条目: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        // copyTo reads the tar stream only to the end of the current entry, so the
                        // next loop step starts at the following entry.
                        FileOutputStream(outFile).use { fos -> tarIn.copyTo(fos) }
                    }
                    entry = tarIn.nextTarEntry
                }
            }
        } catch (e: SeparationException) {
            throw e
        } catch (e: Exception) {
            // Any other read or write failure, such as a truncated bzip2 stream, becomes a
            // SeparationException, which ensureModel treats as a bad archive and deletes.
            throw SeparationException("tar.bz2 解压失败: ${e.message}", e)
        }
    }
}
