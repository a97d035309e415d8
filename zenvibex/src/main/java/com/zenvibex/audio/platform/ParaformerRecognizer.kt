package com.zenvibex.audio.platform

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.zenvibex.audio.lyric.WordTiming
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 基于 sherpa-onnx 的 Paraformer 中文歌词识别引擎。
 *
 * ## 使用方式
 * 1. [prepare] 加载模型（必要时先下载）
 * 2. [recognize] 从文件解码 + 重采样 + ASR 推理 → 返回 [WordTiming]
 * 3. [release] 释放 native 资源
 *
 * ## 占位模式
 * prepare() 在模型下载或加载失败时自动进入占位模式：
 * - 按 5 秒段落切分时间轴，文本填充为 "♪"
 *
 * ## 线程
 * - prepare/recognize 声明为 suspend，均在 Dispatchers.IO 上执行
 */
class ParaformerRecognizer {

    private val _progress = MutableStateFlow<LyricRecognitionProgress>(LyricRecognitionProgress.Idle)

    /** 识别进度状态流，可观察用于 UI 进度条和阶段显示。 */
    val progress: StateFlow<LyricRecognitionProgress> = _progress.asStateFlow()

    @Volatile
    private var ready = false

    @Volatile
    private var placeholderMode = false

    @Volatile
    private var recognizer: OfflineRecognizer? = null

    companion object {
        // 模型要求的采样率
        private const val MODEL_SAMPLE_RATE = 16000

        // 占位模式下每段时长 5 秒
        private const val PLACEHOLDER_SEGMENT_MS = 5000L

        // Paraformer 分段窗口：30秒 @ 16kHz
        private const val SEGMENT_SAMPLES = MODEL_SAMPLE_RATE * 30
    }

    /**
     * 加载 / 下载模型，在 Dispatchers.IO 上执行。
     * 模型已加载时直接返回；占位模式下再次调用会重试下载与加载。
     *
     * @param modelDir 模型文件存储目录
     */
    suspend fun prepare(modelDir: String): Unit = withContext(Dispatchers.IO) {
        if (ready && !placeholderMode) return@withContext

        _progress.value = LyricRecognitionProgress.Running(
            phase = LyricRecognitionPhase.LOADING_MODEL,
            percent = -1,
            message = "正在下载 Paraformer 模型（首次约 227MB）..."
        )

        runCatching {
            // 下载模型（带进度回调）
            val modelPath = ParaformerModelDownloader.ensureModel(modelDir) { downloaded, total ->
                val percent = if (total > 0) (downloaded * 100 / total).toInt() else -1
                val detail = if (total > 0) {
                    "正在下载模型: ${downloaded / 1024 / 1024}MB / ${total / 1024 / 1024}MB"
                } else {
                    "正在下载模型: ${downloaded / 1024 / 1024}MB"
                }
                _progress.value = LyricRecognitionProgress.Running(
                    phase = LyricRecognitionPhase.LOADING_MODEL,
                    percent = percent,
                    message = detail
                )
            }

            _progress.value = LyricRecognitionProgress.Running(
                phase = LyricRecognitionPhase.LOADING_MODEL,
                percent = -1,
                message = "正在加载 Paraformer 模型到内存..."
            )

            // 构建 sherpa-onnx Paraformer 配置
            val paraformerConfig = OfflineParaformerModelConfig.builder()
                .setModel(File(modelPath, "model.int8.onnx").absolutePath)
                .build()

            val modelConfig = OfflineModelConfig.builder()
                .setParaformer(paraformerConfig)
                .setTokens(File(modelPath, "tokens.txt").absolutePath)
                .setNumThreads(
                    // 线程数：CPU 核心数 - 1，限制在 2 到 8 之间
                    Runtime.getRuntime().availableProcessors().minus(1).coerceIn(2, 8)
                )
                .setDebug(false)
                .build()

            val recognizerConfig = OfflineRecognizerConfig.builder()
                .setOfflineModelConfig(modelConfig)
                .setDecodingMethod("greedy_search")
                .build()

            // 确保只加载一份 ONNX Runtime
            SherpaOnnxLoader.ensureSingleOnnxRuntime()

            recognizer = OfflineRecognizer(recognizerConfig)
            // placeholderMode is cleared before ready is set, so a caller that sees ready also
            // sees the mode for this load.
            placeholderMode = false
            ready = true

            // 成功加载，回到 Idle
            _progress.value = LyricRecognitionProgress.Idle

        }.onFailure { e ->
            recognizer = null
            placeholderMode = true
            // ready is set on failure too, so recognize works in placeholder mode; a later prepare
            // sees placeholderMode and retries loading.
            ready = true  // 占位模式也标记 ready，保证 recognize() 不抛异常
            _progress.value = LyricRecognitionProgress.Idle
            println("[ParaformerRecognizer] Paraformer 加载失败，回退占位模式: ${e.message}")
        }
    }

