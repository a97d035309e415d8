/*
 * Downloads an engine package from a list of mirror URLs, checks it against an expected SHA-256
 * and moves it into place under the target name. downloadVerified runs up to three rounds. Each
 * round probes the sources, splits the size into byte ranges, runs one pooled task per range that
 * writes a `.part-N` file, then joins those files into `.part` and hashes the result. One
 * AtomicLong, shared by all chunk threads, counts bytes and feeds throttled progress callbacks.
 * Part files stay on disk after a network failure, so the next round or call resumes from their
 * lengths. The top-level helpers split ranges, hash files, parse URL lists and fetch expected
 * digests.
 */
package com.zenvibex.audio.platform

import com.zenvibex.update.DownloadUrls
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.io.BufferedReader
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * 引擎运行包下载器 —— 分块多线程下载 + 进度上报。
 *
 * 按 [chunkCount] 把远端包等分为连续字节范围并发拉取：
 * - **分块断点续传**：每块落自己的 part 文件，断了只续那一块。
 * - **单块失败换源重试**：在可达源间轮换重试，每个源最多 2 次。
 * - **服务端不支持 Range**（返回 200）→ 单线程回落。
 * - **总大小 < [multiThreadThreshold]** → 不启多线程，单线程 + 断点续传。
 * - **进度上报**：聚合所有分块已下字节，约 1 次/秒回调 [VoiceEngineState.Downloading]。
 *
 * 全部分块落盘完成后顺序拼接为合并文件，由 [downloadVerified] 校验 SHA-256 后落为 targetZip。
 *
 * @param sources 源 URL 列表；构造时逐个 `sanitize`。
 * @param chunkCount 分块并发线程数（默认 6）。
 * @param multiThreadThreshold 启用多线程的最小总大小（默认 8MB）。
 */
