package com.zenvibex.audio.platform

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

// =====================================================================
//  模型/引擎包下载的纯函数
// =====================================================================

/**
 * 解析引擎主地址列表。
 *
 * 多个地址以逗号、分号或换行分隔；只保留 http:// 或 https:// 开头的地址。
 */
fun parseEngineUrlList(raw: String): List<String> =
    raw.split(',', ';', '\n', '\r')
        .map { it.trim() }
        .filter { it.startsWith("http://") || it.startsWith("https://") }

/**
 * 计算分块 Range 切分方案。
 *
 * - 每块 floor(总大小/块数) 字节，余数的字节依次分给前面的块（各多 1 字节）；
 * - 总大小过小（< chunkCount*2）时不分块，整包一次下载；
 * - 返回的 LongRange 是「字节闭区间」语义，可直接填入 HTTP `Range: bytes=start-end`。
 *
 * 区间两两无重叠、首尾相接、并集精确等于 [0, totalBytes)。
 */
fun computeChunkRanges(totalBytes: Long, chunkCount: Int): List<LongRange> {
    require(totalBytes > 0L) { "总大小必须为正" }
    require(chunkCount > 0) { "分块数必须为正" }
    if (totalBytes < chunkCount * 2L) return listOf(0L until totalBytes)
    val base = totalBytes / chunkCount
    val remainder = totalBytes % chunkCount
    var start = 0L
    return (0 until chunkCount).map { index ->
        val length = base + if (index < remainder) 1L else 0L
        val range = start until (start + length)
        start += length
        range
    }
}

/**
 * 流式计算文件 SHA-256（小写十六进制）——大文件下载校验不能一次性载入内存。
 */
fun sha256OfFile(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * 获取 ZIP 包的期望 SHA-256。
 *
 * 从每个源地址旁边的 `.sha256` 清单文件读取期望值，再把下载到的 ZIP 用
 * [sha256OfFile] 算实际值比对。
 *
 * 清单约定：
 *  - 第一行第一个 token 是 SHA-256（转为小写），后续 token / 换行忽略；
 *  - 与 ZIP 同源；
 *  - 按传入顺序逐个尝试，第一个能下到的非空 hash 即返回。
 *
 * 全部失败时抛出 [TrainingException]，携带最后一个错误。
 */
fun fetchExpectedSha256(sources: List<String>): String {
    var lastError: Exception? = null
    for (source in sources) {
        val checksumUrl = "${source}.sha256"
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(checksumUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = PROBE_READ_TIMEOUT_MS
                instanceFollowRedirects = true
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            val firstLine = connection.inputStream.bufferedReader().readLine()?.trim()
            val hash = firstLine?.split(Regex("\\s+"))?.first()?.lowercase()
            if (hash.isNullOrBlank()) {
                lastError = TrainingException("SHA-256 清单内容为空")
            } else {
                return hash
            }
        } catch (error: Exception) {
            lastError = error
        } finally {
            connection?.disconnect()
        }
    }
    throw TrainingException("SHA-256 清单下载失败（所有源均不可用）：${lastError?.message}", lastError)
}

// 引擎下载的网络常量
private const val CONNECT_TIMEOUT_MS = 30_000

private const val READ_TIMEOUT_MS = 600_000
private const val PROBE_READ_TIMEOUT_MS = 30_000
private const val BUFFER_SIZE = 128 * 1024
private const val REPORT_INTERVAL_MS = 1_000L
private const val MILLIS_PER_SECOND = 1_000L
private const val HASH_PREFIX_LEN = 16
private const val USER_AGENT = "ZenviBex/1.0"

// 下载过程中的合并文件与分块文件后缀
private const val PART_SUFFIX = ".part"
private const val CHUNK_FILE_SUFFIX = ".part-"

private const val DEFAULT_CHUNK_COUNT = 6
private const val DEFAULT_MULTI_THREAD_THRESHOLD = 8L * 1024 * 1024
private const val DOWNLOAD_ROUNDS = 3
private const val ATTEMPTS_PER_SOURCE = 2