    /**
     * 识别音频文件中的歌词内容，返回对齐的 WordTiming 序列。
     * 在 Dispatchers.IO 上执行。
     *
     * ## 处理流水线
     * 1. 按扩展名分发解码器（.kbx 或其它格式）
     * 2. 多声道 → 单声道下混
     * 3. 线性插值从源采样率重采样到 16kHz
     * 4. 按窗口逐段送入 Paraformer 推理
     * 5. 从推理结果拆解 token + 时间戳生成 WordTiming
     *
     * @param audioInputPath 音频文件路径
     * @return 按时间排序的 WordTiming 列表
     * @throws IllegalStateException 如果 prepare() 尚未完成
     * @throws SeparationException 音频解码失败时抛出
     */
    suspend fun recognize(audioInputPath: String): List<WordTiming> = withContext(Dispatchers.IO) {
        // This runs outside the try, so a missing prepare() throws without setting progress to
        // Error.
        check(ready) { "ParaformerRecognizer 未 prepare，请先调用 prepare()" }

        try {
            _progress.value = LyricRecognitionProgress.Running(
                phase = LyricRecognitionPhase.DECODING_AUDIO,
                percent = -1,
                message = "正在读取音频: ${File(audioInputPath).name}"
            )

            // Step 1: 解码音频 → 获取单声道 float 样本 + 采样率 + 时长
            val (monoFloat, sampleRate, durationMs) = decodeAndDownmix(audioInputPath)

            _progress.value = LyricRecognitionProgress.Running(
                phase = LyricRecognitionPhase.RESAMPLING,
                percent = 30,
                message = "正在重采样到 16kHz..."
            )

            // Step 2: 重采样到 Paraformer 模型采样率（16kHz）
            val resampled = resampleLinear(monoFloat, sampleRate, MODEL_SAMPLE_RATE)

            _progress.value = LyricRecognitionProgress.Running(
                phase = LyricRecognitionPhase.INFERRING,
                percent = 50,
                message = if (placeholderMode) {
                    "占位模式：生成模拟歌词..."
                } else {
                    "正在 ASR 推理（Paraformer）..."
                }
            )

            // Step 3: 执行推理
            val words = if (placeholderMode) {
                // Placeholder output depends only on durationMs. The resampled samples are not
                // used in this mode.
                inferPlaceholder(durationMs)
            } else {
                inferWithParaformer(resampled, durationMs)
            }

            // This state is replaced by Done on the next assignment.
            _progress.value = LyricRecognitionProgress.Running(
                phase = LyricRecognitionPhase.POST_PROCESSING,
                percent = 90,
                message = "正在生成 QRC 行..."
            )

            // 完成
            _progress.value = LyricRecognitionProgress.Done(words)
            words
        } catch (e: SeparationException) {
            _progress.value = LyricRecognitionProgress.Error(e.message ?: "音频解码失败")
            throw e
        } catch (e: Exception) {
            // Coroutine cancellation is also an Exception here, so it too is published as Error
            // before being rethrown.
            _progress.value = LyricRecognitionProgress.Error(e.message ?: "识别失败")
            throw e
        }
    }

