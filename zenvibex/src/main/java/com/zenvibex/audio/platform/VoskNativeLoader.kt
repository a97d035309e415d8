/*
 * Makes sure the Vosk native library for the current OS is present in a caller-given directory and
 * that JNA will search that directory. ensureLoaded detects the platform; if the library file is
 * missing, it first unpacks a zip bundled on the classpath and otherwise downloads the zip,
 * retrying over a list of sources. Either zip is copied to a temporary file in nativeDir, unpacked
 * by extractLib and then deleted. Progress flows through one (downloaded, total) callback passed
 * down through every step. The object keeps no mutable state; it only writes files and sets JVM
 * system properties, which must happen before any Vosk class loads.
 */
package com.zenvibex.audio.platform

import com.zenvibex.update.DownloadUrls
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Vosk 原生库准备器：确保平台对应的 libvosk 已解压到 nativeDir，并将该目录加入 `jna.library.path`。
 *
 * **必须先调用 [ensureLoaded]，再触碰任何 `org.vosk.*` 类。**
 *
 * 获取顺序：nativeDir 中已存在的库文件 → classpath 内嵌 zip → 网络下载（多源、整体重试）。
 *
 * 任一步骤失败时抛 [SeparationException]，消息中包含可读平台信息，便于排障。
 */
public object VoskNativeLoader {

    /**
     * The version is built into every zip name and the release base, so changing it changes both
     * the download names and the classpath resource names.
     */
    private const val VOSK_VERSION = "0.3.45"
    private const val GITHUB_RELEASE_BASE =
        "https://github.com/alphacep/vosk-api/releases/download/v$VOSK_VERSION"
    private const val EMBEDDED_RESOURCE_DIR = "vosk"
    /**
     * Timeouts are in milliseconds: 30 seconds to connect and 5 minutes between reads; a stalled
     * read past that throws and counts as a failed source.
     */
    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val READ_TIMEOUT_MS = 300_000
    private const val DOWNLOAD_BUFFER_SIZE = 65_536
    /**
     * MAX_RETRIES counts rounds over the whole source list, not tries per source, so Windows with
     * two sources makes up to six downloads; the sleep runs only between rounds, giving at most
     * two 2-second pauses.
     */
    private const val MAX_RETRIES = 3
    private const val RETRY_INTERVAL_MS = 2_000L

    /**
     * CDN 镜像基址。
     *
     * 下载优先级：
     *  1. 内嵌 classpath 资源
     *  2. 本 CDN 镜像（目前仅 Windows）
     *  3. GitHub Release 原始地址
     */
    private const val CDN_MIRROR_BASE = "https://dl.mirror.example/dl/models"

    /**
     * zipUrls is tried in list order, zipFileName also names the bundled classpath resource, and
     * libName is the entry whose presence marks a successful unpack.
     */
    private data class PlatformInfo(
        val zipUrls: List<String>,
        val zipFileName: String,
        val libName: String,
    )

    /**
     * Branches are tested in order and the first match wins; a missing property becomes an empty
     * string. Linux is accepted only for the amd64 or x86_64 arch strings, and any other system
     * throws with the raw os.name and os.arch in the message.
     */
    private fun detectPlatform(): PlatformInfo {
        val osName = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        val osArch = (System.getProperty("os.arch") ?: "").lowercase(Locale.ROOT)

        return when {
            osName.contains("win") -> PlatformInfo(
                zipUrls = listOf(
                    "$CDN_MIRROR_BASE/vosk-win64-$VOSK_VERSION.zip",
                    "$GITHUB_RELEASE_BASE/vosk-win64-$VOSK_VERSION.zip",
                ),
                zipFileName = "vosk-win64-$VOSK_VERSION.zip",
                libName = "libvosk.dll",
            )
            osName.contains("linux") && (osArch == "amd64" || osArch == "x86_64") -> PlatformInfo(
                zipUrls = listOf("$GITHUB_RELEASE_BASE/vosk-linux-x86_64-$VOSK_VERSION.zip"),
                zipFileName = "vosk-linux-x86_64-$VOSK_VERSION.zip",
                libName = "libvosk.so",
            )
            osName.contains("mac") || osName.contains("darwin") -> PlatformInfo(
                zipUrls = listOf("$GITHUB_RELEASE_BASE/vosk-osx-$VOSK_VERSION.zip"),
                zipFileName = "vosk-osx-$VOSK_VERSION.zip",
                libName = "libvosk.dylib",
            )
            else -> throw SeparationException(
                "Vosk 不支持的平台: os.name=$osName, os.arch=$osArch。支持 Windows / Linux-x86_64 / macOS。"
            )
        }
    }

