/*
 * Finds speech regions in mono float audio with an ONNX voice-activity model, and fetches that
 * model over HTTP when it is not on disk. The constructor opens an ONNX Runtime session from a
 * model path, so the companion's ensureModel (or another source of the file) has to supply that
 * path first. detect resamples to 16 kHz and runs 512-sample chunks through inferFrame, carrying
 * the recurrent h/c state from one chunk to the next. It then turns runs of speech chunks into
 * millisecond segments and tidies them with mergeAndRescueSegments. close clears the session, and
 * detect throws after that.
 */
package com.zenvibex.audio.platform

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import com.zenvibex.update.DownloadUrls
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.FloatBuffer
import kotlin.math.min

/**
 * 基于 Silero VAD 的语音活动检测（ONNX Runtime CPU 推理）
 */
class VoiceActivityDetector(modelPath: String) : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    /**
     * Volatile so that a close on one thread is seen by a later detect on another, which then
     * throws instead of using a closed session.
     */
    @Volatile
    private var session: OrtSession? = null

    init {
        val options = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
            setMemoryPatternOptimization(true)
            val cores = Runtime.getRuntime().availableProcessors()
            // Leaves one core free but keeps between 2 and 8 threads: 4 cores gives 3, 1 core
            // gives 2, 16 cores gives 8.
            val threads = minOf(maxOf(cores - 1, 2), 8)
            setInterOpNumThreads(1)
            setIntraOpNumThreads(threads)
        }
        session = env.createSession(modelPath, options)
    }

    /**
     * 检测音频中的语音段落
     * @param samples 音频采样数据（单声道）
     * @param sampleRate 采样率（会自动重采样到 16kHz）
     * @return 语音段落列表
     */
    fun detect(samples: FloatArray, sampleRate: Int): List<VadSegment> {
        // The session is read once into a local, so a close that runs during this call does not
        // make it null partway through the loop.
        val s = session ?: throw IllegalStateException("VoiceActivityDetector 已关闭")
        if (samples.isEmpty()) return emptyList()

        // 重采样到 16kHz（模型输入采样率）
        val srcSamples = resampleLinear(samples, sampleRate, MODEL_SAMPLE_RATE)
        if (srcSamples.isEmpty()) return emptyList()

        // 512 * 1000 / 16000 = 32 ms per chunk, exactly, so the integer division loses nothing.
        val msPerFrame = (CHUNK_SIZE * 1000L) / MODEL_SAMPLE_RATE
        // Rounds up so a trailing partial chunk still gets a frame, for example 1000 samples gives
        // (1000 + 511) / 512 = 2 frames.
        val numFrames = (srcSamples.size + CHUNK_SIZE - 1) / CHUNK_SIZE
        val speechFrames = BooleanArray(numFrames)

        // 状态：h 和 c 各为 [2, 1, 64] 展平的 FloatArray
        var h = FloatArray(STATE_SIZE)
        // h and c start at zero on every detect call, so no state carries over between calls, only
        // between chunks within one call.
        var c = FloatArray(STATE_SIZE)

        // 预分配 chunk 缓冲区，避免循环内反复分配
        val chunkBuffer = FloatArray(CHUNK_SIZE)

        for (frameIdx in 0 until numFrames) {
            val chunkStart = frameIdx * CHUNK_SIZE
            val chunkEnd = min(chunkStart + CHUNK_SIZE, srcSamples.size)
            // 清零后拷贝（末尾自动补零，无需额外分配）
            chunkBuffer.fill(0f)
            // The last chunk copies fewer than 512 samples, and the fill above leaves the rest as
            // zeros, which pads it with silence.
            System.arraycopy(srcSamples, chunkStart, chunkBuffer, 0, chunkEnd - chunkStart)

            val prob = inferFrame(s, chunkBuffer, h, c)
            // The comparison is strict, so a probability of exactly 0.5 counts as non-speech.
            speechFrames[frameIdx] = prob > THRESHOLD
        }

        // 合并相邻语音帧为段落
        val rawSegments = mutableListOf<VadSegment>()
        // -1 means no open segment; a segment ends at the start time of the first non-speech
        // frame, for example flags F,T,T,F give 32 to 96 ms.
        var segStartFrame = -1
        for (i in 0 until numFrames) {
            if (speechFrames[i]) {
                if (segStartFrame == -1) segStartFrame = i
            } else {
                if (segStartFrame != -1) {
                    rawSegments.add(
                        VadSegment(
                            startMs = segStartFrame.toLong() * msPerFrame,
                            endMs = i.toLong() * msPerFrame
                        )
                    )
                    segStartFrame = -1
                }
            }
        }
        // 处理最后一个段落
        if (segStartFrame != -1) {
            // A run that reaches the last frame is closed at numFrames * 32 ms, which can run past
            // the real audio length because of the zero padding.
            rawSegments.add(
                VadSegment(
                    startMs = segStartFrame.toLong() * msPerFrame,
                    endMs = numFrames.toLong() * msPerFrame
                )
            )
        }

        // The raw segments are already in time order and do not overlap, which the merge passes
        // rely on.
        return mergeAndRescueSegments(rawSegments)
    }

    override fun close() {
        val s = session
        // The field is cleared before the close call so that new detect calls fail fast, and
        // runCatching swallows any error from closing.
        session = null
        runCatching { s?.close() }
    }

    /**
     * ONNX 推理单帧
     * @param h 输入隐藏状态（每次推理后原地更新）
     * @param c 输入细胞状态（每次推理后原地更新）
     */
    private fun inferFrame(
        s: OrtSession,
        chunkData: FloatArray,
        h: FloatArray,
        c: FloatArray
    ): Float {
        // 输入 tensor: [1, CHUNK_SIZE]
        val inputBuffer = FloatBuffer.wrap(chunkData)
        // The tensor is built from the shared chunk buffer, which detect overwrites for the next
        // chunk, so it is used only within this call.
        val inputTensor = OnnxTensor.createTensor(env, inputBuffer, longArrayOf(1, CHUNK_SIZE.toLong()))

        // 隐藏状态 tensor: [2, 1, 64]
        val hBuffer = FloatBuffer.wrap(h)
        val hTensor = OnnxTensor.createTensor(env, hBuffer, longArrayOf(2, 1, 64))

        val cBuffer = FloatBuffer.wrap(c)
        val cTensor = OnnxTensor.createTensor(env, cBuffer, longArrayOf(2, 1, 64))

        // 采样率 tensor：int64 标量
        val srTensor = OnnxTensor.createTensor(env, MODEL_SAMPLE_RATE.toLong())

        // These keys must match the model's input names exactly, or run fails.
        val inputs = mapOf(
            "input" to inputTensor,
            "sr" to srTensor,
            "h" to hTensor,
            "c" to cTensor
        )

        val output = s.run(inputs)
        try {
            // 语音概率取输出的第一个值
            val outputTensor = output.get("output").get() as OnnxTensor
            // Only the first value of the output is read as the speech probability for this chunk.
            val prob = outputTensor.floatBuffer.get(0)

            // 原地更新状态（避免新数组分配）
            val hnTensor = output.get("hn").get() as OnnxTensor
            // A bulk get fills all 128 floats of h in place, so detect's arrays carry the new
            // state into the next chunk.
            hnTensor.floatBuffer.get(h)

            val cnTensor = output.get("cn").get() as OnnxTensor
            cnTensor.floatBuffer.get(c)

            return prob
        } finally {
            // The output and all four input tensors are closed after each chunk, so native memory
            // does not build up over long audio.
            output.close()
            inputTensor.close()
            hTensor.close()
            cTensor.close()
            srTensor.close()
        }
    }

    /** 线性插值重采样（无外部依赖） */
    private fun resampleLinear(input: FloatArray, inputRate: Int, outputRate: Int): FloatArray {
        // Returns the same array instance rather than a copy when no resampling is needed, or when
        // either rate is not positive.
        if (inputRate == outputRate || input.isEmpty()) return input
        if (inputRate <= 0 || outputRate <= 0) return input
        val ratio = outputRate.toDouble() / inputRate
        // 48000 Hz input gives a ratio of 1/3, so 48000 samples become 16000, and a very short
        // input can round down to 0, which detect treats as no speech.
        val outputLen = (input.size * ratio).toInt()
        if (outputLen <= 0) return FloatArray(0)
        val output = FloatArray(outputLen)
        for (i in output.indices) {
            // Maps each output index back to a fractional source position, for example at 44100 Hz
            // output index 1 maps to about 2.756, mixing input[2] at 0.244 and input[3] at 0.756.
            val srcIdx = i / ratio
            val idx0 = srcIdx.toInt().coerceAtLeast(0)
            // Positions at or past the last source sample have no right neighbour, so they repeat
            // that sample.
            if (idx0 >= input.size - 1) {
                output[i] = input[input.size - 1]
            } else {
                val frac = (srcIdx - idx0).toFloat()
                output[i] = input[idx0] * (1f - frac) + input[idx0 + 1] * frac
            }
        }
        return output
    }

    companion object {
        /** Silero VAD ONNX 模型直链（CDN 优先，GitHub raw 兜底） */
        const val MODEL_URL_GITHUB =
            "https://raw.githubusercontent.com/snakers4/silero-vad/master/src/silero_vad/data/silero_vad.onnx"
        /**
         * The first entry of MODEL_SOURCES, so it is tried before the GitHub raw URL.
         */
        const val MODEL_URL_CDN = "https://dl.model-mirror.example/dl/models/silero_vad.onnx"

        /** 多源候选列表（按顺序尝试，CDN 优先，GitHub raw 兜底） */
        internal val MODEL_SOURCES = listOf(
            MODEL_URL_CDN,
            MODEL_URL_GITHUB
        )

        /** 公开常量：模型大小（~2MB） */
        const val MODEL_SIZE: Long = 2_000_000L

        /** Silero VAD 固定参数 */
        val CHUNK_SIZE = 512          // 32ms @ 16kHz
        /**
         * Applied to each 32 ms chunk separately; MIN_SEGMENT_MS and MERGE_GAP_MS are applied
         * later, to whole segments.
         */
        val THRESHOLD = 0.5f           // 语音概率阈值
        val MIN_SEGMENT_MS = 500L      // 最小段落时长（ms）
        val MERGE_GAP_MS = 300L        // 段落合并间隔（ms）

        private const val MODEL_SAMPLE_RATE = 16000   // 模型输入采样率
        private const val MODEL_FILENAME = "silero_vad.onnx"
        /**
         * Gives 128 floats, the flattened size of the [2, 1, 64] shape used for the h and c
         * tensors.
         */
        private const val STATE_SIZE = 2 * 1 * 64     // h/c 状态大小

        /** 下载连接超时 30s，读取超时 10 分钟 */
        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val READ_TIMEOUT_MS = 600_000
        private const val DOWNLOAD_BUFFER_SIZE = 65536

        /** 失败后重试：每 2 秒一次，最多 3 次。
         *  3 次仍失败则放弃并把最后一次失败原因 throw 给上层。*/
        private const val MAX_RETRIES = 3
        private const val RETRY_INTERVAL_MS = 2_000L

        /**
         * 确保 Silero VAD 模型已下载（多源依次尝试：CDN → GitHub，每源最多 3 次，间隔 2 秒）
         * @param modelsDir 模型存储目录
         * @return 模型文件绝对路径
         * @throws RuntimeException 所有源重试后仍全部失败
         */
        fun ensureModel(modelsDir: String): String {
            val dir = File(modelsDir).also { it.mkdirs() }
            val modelFile = File(dir, MODEL_FILENAME)

            // Any existing file of at least 1,000,000 bytes counts as complete, and isReady uses
            // the same size check.
            if (modelFile.exists() && modelFile.length() >= 1_000_000) {
                return modelFile.absolutePath
            }

            // 多源串行尝试：任一成功即返回，全部失败则抛出最后一次错误
            var lastError: Exception? = null
            // Sources are tried in list order, and each gets up to three attempts through
            // downloadWithResume; a partial file over 500,000 bytes left by one source is resumed
            // with a Range request to the next source.
            for (url in MODEL_SOURCES) {
                try {
                    downloadWithResume(url, modelFile)
                    return modelFile.absolutePath
                } catch (e: RuntimeException) {
                    lastError = e
                    // 继续尝试下一个源
                }
            }
            // lastError is null only when MODEL_SOURCES is empty, and in that case the fallback
            // message is thrown.
            throw lastError
                ?: RuntimeException("Silero VAD 模型下载失败：无可用分发源")
        }

        /** 模型是否已就绪 */
        fun isReady(modelsDir: String): Boolean {
            val modelFile = File(modelsDir, MODEL_FILENAME)
            return modelFile.exists() && modelFile.length() >= 1_000_000
        }

        /**
         * 单源下载循环：最多 MAX_RETRIES 次，间隔 RETRY_INTERVAL_MS。
         *
         * 任一次成功立即返回；全部失败后抛出携带最后一次错误的 RuntimeException。
         */
        private fun downloadWithResume(url: String, target: File) {
            var retryCount = 0
            var lastError: Exception? = null
            // Three attempts with two 2-second sleeps between them, so each source waits at most 4
            // seconds in total before giving up.
            while (retryCount < MAX_RETRIES) {
                try {
                    downloadFileWithResume(url, target)
                    return
                } catch (e: Exception) {
                    lastError = e
                    // 半成品太小删除，下次重试重新下载
                    if (target.exists() && target.length() < 500_000) {
                        // Keeps partial files of 500,000 bytes or more, so the next attempt can
                        // resume them with a Range header.
                        target.delete()
                    }
                    retryCount++
                    if (retryCount < MAX_RETRIES) {
                        // There is no sleep after the final failure, so the exception comes
                        // straight after the third attempt.
                        Thread.sleep(RETRY_INTERVAL_MS)
                    }
                }
            }
            throw RuntimeException(
                "Silero VAD 模型下载失败（重试 $MAX_RETRIES 次仍未完成）: ${lastError?.message}",
                lastError
            )
        }

        /**
         * 单次下载连接 + 流传输（含 Range 续传支持）。
         * 失败时抛出异常；上层负责重试策略。
         */
        private fun downloadFileWithResume(url: String, target: File) {
            val sanitizedUrl = DownloadUrls.sanitize(url)
            val connection = (URL(sanitizedUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "ZenviBex/1.0")
                // Asks only for the bytes not yet on disk, for example an 800,000-byte file sends
                // "bytes=800000-".
                if (target.exists() && target.length() > 0) {
                    setRequestProperty("Range", "bytes=${target.length()}-")
                }
            }
            try {
                val code = connection.responseCode
                val supportsResume = code == HttpURLConnection.HTTP_PARTIAL
                if (code != HttpURLConnection.HTTP_OK &&
                    code != HttpURLConnection.HTTP_PARTIAL
                ) {
                    throw RuntimeException("Silero VAD 下载失败：HTTP $code")
                }
                // 续传成功 → append；非续传或 200 → 重写
                val append = supportsResume && target.exists()
                // A 200 reply carries the whole file, so any partial file is deleted and the file
                // is written again from the start; only a 206 reply appends.
                if (!append && target.exists()) {
                    target.delete()
                }
                connection.inputStream.use { input ->
                    FileOutputStream(target, append).use { output ->
                        val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                        }
                        output.flush()
                    }
                }
            } finally {
                connection.disconnect()
            }
        }

        /** 短段落并入邻段的最大间隔：超过此值则不合并 */
        private val SHORT_SEGMENT_FOLD_MAX_GAP_MS = 2000L

        /**
         * 段落合并 + 短段落挽救：
         * 1. 先按 [MERGE_GAP_MS] 合并相邻小段落
         * 2. 再二次遍历：若合并后某段仍 < [MIN_SEGMENT_MS]，将其并入间隔更近的邻段（间隔相同时优先前一段）
         * 3. 与邻段间隔超过 [SHORT_SEGMENT_FOLD_MAX_GAP_MS] 时不合并
         */
        internal fun mergeAndRescueSegments(rawSegments: List<VadSegment>): List<VadSegment> {
            // An empty input returns the same empty list.
            if (rawSegments.isEmpty()) return rawSegments

            // Pass 1：合并相邻小段落
            val merged = mutableListOf<VadSegment>()
            for (seg in rawSegments) {
                val last = merged.lastOrNull()
                // Joins segments whose gap is under 300 ms, for example [0,320] and [544,800] (gap
                // 224) become [0,800], and a merged segment can keep absorbing later ones.
                if (last != null && seg.startMs - last.endMs < MERGE_GAP_MS) {
                    merged[merged.lastIndex] = VadSegment(last.startMs, seg.endMs)
                } else {
                    merged.add(seg)
                }
            }

            // Pass 2：短段落挽救——循环直到再无变化
            var changed = true
            // Each merge removes one element, so the loop ends; after each merge the scan restarts
            // from the first segment because the indices have shifted.
            while (changed) {
                changed = false
                for (i in merged.indices) {
                    val seg = merged[i]
                    if (seg.endMs - seg.startMs >= MIN_SEGMENT_MS) continue

                    val prev = merged.getOrNull(i - 1)
                    val next = merged.getOrNull(i + 1)
                    // A missing neighbour counts as an infinite gap, so it never wins the
                    // comparison.
                    val gapToPrev = if (prev != null) seg.startMs - prev.endMs else Long.MAX_VALUE
                    val gapToNext = if (next != null) next.startMs - seg.endMs else Long.MAX_VALUE

                    // The nearer neighbour wins, and a tie goes to the previous one, for example
                    // [0,1000],[1500,1600],[2800,4000] has gaps of 500 and 1200, which gives
                    // [0,1600].
                    if (prev != null && gapToPrev <= gapToNext &&
                        gapToPrev <= SHORT_SEGMENT_FOLD_MAX_GAP_MS
                    ) {
                        merged[i - 1] = VadSegment(prev.startMs, seg.endMs)
                        merged.removeAt(i)
                        changed = true
                        break
                    }
                    // Reached when the previous segment is missing, farther away, or more than
                    // 2000 ms away; a short segment with no neighbour within 2000 ms stays as it
                    // is.
                    if (next != null && gapToNext <= SHORT_SEGMENT_FOLD_MAX_GAP_MS) {
                        merged[i] = VadSegment(seg.startMs, next.endMs)
                        merged.removeAt(i + 1)
                        changed = true
                        break
                    }
                }
            }

            return merged
        }
    }
}