    /**
     * 释放 Paraformer 识别器实例。
     * sherpa-onnx OfflineRecognizer 的 native 资源需显式调用此方法释放。
     *
     * ## 幂等性
     * 多次调用安全——recognizer 为 null 时跳过，释放中的异常被忽略。
     *
     * ## 注意
     * release 后 [ready] 复位为 false，后续 recognize() 调用会抛出
     * IllegalStateException；如需再次使用需重新调用 prepare()。
     */
    fun release() {
        // Errors from native release are ignored. The fields below are reset regardless.
        runCatching { recognizer?.release() }
        recognizer = null
        ready = false
        placeholderMode = false
        _progress.value = LyricRecognitionProgress.Idle
    }

    // ---------- 内部实现 ----------

    /**
     * 逐段送入 Paraformer 进行 ASR 推理，从结果拆解 WordTiming。
     *
     * ## 分段策略
     * 按 [SEGMENT_SAMPLES] 窗长（30 秒）切片，每段创建独立 OfflineStream。
     *
     * ## 结果解析
     * sherpa-onnx 返回的 OfflineRecognizerResult 包含 tokens 和
     * timestamps（每个 token 起始时间，秒）。每个非空 token 作为一条 WordTiming。
     *
     * @param samples 16kHz 单声道 float 样本（-1.0..1.0）
     * @param durationMs 音频总时长（毫秒），用于进度显示
     * @return 按时间排序的 WordTiming 列表
     */
    private fun inferWithParaformer(samples: FloatArray, durationMs: Long): List<WordTiming> {
        // This throws SeparationException, so recognize reports it through its decode-failure
        // branch.
        val rec = recognizer ?: throw SeparationException("OfflineRecognizer 未加载")
        val words = mutableListOf<WordTiming>()
        val totalSamples = samples.size
        // Empty input yields no words, but only after the recognizer check has passed.
        if (totalSamples == 0) return emptyList()

        // 逐段推理
        var pos = 0
        while (pos < totalSamples) {
            // The last segment may be shorter than SEGMENT_SAMPLES.
            val segmentEnd = min(pos + SEGMENT_SAMPLES, totalSamples)
            val segment = samples.copyOfRange(pos, segmentEnd)

            // 计算本段在原始时间轴上的偏移
            val segmentStartMs = (pos.toLong() * 1000L) / MODEL_SAMPLE_RATE
            val segmentEndMs = (segmentEnd.toLong() * 1000L) / MODEL_SAMPLE_RATE

            // 每段创建独立 stream
            val stream = rec.createStream()
            try {
                stream.acceptWaveform(segment, MODEL_SAMPLE_RATE)
                rec.decode(stream)

                // 从推理结果中提取 token + 时间戳
                val result = rec.getResult(stream)
                val tokens = result.tokens
                val timestamps = result.timestamps

                // Per-token timings are built only when both arrays exist and have equal length.
                // Otherwise the whole segment falls back to one entry.
                if (tokens != null && timestamps != null && tokens.size == timestamps.size) {
                    for (j in tokens.indices) {
                        val token = tokens[j]
                        if (token.isNotBlank()) {
                            // Timestamps are in seconds and relative to the segment. For example,
                            // pos = 480000 gives segmentStartMs = 30000, so a timestamp of 1.25 s
                            // becomes 31250 ms.
                            val wordStartMs = segmentStartMs + (timestamps[j] * 1000).toLong()
                            // A token ends where the next token starts. The last token in a
                            // segment ends at segmentEndMs.
                            val wordEndMs = if (j + 1 < timestamps.size) {
                                segmentStartMs + (timestamps[j + 1] * 1000).toLong()
                            } else {
                                segmentEndMs
                            }
                            words += WordTiming(token, wordStartMs, wordEndMs)
                        }
                    }
                } else {
                    // 兜底策略：timestamps 不可用时，将整段文本作为一条 WordTiming
                    val text = result.text
                    if (!text.isNullOrBlank()) {
                        words += WordTiming(text.trim(), segmentStartMs, segmentEndMs)
                    }
                }
            } finally {
                // The stream is released even if decode throws. A failure in release is swallowed
                // so it cannot replace the original exception.
                runCatching { stream.release() }
            }

            // 更新进度
            val percent = 50 + (segmentEnd.toLong() * 50L / totalSamples).toInt()
            _progress.value = LyricRecognitionProgress.Running(
                phase = LyricRecognitionPhase.INFERRING,
                percent = percent.coerceAtMost(99),
                message = "正在 ASR 推理: ${segmentEnd.toLong() * 1000L / MODEL_SAMPLE_RATE}ms / ${durationMs}ms"
            )

            pos = segmentEnd
        }

        return words
    }