class EnginePackageDownloader(
    sources: List<String>,
    private val progressSink: (VoiceEngineState.Downloading) -> Unit,
    private val chunkCount: Int = DEFAULT_CHUNK_COUNT,
    private val multiThreadThreshold: Long = DEFAULT_MULTI_THREAD_THRESHOLD
) {
    /**
     * Each URL goes through DownloadUrls.sanitize once, here, so probes, chunk requests and error
     * messages all use the sanitized form.
     */
    private val sources: List<String> = sources.map { DownloadUrls.sanitize(it) }

    init {
        require(sources.isNotEmpty()) { "下载源列表为空" }
        // chunkCount sizes the thread pool and is the divisor in computeChunkRanges, so zero or a
        // negative value is rejected up front.
        require(chunkCount > 0) { "分块数必须为正" }
    }

    /** 单源探测结果。 */
    private data class SourceProbe(val url: String, val supportsRange: Boolean, val totalBytes: Long)

    /** 单个分块：自己的 part 文件 + 字节区间（endInclusive==null 表示开放到文件尾，仅单块回退用）。 */
    private data class ChunkSpec(val partFile: File, val start: Long, val endInclusive: Long?) {
        /**
         * The end is inclusive, so range 4..7 gives 7-4+1 = 4 bytes. Null means an open range, and
         * downloadChunk then never skips the chunk as already complete.
         */
        fun lengthOrNull(): Long? = endInclusive?.let { it - start + 1 }
    }

    /**
     * 下载到 [targetZip]（先写 part 文件），返回合并后的文件。
     *
     * 启多线程时把远端包分成多块并发下载；所有块落盘后顺序合并。
     * 不支持 Range / 包太小时退化为单线程。本方法不做校验，由 [downloadVerified] 负责。
     *
     * @throws IOException 所有源/重试内包不可达时抛出。
     */
    private fun download(targetZip: File): File {
        // Results stay in source order, with unreachable sources dropped.
        val probes = probeSources()
        if (probes.isEmpty()) throw IOException("所有下载源均不可达：${sources.joinToString()}")

        // 仅用「支持 Range」的源做分块（保证各块能对同一文件取区间）
        val rangeProbes = probes.filter { it.supportsRange && it.totalBytes > 0 }
        // Only the first Range-capable probe's size is compared with the threshold. With the
        // default 8 MiB threshold, a 5 MiB package stays single-threaded even when every source
        // supports Range.
        val useMultiThread = rangeProbes.isNotEmpty() && rangeProbes.first().totalBytes >= multiThreadThreshold
        // In single mode the size can be -1 when a 200 probe had no Content-Length, which makes
        // the single range open-ended below.
        val totalBytes = if (useMultiThread) rangeProbes.first().totalBytes else probes.first().totalBytes
        // Single mode rotates over every reachable source, including sources that ignored Range.
        val chunkSources = if (useMultiThread) rangeProbes.map { it.url } else probes.map { it.url }

        // Chunk file names depend only on the index, so a rerun with the same size and chunk count
        // finds the same files and resumes them.
        val specs: List<ChunkSpec> = if (useMultiThread) {
            computeChunkRanges(totalBytes, chunkCount).mapIndexed { index, range ->
                ChunkSpec(File(targetZip.parentFile, "${targetZip.name}.part-$index"), range.first, range.last)
            }
        } else {
            // 单块：已知总大小时为整文件区间，否则开放区间。
            val end = if (totalBytes > 0) totalBytes - 1 else null
            listOf(ChunkSpec(File(targetZip.parentFile, "${targetZip.name}.part-0"), 0L, end))
        }

        // 认养上一次单线程下载留下的 targetZip.part 断点（非空才认养）。
        adoptLegacyPartFile(targetZip, specs.first().lengthOrNull())

        // 进度：跨块共享已下字节计数（含各块既有断点）
        val done = AtomicLong(specs.sumOf { if (it.partFile.isFile) it.partFile.length() else 0L })

        // One thread per chunk, capped by chunkCount, so no task waits in a queue.
        val pool = Executors.newFixedThreadPool(minOf(specs.size, chunkCount))
        try {
            // Each task writes only its own part file; `done` is the only mutable state the tasks
            // share.
            val futures = specs.map { spec ->
                pool.submit { downloadChunk(spec, totalBytes, chunkSources, done) }
            }
            // Futures are awaited in index order. The first failure met ends the loop, and the
            // finally still waits for the other tasks.
            futures.forEach { future ->
                try {
                    future.get()
                } catch (e: ExecutionException) {
                    // Unwrapping lets a chunk's IOException reach downloadVerified as an
                    // IOException, which keeps the part files for resuming.
                    throw (e.cause as? Exception) ?: e
                }
            }
        } finally {
            // shutdown stops new submissions; awaitTermination then blocks until every running
            // chunk task returns.
            pool.shutdown()
            // 等仍在下载的分块任务结束，免得它们在下一轮写入或删除同一批 part 文件时继续追加
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)
        }

        // 合并 part 文件 → targetZip.part，删除各块文件
        val mergeFile = File(targetZip.parentFile, "${targetZip.name}.part")
        // With one chunk a rename replaces the copy, so no second full-size file is written.
        if (specs.size == 1) {
            // 单块：直接转正
            if (mergeFile.exists()) mergeFile.delete()
            // A failed rename throws IllegalStateException, which downloadVerified answers by
            // deleting the chunk files.
            check(specs.first().partFile.renameTo(mergeFile)) { "合并落盘失败" }
        } else {
            // The list is in index order and computeChunkRanges returns ascending, contiguous
            // ranges, so concatenation restores byte order.
            mergeChunkFiles(specs.map { it.partFile }, mergeFile)
        }
        // The prefix `.part-` does not match the merged `.part` file, so only the chunk files go.
        cleanupChunkFiles(targetZip)

        // 保证至少一次完成回调
        if (totalBytes > 0) {
            // The final report shows the full size with zero speed and ETA. It is skipped when the
            // size is unknown.
            progressSink(VoiceEngineState.Downloading(totalBytes, totalBytes, 0L, 0L))
        }
        return mergeFile
    }

    /** 下载 → 算 SHA-256 校验 → 落正式 .zip（分块多线程 + 断点续传）。 */
    fun downloadVerified(targetZip: File, expectedSha256: String): File {
        var lastError: Exception? = null
        // 允许重试 3 轮（每轮 download 内已含换源重试 2 轮）
        repeat(DOWNLOAD_ROUNDS) {
            try {
                // Every round probes again. Chunks whose part file already has the expected length
                // are skipped, so a retry fetches only the missing bytes.
                val part = download(targetZip)
                val actual = sha256OfFile(part)
                // The comparison ignores case, so an uppercase digest matches the lowercase hex
                // from sha256OfFile.
                if (!actual.equals(expectedSha256, ignoreCase = true)) {
                    // 校验失败：清理分块文件，重新下载
                    cleanupChunkFiles(targetZip)
                    // The merged file is deleted as well, so the next round downloads every byte
                    // again.
                    part.delete()
                    throw IllegalStateException(
                        "SHA-256 校验失败（期望 ${expectedSha256.take(HASH_PREFIX_LEN)}…，实际 ${actual.take(HASH_PREFIX_LEN)}…），已下载数据损坏"
                    )
                }
                // 校验通过，重命名为正式 .zip
                if (targetZip.exists()) targetZip.delete()
                // A failed rename throws IllegalStateException, which the generic catch below
                // handles.
                check(part.renameTo(targetZip)) { "下载文件落盘失败" }
                // repeat is inline, so this return leaves downloadVerified directly.
                return targetZip
            } catch (e: IOException) {
                // Chunk files are kept here, so the next round resumes them.
                lastError = e // 网络瞬态，下一轮再试
            } catch (e: Exception) {
                lastError = e
                // Hash mismatches, failed renames and other non-IO failures drop the chunk files,
                // so the next round starts from zero.
                cleanupChunkFiles(targetZip)
            }
        }
        // Thrown only after every round has failed; it carries the last cause.
        throw TrainingException("引擎包下载失败（已重试 3 轮）：${lastError?.message}", lastError)
    }

    /**
     * 逐源探测总大小 + 是否支持 Range。单个源探测失败不中止整个下载：
     * 跳过该源，只要还有任一源可达即继续。
     *
     * @return 可达源探测结果；全失败返回空列表（由 download() 抛 IOException）。
     */
    private fun probeSources(): List<SourceProbe> = sources.mapNotNull { url -> probeSource(url) }

    /** 单源探测：发 Range: bytes=0-0 的 GET，从 200 的 Content-Length 或 206 的 Content-Range 取总大小。 */
    private fun probeSource(url: String): SourceProbe? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = PROBE_READ_TIMEOUT_MS
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "ZenviBex/1.0")
                // A one-byte request tells the two cases apart: 206 shows Range support and
                // carries the total in Content-Range, while 200 means the header was ignored.
                setRequestProperty("Range", "bytes=0-0")
            }
            when (conn.responseCode) {
                HttpURLConnection.HTTP_OK ->
                    SourceProbe(url, supportsRange = false, totalBytes = conn.contentLengthLong)
                HttpURLConnection.HTTP_PARTIAL -> {
                    // Content-Range: "bytes 0-0/123456" → 123456
                    val total = conn.getHeaderField("Content-Range")
                        ?.substringAfterLast('/')?.toLongOrNull()
                    // "bytes 0-0/123456" yields 123456. A missing, non-numeric or non-positive
                    // total drops this source.
                    if (total != null && total > 0) SourceProbe(url, true, total) else null
                }
                else -> null
            }
        } catch (ignored: Exception) {
            // TLS/DNS/TCP/超时/代理拦截 等任何异常 → 跳过该源（由调用方换源）
            null
        } finally {
            // Runs on success, on a null result and on an exception alike.
            conn?.disconnect()
        }
    }

    /** 下载单块到自己的 part 文件，含断点续传 + 本块内换源重试。字节累加进 [done]。 */
    private fun downloadChunk(
        spec: ChunkSpec, totalBytes: Long, chunkSources: List<String>, done: AtomicLong
    ) {
        val expected = spec.lengthOrNull()
        // 本块已完整下载 → 跳过（其长度已计入 done，无需重下）
        if (expected != null && spec.partFile.isFile && spec.partFile.length() == expected) return

        // With 3 sources that gives 6 attempts in the order a, b, c, a, b, c.
        val maxAttempts = chunkSources.size * ATTEMPTS_PER_SOURCE
        var lastError: IOException? = null
        repeat(maxAttempts) { attempt ->
            val url = chunkSources[attempt % chunkSources.size]
            try {
                // Every attempt measures the part file again, so bytes written by a failed attempt
                // are kept and the next source continues after them.
                attemptChunkDownload(spec, url, totalBytes, done)
                // Returns from downloadChunk from inside the inline repeat.
                return
            } catch (e: IOException) {
                lastError = e
            }
        }
        // Propagates through the future to download and, from there, to downloadVerified.
        throw IOException("分块 ${spec.partFile.name} 下载失败（已换源重试 $maxAttempts 次）：${lastError?.message}", lastError)
    }

    /** 单块单次尝试：Range 下载（断点续传，从 part 文件现长起）+ 进度上报。 */
    private fun attemptChunkDownload(
        spec: ChunkSpec, url: String, totalBytes: Long, done: AtomicLong
    ) {
        // 断点续传起点 = 本块 part 文件现长；区间起点 = 块起点
        val resumeOffset = if (spec.partFile.isFile) spec.partFile.length() else 0L
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "ZenviBex/1.0")
                // A chunk starting at 4000000 with 1000 bytes on disk asks for
                // "bytes=4001000-end"; an open range leaves the end empty.
                setRequestProperty("Range", "bytes=${spec.start + resumeOffset}-${spec.endInclusive ?: ""}")
            }
            val code = conn.responseCode
            // 206 = 续传；200 仅当本块从文件头起且覆盖整个文件（开放区间或终点为文件尾）时可接受，
            // 此时整个文件从头重下，已有断点作废
            val rangeWorked = code == HttpURLConnection.HTTP_PARTIAL ||
                (code == HttpURLConnection.HTTP_OK && spec.start == 0L &&
                    (spec.endInclusive == null || (totalBytes > 0 && spec.endInclusive == totalBytes - 1)))
            if (!rangeWorked) {
                // 服务端未按本块区间返回 → 本源本块无望，抛错换源
                throw IOException("HTTP $code（源拒绝 Range 请求）")
            }

            // Append only on 206 so resumed bytes stay in front. A 200 carries the whole file from
            // its first byte, so the part file is truncated and its old bytes leave the progress count.
            if (code == HttpURLConnection.HTTP_OK) done.addAndGet(-resumeOffset)
            // The second argument chooses append on 206 and truncate on 200.
            FileOutputStream(spec.partFile, code == HttpURLConnection.HTTP_PARTIAL).use { out ->
                conn.inputStream.use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var read: Int
                    // Zero makes the first read report at once, with speed 0.
                    var lastReportTime = 0L
                    // The baseline comes from the shared counter, so speed covers bytes from all
                    // chunks.
                    var lastReportBytes = done.get()
                    while (input.read(buffer).also { read = it } != -1) {
                        out.write(buffer, 0, read)
                        done.addAndGet(read.toLong())
                        val now = System.currentTimeMillis()
                        // 约 1 次/秒上报聚合进度（跨块总量 / 总大小）
                        if (now - lastReportTime >= REPORT_INTERVAL_MS) {
                            val current = done.get()
                            // Example: 2097152 new bytes over 1000 ms gives 2097152 * 1000 / 1000
                            // = 2097152 bytes per second.
                            val speed = if (lastReportTime > 0) {
                                (current - lastReportBytes) * MILLIS_PER_SECOND / (now - lastReportTime)
                            } else 0L
                            val totalShown = if (totalBytes > 0) totalBytes else -1L
                            // The ETA is in seconds; 10485760 bytes left at 2097152 per second
                            // gives 5.
                            val eta = if (speed > 0 && totalBytes > 0) (totalBytes - current) / speed else -1L
                            // Called from worker threads, possibly from several chunks within the
                            // same second.
                            progressSink(VoiceEngineState.Downloading(current, totalShown, speed, eta))
                            lastReportTime = now
                            lastReportBytes = current
                        }
                    }
                    out.flush()
                }
            }
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * 旧断点认养（兼容单线程下载留下的 targetZip`.part`）：
     * - 旧 `.part` 不存在或为空 → 不处理；
     * - 已存在 targetZip`.part-0` → 删除旧 `.part`；
     * - 否则（超过首块长度时先截断）重命名为 targetZip`.part-0`，作为首块断点。
     *
     * @param firstChunkCapacity 首块字节长度；null 表示不限，用于截断旧 partial。
     */
    private fun adoptLegacyPartFile(targetZip: File, firstChunkCapacity: Long?) {
        // This is the same name download later uses for the merged file.
        val legacy = File(targetZip.parentFile, "${targetZip.name}.part")
        if (!legacy.isFile || legacy.length() == 0L) return
        // 已有新格式首块断点时，旧 .part 作废
        val firstChunk = File(targetZip.parentFile, "${targetZip.name}.part-0")
        // A chunk 0 in the new format wins, and the old file is dropped.
        if (firstChunk.isFile) {
            legacy.delete()
            return
        }
        // Example: 8388608 bytes in 6 chunks gives a first chunk of 1398102 bytes, so a
        // 3000000-byte legacy file is cut to 1398102. In single open-range mode the capacity is
        // null and nothing is cut.
        if (firstChunkCapacity != null && legacy.length() > firstChunkCapacity) {
            // 旧 partial 超过首块长度，截断到首块长度
            RandomAccessFile(legacy, "rw").use { raf ->
                raf.setLength(firstChunkCapacity)
            }
        }
        // A failed move throws IllegalStateException, which makes downloadVerified delete the
        // chunk files.
        check(legacy.renameTo(firstChunk)) { "旧断点文件迁移失败" }
    }

    /** 顺序拼接各分块 part 文件成一个合并文件。 */
    private fun mergeChunkFiles(partFiles: List<File>, mergeFile: File) {
        // Opening without append truncates any earlier merged file.
        FileOutputStream(mergeFile).use { out ->
            partFiles.forEach { part ->
                part.inputStream().use { input -> input.copyTo(out, bufferSize = BUFFER_SIZE) }
            }
        }
    }

    /** 删除本包的所有分块文件（`.part-0..n`）。 */
    private fun cleanupChunkFiles(targetZip: File) {
        val prefix = "${targetZip.name}.part-"
        // listFiles returns null when the directory cannot be listed, and the safe calls then skip
        // deletion.
        targetZip.parentFile?.listFiles { f ->
            f.name.startsWith(prefix)
        }?.forEach { it.delete() }
    }
}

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
    // Example: 10 bytes in 6 chunks is below 12, so the result is the single range 0..9.
    if (totalBytes < chunkCount * 2L) return listOf(0L until totalBytes)
    val base = totalBytes / chunkCount
    // Example: 20 bytes in 6 chunks gives base 3 and remainder 2, so the lengths are 4, 4, 3, 3,
    // 3, 3 and the ranges 0..3, 4..7, 8..10, 11..13, 14..16, 17..19.
    val remainder = totalBytes % chunkCount
    var start = 0L
    return (0 until chunkCount).map { index ->
        val length = base + if (index < remainder) 1L else 0L
        // `until` excludes its end, so range.last is the inclusive byte index that download passes
        // on as endInclusive.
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
            // Reads in BUFFER_SIZE pieces, so memory use does not grow with file size.
            val read = input.read(buffer)
            if (read == -1) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters.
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
        // The manifest URL is the source string with ".sha256" appended.
        val checksumUrl = "${source}.sha256"
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(checksumUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = PROBE_READ_TIMEOUT_MS
                instanceFollowRedirects = true
            }
            // Any status other than 200 counts as a failure for this source, and the loop moves
            // on.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            val firstLine = connection.inputStream.bufferedReader().readLine()?.trim()
            // Only the first whitespace-separated token of the first line is kept and lowercased;
            // a file name after the hash is ignored.
            val hash = firstLine?.split(Regex("\\s+"))?.first()?.lowercase()
            // An empty manifest is recorded and the next source is tried instead of returning.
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
    // Reached only when no source gave a non-blank hash.
    throw TrainingException("SHA-256 清单下载失败（所有源均不可用）：${lastError?.message}", lastError)
}