    /**
     * 确保 libvosk 已存在于 [nativeDir]，并将该目录加入 `jna.library.path`。
     *
     * **此方法必须在首次引用任何 `org.vosk.*` 类之前被调用。**
     *
     * @param nativeDir native 库解压目录，不存在时会创建；方法会写入本次解压出的所有文件。
     * @param onProgress 进度回调 `(downloadedBytes, totalBytes)`；totalBytes == -1 表示总大小
     *                   未知，`(0, -1)` 表示即将重试。库文件已存在时以 `(文件大小, 文件大小)` 调用一次。
     * @throws SeparationException 平台不支持 / 下载或解压失败
     */
    public fun ensureLoaded(
        nativeDir: String,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ) {
        val info = detectPlatform()

        val libFile = File(nativeDir, info.libName)
        // An existing regular file named libName is reused without any check of its contents; only
        // when it is absent is the directory created and a zip fetched.
        if (!libFile.isFile) {
            File(nativeDir).mkdirs()
            // 优先尝试从 classpath 内嵌 zip 提取
            if (!extractEmbeddedIfPresent(info, nativeDir, onProgress)) {
                // 无内嵌资源 → 降级到网络下载
                downloadAndExtract(info, nativeDir, onProgress)
            }
        } else {
            onProgress(libFile.length(), libFile.length())
        }

        // 设置全局 JNA 编码，确保中文 UTF-8 模型路径能正确传递给 Vosk 原生层
        System.setProperty("jna.encoding", "UTF-8")

        // 将 nativeDir 加入 jna.library.path（若尚未包含）。
        // 必须在任何 org.vosk.* 类被引用之前生效。
        val nativeDirAbs = File(nativeDir).absolutePath
        // The directory is prepended so JNA searches it first, e.g. an existing "/a:/b" with
        // nativeDir "/x" becomes "/x:/a:/b"; an exact match already in the list leaves the
        // property unchanged.
        val existing = System.getProperty("jna.library.path")
        if (!existing.isNullOrEmpty()) {
            if (!existing.split(File.pathSeparator).contains(nativeDirAbs)) {
                System.setProperty("jna.library.path", nativeDirAbs + File.pathSeparator + existing)
            }
        } else {
            System.setProperty("jna.library.path", nativeDirAbs)
        }
    }

    private fun downloadAndExtract(
        info: PlatformInfo,
        nativeDir: String,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ) {
        // The temporary zip name comes from libName, e.g. "vosk-libvosk.so.zip", the same name the
        // embedded path uses.
        val zipFile = File(nativeDir, "vosk-${info.libName}.zip")
        var lastError: Exception? = null

        for (attempt in 1..MAX_RETRIES) {
            try {
                downloadFromSources(info.zipUrls, zipFile, onProgress)
                extractLib(info, zipFile, nativeDir)
                zipFile.delete()
                return
            } catch (e: Exception) {
                lastError = e
                // Deleting here means the next round starts from an empty file, whether the
                // download or the unpack failed.
                zipFile.delete()
                if (attempt < MAX_RETRIES) {
                    onProgress(0, -1) // 通知 UI 即将重试
                    Thread.sleep(RETRY_INTERVAL_MS)
                }
            }
        }

        // lastError holds only the final round's failure, which downloadFromSources has already
        // wrapped around its last source's error.
        throw SeparationException(
            "Vosk 本地库下载失败（重试 $MAX_RETRIES 次仍未完成）: ${lastError?.message}。" +
                    "请检查网络连接后重试。",
            lastError,
        )
    }

    /**
     * 内嵌资源路径：平台对应的 Vosk 官方 zip 在 classpath 中的位置。
     */
    private fun embeddedResourceName(info: PlatformInfo): String =
        "$EMBEDDED_RESOURCE_DIR/${info.zipFileName}"

    /**
     * 按优先级依次尝试多个下载源，第一个下载成功的即返回。
     *
     * @param urls 下载源 URL 列表（优先级从高到低）
     * @param target 目标文件
     * @param onProgress 进度回调 `(downloadedBytes, totalBytes)`。totalBytes == -1 表示未知
     */
    @Throws(SeparationException::class)
    private fun downloadFromSources(
        urls: List<String>,
        target: File,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ) {
        var lastError: Exception? = null
        // The first URL that completes returns at once; with a Windows source list, a failing
        // first URL falls through to the second one.
        for (url in urls) {
            try {
                downloadFile(url, target, onProgress)
                return // 成功
            } catch (e: Exception) {
                lastError = e
                target.delete() // 清理不完整文件，尝试下一个源
            }
        }
        throw SeparationException(
            "Vosk 本地库所有下载源均失败（已尝试 ${urls.size} 个）: ${lastError?.message}",
            lastError,
        )
    }