    /**
     * 根据文件扩展名分发到对应的解码器，统一输出单声道 float 样本。
     *
     * @param path 音频文件绝对路径
     * @return Triple(单声道 float 样本, 采样率, 时长毫秒)
     */
    private fun decodeAndDownmix(path: String): Triple<FloatArray, Int, Long> {
        // A path with no dot yields "" and goes to the general decoder. Matching ignores case.
        val ext = path.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "kbx" -> {
                val kbx = KbxFormat.read(path)
                val mono = downmixToMono(kbx.samples, kbx.channels)
                Triple(mono, kbx.sampleRate, kbx.durationMs)
            }
            else -> {
                val decoded = AudioFileDecoder.decode(path)
                val mono = downmixToMono(decoded.samples, decoded.channels)
                Triple(mono, decoded.sampleRate, decoded.durationMs)
            }
        }
    }

    /**
     * 多声道 → 单声道下混（简单平均）。
     * samples 为交错排列的 PCM（LRLR...）。
     */
    private fun downmixToMono(samples: FloatArray, channels: Int): FloatArray {
        // Mono input is returned as the same array, without a copy.
        if (channels <= 1) return samples
        // Integer division drops any trailing incomplete frame.
        val frameCount = samples.size / channels
        val mono = FloatArray(frameCount)
        for (i in 0 until frameCount) {
            var avg = 0f
            for (ch in 0 until channels) {
                avg += samples[i * channels + ch]
            }
            mono[i] = avg / channels
        }
        return mono
    }

    /**
     * 线性插值重采样（单 float 声道）。
     *
     * @param input 原始采样率 float 数据
     * @param inputRate 原始采样率
     * @param outputRate 目标采样率
     * @return 重采样后的 float 数据
     */
    private fun resampleLinear(input: FloatArray, inputRate: Int, outputRate: Int): FloatArray {
        // When no resampling is needed, the input array itself is returned.
        if (inputRate == outputRate || input.isEmpty()) return input
        if (inputRate <= 0 || outputRate <= 0) return input

        val ratio = outputRate.toDouble() / inputRate.toDouble()
        // The output length is truncated. For example, 44100 input samples give 16000 output
        // samples.
        val outputLength = (input.size * ratio).toInt()
        if (outputLength <= 0) return FloatArray(0)

        val output = FloatArray(outputLength)
        for (i in output.indices) {
            // Map each output index back to a fractional input position. For example, 44.1kHz to
            // 16kHz gives ratio ≈ 0.3628, so i = 1 reads srcPos ≈ 2.756, which blends input[2] and
            // input[3] with frac ≈ 0.756.
            val srcPos = i / ratio
            val srcIndex = srcPos.toInt().coerceAtLeast(0)
            // Hold the last input sample at the tail; reading srcIndex + 1 there would run past
            // the array end.
            if (srcIndex >= input.size - 1) {
                output[i] = input[input.size - 1]
            } else {
                val frac = (srcPos - srcIndex).toFloat()
                output[i] = input[srcIndex] * (1f - frac) + input[srcIndex + 1] * frac
            }
        }
        return output
    }

    /**
     * 占位模式推理：按 5 秒段落生成占位 WordTiming。
     * 均匀切分时间轴，每段 text = "♪"。
     */
    private fun inferPlaceholder(durationMs: Long): List<WordTiming> {
        if (durationMs <= 0) return emptyList()
        val words = mutableListOf<WordTiming>()
        var start = 0L
        // For example, 12000 ms gives 0–5000, 5000–10000 and 10000–12000. The last piece is
        // shorter.
        while (start < durationMs) {
            val end = minOf(start + PLACEHOLDER_SEGMENT_MS, durationMs)
            words += WordTiming("♪", start, end)
            start = end
        }
        return words
    }
}