// 引擎下载的网络常量
private const val CONNECT_TIMEOUT_MS = 30_000

/**
 * Ten minutes without data before a chunk read times out; probes use the shorter value below.
 */
private const val READ_TIMEOUT_MS = 600_000
private const val PROBE_READ_TIMEOUT_MS = 30_000
/**
 * 128 KiB, shared by chunk reads, merge copies and hashing.
 */
private const val BUFFER_SIZE = 128 * 1024
private const val REPORT_INTERVAL_MS = 1_000L
private const val MILLIS_PER_SECOND = 1_000L
/**
 * Number of hash characters shown in the mismatch message.
 */
private const val HASH_PREFIX_LEN = 16
private const val USER_AGENT = "ZenviBex/1.0"

// 下载过程中的合并文件与分块文件后缀
private const val PART_SUFFIX = ".part"
private const val CHUNK_FILE_SUFFIX = ".part-"

private const val DEFAULT_CHUNK_COUNT = 6
/**
 * 8 MiB.
 */
private const val DEFAULT_MULTI_THREAD_THRESHOLD = 8L * 1024 * 1024
private const val DOWNLOAD_ROUNDS = 3
/**
 * Attempts per source inside one chunk, multiplied by the number of sources.
 */
private const val ATTEMPTS_PER_SOURCE = 2
