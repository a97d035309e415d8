/*
 * Separates the vocals from an audio file by running an ONNX model over fixed-length stereo
 * segments, crossfading the segment outputs into one vocal track, and subtracting that track from
 * the original to get the accompaniment. Both tracks are written as .kbx files. prepare() must
 * succeed before separate(): it downloads the model if needed and builds the session. separate()
 * pins the current session by raising activeRuns under the lock on this. Sessions replaced by
 * prepare() or dropped by release() go through retire(), which closes them only once no run is
 * active. Each stage reports through the progress StateFlow.
 */
package com.zenvibex.audio.platform

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer
import java.util.Locale
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 基于 ONNX Runtime + HT-Demucs 的人声分离器
 * 输出：vocals.kbx（人声）与 accomp.kbx（原始音频减去人声得到的伴奏）
 *
 * parallelInstancesHint: 多实例并发时由外部设置，用于计算 intraOpNumThreads
 *   同时运行 2 个实例时，每个线程数 = 总核心数 * 0.85 / 2（限制在 2~8 之间），避免 CPU 过度占用
 */
class OnnxVocalSeparator : VocalSeparator {

    /**
     * parallelInstancesHint is read only inside prepare(), so a new value affects only sessions
     * built afterwards.
     */
    companion object {
        private const val MODEL_SAMPLE_RATE = 44100

        // 推理片段参数
        // 7.8 秒 @ 44100Hz = 343,980 样本/声道；输出中 vocal stem 起始偏移为 3*2*343980 = 2,063,880
        private const val SEGMENT_SAMPLES = 343980
        // 重叠区 ~1000ms，用于线性淡入淡出拼接，消除边界伪影
        private const val OVERLAP_SAMPLES = 44100

        // 常用数字常量
        private const val BYTES_PER_MB = 1024L * 1024L  // 1 MB = 1048576 字节
        private const val BYTES_PER_MB_DOUBLE = 1024.0 * 1024.0  // 1 MB = 1048576.0 字节（用于 Double 除法）
        private const val PERCENT_SCALE = 100            // 百分比满值
        private const val DOWNLOAD_PERCENT_CAP = 99      // 下载阶段最大百分比
        private const val SECONDS_PER_MINUTE = 60        // 1 分钟 = 60 秒

        // 并发实例数提示（由外部设置，默认1）
        // 用于 prepare() 中计算 intraOpNumThreads，避免多实例 CPU 过度占用
        @Volatile
        var parallelInstancesHint: Int = 1
    }

    /**
     * Cleared by release() and by a failed prepare(), so separate() refuses to run until the next
     * prepare() succeeds.
     */
    @Volatile
    private var ready = false

    private val _progress = MutableStateFlow<SeparationProgress>(SeparationProgress.Idle)
    override val progress: StateFlow<SeparationProgress> = _progress.asStateFlow()

    @Volatile
    private var env: OrtEnvironment? = null
    @Volatile
    private var session: OrtSession? = null

    // 正在推理的 separate() 次数；期间换下的 session 留到最后一次推理结束再关闭（均以 this 为锁）
    private var activeRuns = 0
    /**
     * Guarded by the lock on this together with activeRuns. It holds sessions that were swapped
     * out while an inference was still using them.
     */
    private val retiredSessions = mutableListOf<OrtSession>()

    override val isReady: Boolean get() = ready