    /**
     * APP 内嵌资源提取：从 classpath 中查找平台对应的 zip，提取原生库到 nativeDir。
     *
     * 提取成功返回 `true`；classpath 不存在该资源或提取失败返回 `false`（调用方会降级到网络下载）。
     *
     * 复制内嵌 zip 时按 chunk 上报进度，总大小取自 `available()`。
     */
    private fun extractEmbeddedIfPresent(
        info: PlatformInfo,
        nativeDir: String,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): Boolean {
        val resourceName = embeddedResourceName(info)
        // A null class loader or a missing resource returns false before any temporary file is
        // created.
        val stream = this::class.java.classLoader?.getResourceAsStream(resourceName) ?: return false

        val zipFile = File(nativeDir, "vosk-${info.libName}.zip")
        return runCatching {
            // 将内嵌 zip 复制到临时 zip 文件
            stream.use { input ->
                val total = input.available().toLong() // 近似值
                zipFile.outputStream().use { output -> copyToWithProgress(input, output, total, onProgress) }
            }
            extractLib(info, zipFile, nativeDir)
        }.onFailure {
            println("[VoskNativeLoader] 内嵌 $resourceName 提取失败，回退网络下载: ${it.message}")
        }.isSuccess.also {
            zipFile.delete() // 无论成功失败都清理临时 zip
        }
    }

    /** 将 InputStream 复制到 OutputStream，并每个 chunk 上报进度。 */
    private fun copyToWithProgress(
        input: InputStream,
        output: OutputStream,
        totalBytes: Long,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ) {
        val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
        var bytesRead: Int
        var totalDownloaded = 0L
        // Each chunk of up to 65,536 bytes triggers one callback, e.g. a 200,000-byte stream
        // reports 65,536, 131,072, 196,608 and 200,000.
        while (input.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
            totalDownloaded += bytesRead
            onProgress(totalDownloaded, if (totalBytes > 0) totalBytes else -1L)
        }
        output.flush()
    }

    /**
     * 从单个下载源下载文件。
     *
     * 进度回调报告已下载字节数 `(current, total)`，total == -1 表示总大小未知（chunked）。
     * URL 先经 `DownloadUrls.sanitize` 处理。
     */
    private fun downloadFile(
        url: String,
        target: File,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ) {
        var connection: HttpURLConnection? = null
        try {
            val sanitized = DownloadUrls.sanitize(url)
            connection = (URL(sanitized).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "ZenviBex/1.0")
            }
            // Reading responseCode sends the request; any status other than 200 throws, so the
            // loop in downloadFromSources moves to the next source.
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw SeparationException("Vosk 本地库下载失败：HTTP $code")
            }
            // contentLengthLong is -1 when the server sends no length, which the loop passes on as
            // an unknown total.
            val totalBytes = connection.contentLengthLong

            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    var bytesRead: Int
                    var totalDownloaded = 0L
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalDownloaded += bytesRead
                        onProgress(totalDownloaded, if (totalBytes > 0) totalBytes else -1L)
                    }
                    output.flush()
                }
            }
        } catch (e: SeparationException) {
            // A SeparationException, such as the HTTP status one, is rethrown unchanged so its
            // message is not wrapped twice; other failures, such as IOException, are wrapped with
            // their cause.
            throw e
        } catch (e: Exception) {
            throw SeparationException("Vosk 本地库下载失败: ${e.message}", e)
        } finally {
            // Runs on every path, including the non-200 throw, so no connection is left open.
            connection?.disconnect()
        }
    }

    private fun extractLib(
        info: PlatformInfo,
        zipFile: File,
        nativeDir: String,
    ) {
        var mainLibFound = false
        ZipInputStream(zipFile.inputStream().buffered()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    // Only the part after the last '/' is kept, so nested entries land flat in
                    // nativeDir, e.g. "pkg/libvosk.so" becomes nativeDir/libvosk.so; entries
                    // sharing a base name overwrite each other, and the last one wins.
                    val relativePath = entry.name.substringAfterLast('/')
                    val destFile = File(nativeDir, relativePath)
                    destFile.parentFile?.mkdirs()
                    // Every file entry is written, not only the main library, so any companion
                    // libraries in the zip end up beside it.
                    destFile.outputStream().use { output -> zis.copyTo(output) }
                    if (relativePath == info.libName) mainLibFound = true
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }

        // The check runs after all entries are written, so a zip without libName still leaves its
        // other files in nativeDir before this throws.
        if (!mainLibFound) {
            throw SeparationException(
                "Vosk zip 解压失败：未在 ${zipFile.name} 中找到 ${info.libName}。"
            )
        }
    }
}