    /**
     * Returns early only when a session already exists. Otherwise a new session is built and
     * replaces any old one, which is handed to retire() rather than closed directly.
     */
    override suspend fun prepare(modelDir: String): Unit = withContext(Dispatchers.IO) {
        if (ready && session != null) return@withContext

        try {
            // 1. 下载模型文件（如果尚未下载），含速度和进度回调
            val dl = ModelDownloader(modelDir)
            downloadModelIfNeeded(dl)

            _progress.value = SeparationProgress.Running(
                SeparationPhase.LOADING_MODEL, 0, "正在加载模型到内存..."
            )

            val environment = OrtEnvironment.getEnvironment()
            val sessionOptions = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                // 顺序执行模式
                setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
                // 启用内存模式优化
                setMemoryPatternOptimization(true)
                // 根据并发实例数动态调整线程，避免多实例并发时总线程数过高
                // 单实例: 85% 核心数（最少 2，最多 8）
                // N 实例并发: 核心数 * 0.85 / N（最少 2，最多 8）
                val cpuCores = Runtime.getRuntime().availableProcessors()
                // Example with 8 cores and a hint of 2: 8 * 0.85 = 6.8 truncates to 6, 6 / 2 = 3,
                // which lies within [2, 8], giving 3 intra-op threads. With 2 cores, 1.7 becomes 1
                // and is then raised to the minimum of 2.
                val maxThreads = (cpuCores * 0.85).toInt().coerceAtLeast(1)
                val perInstanceThreads = (maxThreads / parallelInstancesHint.coerceAtLeast(1))
                    .coerceAtLeast(2)  // 最少 2 线程
                    .coerceAtMost(8)   // 最多 8 线程
                setInterOpNumThreads(1)
                setIntraOpNumThreads(perInstanceThreads)
            }
            // The options are only read while the session is created, so they are closed after it.
            val newSession = sessionOptions.use {
                environment.createSession(dl.modelFile.absolutePath, it)
            }
            // 赋值新 session 后关闭旧 session 释放内存
            val oldSession = session
            env = environment
            session = newSession
            retire(oldSession)
            ready = true
            _progress.value = SeparationProgress.Idle

        } catch (e: Exception) {
            // On failure the session field is left as it was, but ready is false, so separate()
            // rejects calls.
            ready = false
            // 根据异常类型给出具体建议
            val hint = when {
                (e as Throwable) is OutOfMemoryError || e.message?.contains("memory", ignoreCase = true) == true
                    || e.message?.contains("内存") == true ->
                    "内存不足：请关闭其他程序释放内存后重试（本软件约需 2GB 可用内存）"
                else -> {
                    // 可能是损坏的模型文件 → 删除缓存，下次启动将重新下载
                    runCatching {
                        // Deleting the file inside runCatching means an I/O error here cannot
                        // replace the original exception, which is rethrown below with its cause.
                        val cached = File(modelDir, "htdemucs_ft_vocals_fp16weights.onnx")
                        if (cached.exists()) {
                            cached.delete()
                            System.err.println("[OnnxVocalSeparator] 已删除疑似损坏的模型缓存 ${cached.absolutePath}，下次启动将重新下载")
                        }
                    }
                    "模型缓存可能损坏，已自动清理；请重启软件重新下载模型"
                }
            }
            _progress.value = SeparationProgress.Error("模型加载失败: ${e.message}")
            // The hint goes only into the thrown message; the progress Error carries just the raw
            // exception text.
            throw SeparationException("模型加载失败: ${e.message}（$hint）", e)
        }
    }

    // ─── 模型下载（含速度/ETA 回调） ───

    private fun downloadModelIfNeeded(dl: ModelDownloader) {
        if (dl.isDownloaded) return
        dl.download { downloaded, total, speedBytesPerSec, etaSeconds ->
            // 下载阶段占 0%~99%
            val percent = if (total > 0L) (downloaded * PERCENT_SCALE / total).toInt().coerceIn(0, DOWNLOAD_PERCENT_CAP) else 0
            _progress.value = SeparationProgress.Running(
                SeparationPhase.LOADING_MODEL,
                percent,
                formatDownloadMessage(percent, downloaded, total, speedBytesPerSec, etaSeconds)
            )
        }
    }

    /**
     * 格式化下载进度消息，包含百分比、大小、速度、ETA
     * 示例: "正在下载 AI 模型（首次约 158MB）... 45%，1.2MB/s，剩余约 3分钟"
     */
    private fun formatDownloadMessage(
        percent: Int, downloaded: Long, total: Long,
        speedBytesPerSec: Long, etaSeconds: Long
    ): String {
        val sb = StringBuilder("正在下载 AI 模型（首次约 158MB）... $percent%")
        // When neither speed nor ETA is known, only the base text with the percentage is returned.
        if (speedBytesPerSec <= 0 && etaSeconds < 0) {
            return sb.toString()
        }
        // 总大小未知时追加已下载大小
        if (total <= 0) {
            sb.append("（已下载 ${downloaded / BYTES_PER_MB}MB）")
        }
        if (speedBytesPerSec > 0) {
            val speedMbPerSec = speedBytesPerSec / BYTES_PER_MB_DOUBLE
            // Locale.ROOT fixes the decimal separator as a dot. For example, 1258291 bytes/s /
            // 1048576 ≈ 1.2.
            sb.append("，${String.format(Locale.ROOT, "%.1f", speedMbPerSec)}MB/s")
        }
        if (etaSeconds >= 0) {
            sb.append("，剩余约 ${formatEta(etaSeconds)}")
        }
        return sb.toString()
    }

    private fun formatEta(seconds: Long): String {
        return when {
            // Minutes use integer division, so 150 seconds shows as 2 minutes.
            seconds < SECONDS_PER_MINUTE -> "${seconds}秒"
            else -> "${seconds / SECONDS_PER_MINUTE}分钟"
        }
    }

    // ─── 分离推理（在 IO 线程执行） ───

    override suspend fun separate(inputPath: String): SeparationFileResult =
        withContext(Dispatchers.IO) {
            // This quick check is unsynchronized. The authoritative read is the synchronized one
            // below, which reads the session and increments activeRuns atomically so retire()
            // cannot close the session between the two.
            if (!ready || session == null) {
                throw SeparationException("分离器未就绪，请先调用 prepare()")
            }
            // A local copy is kept so that release() nulling the field does not affect an
            // inference that is already running; the session is closed only after it ends.
            val currentSession = synchronized(this@OnnxVocalSeparator) { session?.also { activeRuns++ } }
                ?: throw SeparationException("Session 不可用")

            try {
                _progress.value = SeparationProgress.Running(
                    SeparationPhase.DECODING_AUDIO, 0, "正在读取音频文件..."
                )
                val audio = AudioFileDecoder.decode(inputPath)

                _progress.value = SeparationProgress.Running(
                    SeparationPhase.INFERRING, 0, "正在执行 AI 分离..."
                )
                // Inference progress runs from 0 to 80; the post-processing step below jumps to
                // 90.
                val vocals = inferVocals(currentSession, audio.samples, audio.numFrames)

                _progress.value = SeparationProgress.Running(
                    SeparationPhase.POST_PROCESSING, 90, "正在生成伴奏轨..."
                )

                // Subtraction is sample by sample on the interleaved arrays. This assumes the
                // decoder returns stereo, matching the numFrames * 2 layout inferVocals uses.
                val accompaniment = computeAccompaniment(audio.samples, vocals)

                // 构建 .kbx 输出文件路径（与 SeparationFileResult.findExisting 查找的目录一致）
                val separatedDir = SeparationFileResult.separatedDir(inputPath)
                separatedDir.mkdirs()

                val vocalsPath = File(separatedDir, "vocals.kbx").absolutePath
                val accompPath = File(separatedDir, "accomp.kbx").absolutePath

                // 写入 .kbx 文件
                KbxFormat.write(vocalsPath, vocals, audio.sampleRate, audio.channels, audio.durationMs)
                KbxFormat.write(
                    accompPath, accompaniment, audio.sampleRate, audio.channels, audio.durationMs
                )

                val result = SeparationFileResult(
                    vocalsPath = vocalsPath,
                    accompanimentPath = accompPath,
                    durationMs = audio.durationMs,
                    vocalRatio = computeVocalRatio(audio.samples, vocals)
                )
                _progress.value = SeparationProgress.Done(result)
                result

            } catch (e: Exception) {
                _progress.value = SeparationProgress.Error("分离失败: ${e.message}")
                throw SeparationException("分离失败: ${e.message}", e)
            } finally {
                // The count is lowered before retire(null), so the last finishing run flushes
                // every session retired while it was running.
                synchronized(this@OnnxVocalSeparator) { activeRuns-- }
                retire(null)
            }
        }

    /**
     * Does not close the environment. The session is closed immediately only if no separate() is
     * in progress; otherwise the last active run closes it.
     */
    override fun release() {
        ready = false
        val oldSession = session
        session = null
        retire(oldSession)
        env = null
        _progress.value = SeparationProgress.Idle
    }

    /** 关闭换下的 session；仍有 separate() 在推理时，留到最后一次推理结束再关闭。 */
    private fun retire(oldSession: OrtSession?) {
        // The list is copied and cleared under the lock, but close() runs outside it, and any
        // close errors are swallowed.
        val toClose = synchronized(this) {
            if (oldSession != null) retiredSessions += oldSession
            if (activeRuns == 0) retiredSessions.toList().also { retiredSessions.clear() } else emptyList()
        }
        for (s in toClose) try { s.close() } catch (_: Exception) {}
    }

    // ─── 内部推理方法 ───

    /**
     * 完整音频推理：将音频切分为 ~7.8 秒片段，逐段推理后拼接。
     * 相邻片段之间有 1000ms 重叠区，使用线性交叉淡入淡出消除拼接伪影。
     *
     * @param samples 交错格式 stereo FloatArray，[L,R,L,R,...]
     * @param numFrames 音频总帧数
     * @return 交错格式 stereo [L,R,L,R,...]，长度为 numFrames * 2
     */
    private fun inferVocals(
        currentSession: OrtSession,
        samples: FloatArray,
        numFrames: Int
    ): FloatArray {
        // Zero-initialized and sized for interleaved stereo. The single-segment path copies the
        // whole result at once.
        val vocals = FloatArray(numFrames * 2)

        // ── 音频较短，无需分片 ──
        if (numFrames <= SEGMENT_SAMPLES) {
            val segVocal = inferVocalSegment(currentSession, samples, numFrames)
            System.arraycopy(segVocal, 0, vocals, 0, segVocal.size)
            return vocals
        }

        // ── 多片段分离 + 重叠淡入淡出拼接 ──
        val stride = SEGMENT_SAMPLES - OVERLAP_SAMPLES
        // Number of segments, used only for progress. Example: 700000 frames, stride 299880, gives
        // (700000 − 44100 + 299879) / 299880 = 3. The loop starts segments at 0, 299880 and
        // 599760, and the last one is 100240 frames long.
        val numSegments = (numFrames - OVERLAP_SAMPLES + stride - 1) / stride
        var processedSegments = 0

        var frameStart = 0
        while (frameStart < numFrames) {
            // Only the last segment can be shorter than SEGMENT_SAMPLES; inferVocalSegment pads it
            // with zeros.
            val frameEnd = min(frameStart + SEGMENT_SAMPLES, numFrames)
            val segLength = frameEnd - frameStart

            // 提取交错格式 stereo 片段
            val segSamples = FloatArray(segLength * 2)
            System.arraycopy(samples, frameStart * 2, segSamples, 0, segLength * 2)

            // 推理该片段
            val segVocal = inferVocalSegment(currentSession, segSamples, segLength)

            // The first segment fills its full range. Each later segment starts OVERLAP_SAMPLES
            // before the previous one ended, so its head blends with that tail.
            if (frameStart == 0) {
                // 首段: 直接复制
                System.arraycopy(segVocal, 0, vocals, 0, segLength * 2)
            } else {
                // 重叠区: 线性交叉淡入淡出 [0%...100%]
                val overlapLen = min(OVERLAP_SAMPLES, segLength)
                // The weight of the new segment rises linearly from 0 toward 1. At i = 22050 with
                // a 44100-frame overlap, each segment contributes half. The previous segment ended
                // before numFrames, so every later segment is longer than the overlap and the copy
                // below always runs.
                for (i in 0 until overlapLen) {
                    val ratio = i.toFloat() / overlapLen.toFloat()
                    val idx = (frameStart + i) * 2
                    val segIdx = i * 2
                    for (ch in 0..1) {
                        vocals[idx + ch] = vocals[idx + ch] * (1f - ratio) + segVocal[segIdx + ch] * ratio
                    }
                }

                // 非重叠区: 直接复制
                val nonOverlapLen = segLength - overlapLen
                if (nonOverlapLen > 0) {
                    System.arraycopy(segVocal, overlapLen * 2, vocals,
                        (frameStart + overlapLen) * 2, nonOverlapLen * 2)
                }
            }

            // 更新推理进度 (0%~80% 区间)
            processedSegments++
            val segmentPercent = (processedSegments * 80 / numSegments).coerceAtMost(80)
            _progress.value = SeparationProgress.Running(
                SeparationPhase.INFERRING,
                segmentPercent,
                "AI 分离中: 段 $processedSegments/$numSegments ($segmentPercent%)"
            )

            // The loop stops once the next start is past the end. The last segment, clipped by
            // min(), already reaches numFrames.
            frameStart += stride
        }

        return vocals
    }

    /**
     * 单段推理：对一个 ≤ SEGMENT_SAMPLES 的音频段执行 ONNX 推理。
     * 音频不足 SEGMENT_SAMPLES 时在尾部零填充，输出截取原始长度。
     *
     * @param interleavedSamples 交错格式 stereo FloatArray，[L,R,L,R,...]
     * @param numFrames 该段实际帧数
     * @return 交错格式 stereo，长度 = numFrames * 2
     */
    private fun inferVocalSegment(
        currentSession: OrtSession,
        interleavedSamples: FloatArray,
        numFrames: Int
    ): FloatArray {
        // 构建输入张量 [1, 2, SEGMENT_SAMPLES]
        // Planar layout: [batch=0][ch][frame],即 ch0 的 SEGMENT_SAMPLES 个样本后接 ch1
        // 交错输入 [L0, R0, L1, R1, ...] 需转置为 planar [L0, L1, ...] | [R0, R1, ...]
        val inputSize = 2 * SEGMENT_SAMPLES
        // Zero-initialized, so frames past numFrames in a short segment reach the model as
        // silence.
        val inputPlane = FloatArray(inputSize)
        // 左声道 → 索引 [0, SEGMENT_SAMPLES)
        // 右声道 → 索引 [SEGMENT_SAMPLES, 2*SEGMENT_SAMPLES)
        for (i in 0 until numFrames) {
            inputPlane[i] = interleavedSamples[i * 2]
            inputPlane[SEGMENT_SAMPLES + i] = interleavedSamples[i * 2 + 1]
        }
        // numFrames < SEGMENT_SAMPLES 的尾部零填充（FloatArray 初始化为零）

        val inputShape = longArrayOf(1, 2, SEGMENT_SAMPLES.toLong())
        // Uses the process-wide environment rather than the env field, so this does not depend on
        // release() having left env set.
        val inputTensor = OnnxTensor.createTensor(
            OrtEnvironment.getEnvironment(), FloatBuffer.wrap(inputPlane), inputShape
        )

        // The model is fed through its first declared input only.
        val inputName = currentSession.inputNames.first()
        val result = currentSession.run(mapOf(inputName to inputTensor))

        try {
            // Only the first output is read, with absolute get() so the buffer position does not
            // matter. Per the offset below, the vocal stem's two channel planes are each
            // SEGMENT_SAMPLES long, and only the first numFrames of each are kept.
            val outputTensor = result.get(0) as OnnxTensor
            val outputBuf = outputTensor.floatBuffer

            val vocals = FloatArray(numFrames * 2)
            // vocal stem 位于输出第 4 个 stem，起始偏移 = 3 * 2 * SEGMENT_SAMPLES
            val vocalStart = 3 * 2 * SEGMENT_SAMPLES

            // 提取 vocal stem 的前 numFrames，并转回交错格式
            for (i in 0 until numFrames) {
                vocals[i * 2]     = outputBuf.get(vocalStart + i)
                vocals[i * 2 + 1] = outputBuf.get(vocalStart + SEGMENT_SAMPLES + i)
            }

            return vocals
        } finally {
            // Both native handles are freed here even when extraction throws.
            result.close()
            inputTensor.close()
        }
    }

    /**
     * Ratio of vocal RMS to original RMS over all interleaved samples, clamped to [0, 1]. Example:
     * original RMS 0.2 and vocal RMS 0.05 give 0.25. Empty or silent input returns 0.
     */
    private fun computeVocalRatio(original: FloatArray, vocals: FloatArray): Float {
        val len = minOf(original.size, vocals.size)
        if (len == 0) return 0f
        var originalPower = 0.0
        var vocalPower = 0.0
        for (i in 0 until len) {
            val o = original[i].toDouble()
            val v = vocals[i].toDouble()
            originalPower += o * o
            vocalPower += v * v
        }
        val originalRms = sqrt(originalPower / len)
        if (originalRms <= 0.0) return 0f
        val vocalsRms = sqrt(vocalPower / len)
        return (vocalsRms / originalRms).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Output length is the shorter of the two arrays, so any mismatch truncates rather than
     * throwing.
     */
    private fun computeAccompaniment(original: FloatArray, vocals: FloatArray): FloatArray {
        val len = minOf(original.size, vocals.size)
        val accomp = FloatArray(len)
        for (i in 0 until len) {
            accomp[i] = original[i] - vocals[i]
        }
        return accomp
    }
}
