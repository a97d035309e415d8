/*
 * Converts an audio file into timed word tokens for lyric generation, using a pool of SenseVoice
 * offline recognizers from sherpa-onnx. prepare downloads and extracts the model, reporting each
 * stage through the progress flow, then builds one recognizer per worker. If loading fails with
 * anything other than SherpaInitException, it falls back to placeholder mode. recognize decodes
 * and downmixes the file, resamples it to 16 kHz, cuts it into VAD-guided coverage units and
 * segments of at most 15 s, and lets each worker pull segments from a shared index. The lifecycle
 * lock, the in-flight counter, the released flag and the retired list coordinate release() with
 * running recognitions, so models in use are not freed until the last recognition finishes.
 */
package com.zenvibex.audio.platform

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.zenvibex.audio.lyric.TemplateLrcGenerator
import com.zenvibex.audio.lyric.WordTiming
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SenseVoiceRecognizer : LyricRecognizer() {

    /**
     * Set by both successful and placeholder loads; prepare returns early only when this is set
     * and placeholderMode is clear. release() clears it.
     */
    @Volatile var ready = false
    /**
     * While set, recognize skips ASR and returns filler words spanning the decoded duration; only
     * prepare's generic failure branch sets it.
     */
    @Volatile var placeholderMode = false
    /**
     * Always replaced as a whole list and never mutated in place; inferWithSenseVoice reads it
     * once and uses that snapshot for the entire run.
     */
    @Volatile private var recognizers: List<OfflineRecognizer> = emptyList()
    /** 覆盖按核数推算的 worker 数；为 null 时按核数决定。 */
    @Volatile internal var workerCountOverride: Int? = null
    /**
     * Assigned only after a successful load; while it is null, detectVadSegments returns null and
     * the audio is cut into fixed-size units.
     */
    private var vadModelsDir: String? = null
    /**
     * Makes the in-flight count transitions, released and retiredRecognizers change together, so a
     * recognition cannot start or finish between release() checking the count and freeing the
     * models.
     */
    private val lifecycleLock = Any()
    private val inFlightRecognitions = AtomicInteger(0)
    @Volatile private var released = false
    /** release() 时仍在识别中、随后又 prepare 的旧模型；由最后一个结束的识别释放。 */
    private var retiredRecognizers: List<OfflineRecognizer> = emptyList()

    private val _progress = MutableStateFlow<LyricRecognitionProgress>(LyricRecognitionProgress.Idle)
    override val progress: StateFlow<LyricRecognitionProgress> = _progress.asStateFlow()

    override suspend fun prepare(modelDir: String, language: String) {
        withContext(Dispatchers.IO) {
            // Placeholder mode also sets ready, but a prepare in placeholder mode retries loading.
            if (ready && !placeholderMode) return@withContext
            // Clearing the flag under the lock keeps a recognition that began before an earlier
            // release() from freeing the models loaded here when it finishes; the models it still
            // holds move to retiredRecognizers, which it frees instead.
            synchronized(lifecycleLock) {
                // If release() ran with no recognition in flight, recognizers is already empty and
                // this append adds nothing.
                if (released) {
                    retiredRecognizers += recognizers
                    recognizers = emptyList()
                }
                released = false
            }
            // Percent -1 is used whenever no fraction is known, as in the download callback when
            // total is not positive.
            _progress.value = LyricRecognitionProgress.Running(
                phase = LyricRecognitionPhase.LOADING_MODEL,
                percent = -1,
                message = "正在下载歌词识别模型（中英双语，首次约 237MB）...",
            )

            try {
                // Download percent is downloaded*100/total, e.g. 50 MB of 200 MB gives 25.
                // Extraction percent is measured against a 250 MiB estimate and clamped to 0..99,
                // so 125 MiB written shows 50 and anything past the estimate stays at 99.
                val modelPath = SenseVoiceModelDownloader.ensureModel(
                    modelDir = modelDir,
                    onProgress = { downloaded, total ->
                        val pct = if (total > 0) (downloaded * 100 / total).toInt() else -1
                        val msg = if (total > 0) {
                            "正在下载模型: ${downloaded / 1024 / 1024}MB / ${total / 1024 / 1024}MB（仅首次）"
                        } else {
                            "正在下载模型: ${downloaded / 1024 / 1024}MB（仅首次）"
                        }
                        _progress.value = LyricRecognitionProgress.Running(
                            phase = LyricRecognitionPhase.LOADING_MODEL,
                            percent = pct,
                            message = msg,
                        )
                    },
                    onExtractProgress = { written ->
                        val pct = (written * 100 / EXTRACT_ESTIMATED_TOTAL_BYTES).toInt().coerceIn(0, 99)
                        _progress.value = LyricRecognitionProgress.Running(
                            phase = LyricRecognitionPhase.LOADING_MODEL,
                            percent = pct,
                            message = "正在解压模型: ${written / 1024 / 1024}MB（首次约需几分钟，仅此一次）",
                        )
                    },
                )

                _progress.value = LyricRecognitionProgress.Running(
                    phase = LyricRecognitionPhase.LOADING_MODEL,
                    percent = -1,
                    message = "正在加载歌词识别模型到内存...",
                )

                // Both files are expected directly inside the directory that ensureModel returned.
                val modelFile = File(modelPath, "model.int8.onnx").absolutePath
                val tokensFile = File(modelPath, "tokens.txt").absolutePath

                // With 8 cores there are 2 workers (more than 4 cores), so each gets 8*3/4/2 = 3
                // threads. With 4 cores there is 1 worker with 3 threads; with 2 cores, 1 worker
                // gets the floor of 2. With 16 cores, 2 workers get 6 threads each. The value is
                // capped at 8.
                val cpus = Runtime.getRuntime().availableProcessors()
                val workerCount = workerCountOverride ?: effectiveWorkerCount(cpus)
                val numThreads = Math.min(Math.max(cpus * 3 / 4 / workerCount, 2), 8)
                val senseVoice = OfflineSenseVoiceModelConfig.builder()
                    .setModel(modelFile)
                    .setLanguage("")
                    .setInverseTextNormalization(true)
                    .build()
                val modelConfig = OfflineModelConfig.builder()
                    .setSenseVoice(senseVoice)
                    .setTokens(tokensFile)
                    .setNumThreads(numThreads)
                    .setDebug(false)
                    .build()
                val recognizerConfig = OfflineRecognizerConfig.builder()
                    .setOfflineModelConfig(modelConfig)
                    .setDecodingMethod("greedy_search")
                    .build()
                // Runs before any recognizer is built. A SherpaInitException raised anywhere in
                // this try block takes the error branch below instead of the placeholder fallback.
                SherpaOnnxLoader.ensureSingleOnnxRuntime()
                // Instances are collected in a local list, so a failure part-way frees the ones
                // already created, and recognizers is assigned only once all workerCount instances
                // exist.
                val prepared = ArrayList<OfflineRecognizer>()
                try {
                    repeat(workerCount) { prepared += OfflineRecognizer(recognizerConfig) }
                } catch (error: Throwable) {
                    prepared.forEach { runCatching(it::release) }
                    throw error
                }
                // Written before the volatile ready flag, so a thread that reads ready as true
                // also sees these models and the VAD directory.
                recognizers = prepared
                vadModelsDir = modelDir
                placeholderMode = false
                ready = true
                _progress.value = LyricRecognitionProgress.Idle
            } catch (e: SherpaInitException) {
                recognizers = emptyList()
                placeholderMode = false
                ready = false
                _progress.value = LyricRecognitionProgress.Error("语音组件初始化失败: ${e.message}")
                println("[SenseVoiceRecognizer] 语音组件初始化失败: ${e.message}")
                throw e
            } catch (t: Throwable) {
                recognizers = emptyList()
                placeholderMode = true
                ready = true
                _progress.value = LyricRecognitionProgress.Idle
                println("[SenseVoiceRecognizer] SenseVoice 加载失败，回退占位模式: ${t.message}")
            }
        }
    }

    override suspend fun detectLanguage(modelDir: String, audioInputPath: String, guess: String): String {
        // SenseVoice 以 language="" 自动识别语言；这里只确保模型已加载，原样返回 guess
        prepare(modelDir, guess)
        return guess
    }

    override suspend fun recognize(audioInputPath: String): List<WordTiming> =
        withContext(Dispatchers.IO) {
            // Incremented under the lock, so release() either sees this recognition and defers
            // freeing, or has already emptied recognizers, in which case inference throws instead
            // of using freed models.
            synchronized(lifecycleLock) { inFlightRecognitions.incrementAndGet() }
            try {
                val (mono, durationMs) = decodeAndDownmix(audioInputPath)
                // Checked after decoding because the placeholder words need the real duration.
                if (placeholderMode) return@withContext inferPlaceholder(durationMs)
                // 解码结果不带采样率：由样本数与时长推算，再重采样到模型采样率
                val inputRate = if (durationMs > 0) (mono.size * 1000L / durationMs).toInt() else MODEL_SAMPLE_RATE
                inferWithSenseVoice(resampleLinear(mono, inputRate, MODEL_SAMPLE_RATE), durationMs)
            } finally {
                // 识别期间被 release() 时，由最后一个结束的识别负责释放模型
                synchronized(lifecycleLock) {
                    // Retired models are freed whenever the count reaches zero, because a newer
                    // prepare displaced them; the current models are freed only if release() ran
                    // in the meantime.
                    if (inFlightRecognitions.decrementAndGet() == 0) {
                        if (released) releaseRecognizers()
                        retiredRecognizers.forEach { runCatching { it.release() } }
                        retiredRecognizers = emptyList()
                    }
                }
                // 推理进度止于 99，识别结束后回到 Idle
                _progress.value = LyricRecognitionProgress.Idle
            }
        }

    /**
     * Frees the models at once only when nothing is recognizing; otherwise the last recognize to
     * finish frees them. Clearing ready makes the next prepare reload.
     */
    override fun release() {
        synchronized(lifecycleLock) {
            released = true
            ready = false
            placeholderMode = false
            if (inFlightRecognitions.get() == 0) releaseRecognizers()
        }
        _progress.value = LyricRecognitionProgress.Idle
    }

    /**
     * Callers hold lifecycleLock. Each release is wrapped in runCatching, so one failure does not
     * stop the others from being freed.
     */
    private fun releaseRecognizers() {
        recognizers.forEach { runCatching { it.release() } }
        recognizers = emptyList()
    }

    private suspend fun inferWithSenseVoice(monoFloat: FloatArray, durationMs: Long): List<WordTiming> {
        // A single read, so every worker of this run uses the same instances even if prepare or
        // release replaces the field.
        val workers = recognizers
        if (workers.isEmpty()) throw SeparationException("OfflineRecognizer 未加载")
        val totalSamples = monoFloat.size
        // Empty audio yields no words and never calls VAD or the recognizers.
        if (totalSamples == 0) return emptyList()

        val vadSegments = detectVadSegments(monoFloat)
        val units = buildCoverageUnits(vadSegments, totalSamples)
        // The audit is logged only when VAD produced segments; the fixed-window fallback always
        // covers every sample.
        if (vadSegments != null) {
            println(
                "[SenseVoiceRecognizer] VAD 分段覆盖审计: " +
                    "VAD ${vadSegments.size} 段 → ${units.size} 单元，" +
                    "覆盖 ${units.sumOf { it.endSample.toLong() - it.startSample }}/$totalSamples samples",
            )
        }
        // Each unit is split into pieces of at most SEGMENT_SAMPLES. A unit 0..400000 becomes
        // (0,240000) and (240000,400000).
        val segments = buildList {
            for (unit in units) {
                var offset = unit.startSample
                while (offset < unit.endSample) {
                    val end = min(offset + SEGMENT_SAMPLES, unit.endSample)
                    add(offset to end)
                    offset = end
                }
            }
        }

        return recognizeSegmentsParallel(workers, monoFloat, segments, durationMs)
    }

    private suspend fun recognizeSegmentsParallel(
        workers: List<OfflineRecognizer>,
        monoFloat: FloatArray,
        segments: List<Pair<Int, Int>>,
        durationMs: Long,
    ): List<WordTiming> {
        // Results are stored by segment index, so output order follows the audio even though
        // workers finish out of order.
        val total = segments.size
        val nextIndex = AtomicInteger(0)
        val done = AtomicInteger(0)
        val results = arrayOfNulls<List<WordTiming>>(total)

        coroutineScope {
            // One coroutine per recognizer, so each OfflineRecognizer is used by only one
            // coroutine at a time. The shared nextIndex hands each segment to exactly one worker,
            // and faster workers simply take more segments.
            workers.forEach { recognizer ->
                launch(Dispatchers.IO) {
                    while (true) {
                        val idx = nextIndex.getAndIncrement()
                        if (idx >= total) break
                        val (start, end) = segments[idx]
                        val segment = monoFloat.copyOfRange(start, end)
                        // Positions are in 16 kHz samples, so sample 240000 maps to 15000 ms.
                        val segmentStartMs = start.toLong() * 1000 / MODEL_SAMPLE_RATE
                        val segmentEndMs = end.toLong() * 1000 / MODEL_SAMPLE_RATE
                        // 解码抛异常时重试一次；再失败则向上抛出。
                        val words = try {
                            decodeSegmentWithGainRetry(recognizer, segment, segmentStartMs, segmentEndMs)
                        } catch (_: Exception) {
                            decodeSegmentWithGainRetry(recognizer, segment, segmentStartMs, segmentEndMs)
                        }
                        results[idx] = words
                        val finished = done.incrementAndGet()
                        // Inference progress runs from 50 upward: 3 of 4 segments gives 87. The
                        // final segment would give 100, but it is capped at 99.
                        val pct = 50 + finished * 50 / total
                        _progress.value = LyricRecognitionProgress.Running(
                            phase = LyricRecognitionPhase.INFERRING,
                            percent = pct.coerceAtMost(99),
                            message = "正在 ASR 推理: $finished/$total 段（音频 ${durationMs}ms）",
                        )
                    }
                }
            }
        }

        // coroutineScope returns only after every worker has exited its loop, and any worker
        // exception propagates out of it. So every slot is filled when this line runs.
        return results.flatMap { it!! }
    }

    /**
     * For example, 4 cores gives 1 worker and 8 cores gives RECOGNIZER_WORKERS.
     */
    private fun effectiveWorkerCount(cpuCount: Int): Int {
        return if (cpuCount <= SINGLE_INSTANCE_MAX_CORES) 1 else RECOGNIZER_WORKERS
    }

    /**
     * 单段识别 + 静音短路增益重试：底噪段直接跳过；原音 ASR 返回空才用 ×3.16 增益“再试一次”。
     */
    private fun decodeSegmentWithGainRetry(
        recognizer: OfflineRecognizer,
        segment: FloatArray,
        segmentOffsetMs: Long,
        segmentEndMs: Long,
    ): List<WordTiming> {
        // An all-zero segment has RMS 0, which is clamped to 1e-6 and gives -120 dBFS. An RMS of
        // 0.005 gives about -46 dBFS; both are skipped without decoding.
        if (segmentRmsDbfs(segment) <= SILENCE_FLOOR_DBFS) return emptyList()
        var words = decodeSegment(recognizer, segment, segmentOffsetMs, segmentEndMs)
        if (words.isEmpty()) {
            // Samples are clipped to [-1, 1] after boosting, so loud peaks saturate instead of
            // exceeding full scale.
            val boosted = FloatArray(segment.size) { (segment[it] * RETRY_GAIN).coerceIn(-1f, 1f) }
            val retry = decodeSegment(recognizer, boosted, segmentOffsetMs, segmentEndMs)
            if (retry.isNotEmpty()) words = retry
        }
        return words
    }

    private fun decodeSegment(
        currentRecognizer: OfflineRecognizer,
        segment: FloatArray,
        segmentOffsetMs: Long,
        segmentEndMs: Long,
    ): List<WordTiming> {
        // A fresh stream is made per call and released in finally, even if decoding throws.
        val currentStream = currentRecognizer.createStream()
        return try {
            val segmentWords = mutableListOf<WordTiming>()
            currentStream.acceptWaveform(segment, MODEL_SAMPLE_RATE)
            currentRecognizer.decode(currentStream)
            val result = currentRecognizer.getResult(currentStream)

            val tokens = result.tokens
            val timestamps = result.timestamps
            // Per-token timing is used only when the two arrays line up. Otherwise the whole text
            // becomes one word spanning the segment.
            if (tokens != null && timestamps != null && tokens.size == timestamps.size) {
                for (i in tokens.indices) {
                    val token = tokens[i]
                    // Skipped special and blank tokens still supply their timestamp as the end of
                    // the token before them.
                    if (token.isBlank() || token.startsWith("<|")) continue
                    // Timestamps are in seconds from the segment start: with offset 15000 ms, a
                    // timestamp of 1.25 gives 16250 ms.
                    val startMs = segmentOffsetMs + (timestamps[i] * 1000).toLong()
                    val rawEndMs = if (i + 1 < timestamps.size) {
                        segmentOffsetMs + (timestamps[i + 1] * 1000).toLong()
                    } else {
                        segmentEndMs
                    }
                    // A token starting at 16250 whose next token starts at 22000 is cut to end at
                    // 20250.
                    val endMs = min(rawEndMs, startMs + MAX_WORD_DURATION_MS)
                    segmentWords += WordTiming(token, startMs, endMs)
                }
            } else {
                val text = result.text
                if (!text.isNullOrBlank()) {
                    segmentWords += WordTiming(text.trim(), segmentOffsetMs, segmentEndMs)
                }
            }
            segmentWords
        } finally {
            runCatching { currentStream.release() }
        }
    }

    /** 段落 RMS → dBFS；用来短路门控底噪段。 */
    private fun segmentRmsDbfs(segment: FloatArray): Double {
        var sum = 0.0
        for (s in segment) sum += s.toDouble() * s
        val rms = kotlin.math.sqrt(sum / segment.size)
        // The floor of 1e-6 keeps log10 finite for pure silence, putting it at -120 dBFS.
        return 20.0 * kotlin.math.log10(rms.coerceAtLeast(1e-6))
    }

    /**
     * 跑 VAD 得到语音段落列表（16kHz mono float）。
     * vadModelsDir 缺失、VAD 无结果或推理异常时返回 null，由调用处回退到固定窗口切块。
     */
    private fun detectVadSegments(mono16k: FloatArray): List<VadSegment>? {
        // Without a successful load there is no model directory, so VAD is skipped.
        val dir = vadModelsDir ?: return null
        return try {
            val modelPath = VoiceActivityDetector.ensureModel(dir)
            // use closes the detector even when detect throws. An empty result becomes null, so
            // the caller falls back to fixed windows.
            VoiceActivityDetector(modelPath).use { vad -> vad.detect(mono16k, MODEL_SAMPLE_RATE) }
                .takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            println("[SenseVoiceRecognizer] VAD 分段失败，回退 30s 固定窗口: ${e.message}")
            null
        }
    }

    /** 占位模式：每 5s 生成一个 ♪ 占位词。 */
    private fun inferPlaceholder(durationMs: Long): List<WordTiming> {
        // Each word spans one LINE_INTERVAL_MS and the last is cut to end at durationMs. A
        // duration of zero or less gives an empty list.
        val words = mutableListOf<WordTiming>()
        var cursor = 0L
        while (cursor < durationMs) {
            val end = min(cursor + TemplateLrcGenerator.LINE_INTERVAL_MS, durationMs)
            words += WordTiming("♪", cursor, end)
            cursor = end
        }
        return words
    }

    /**
     * 解码任意支持的音频文件（含 .kbx）→ 单声道 float 与时长。
     */
    private fun decodeAndDownmix(path: String): Pair<FloatArray, Long> {
        // A path with no dot gives an empty extension and goes to the general decoder.
        val ext = path.substringAfterLast('.', "").lowercase()
        return if (ext == "kbx") {
            val kbx = KbxFormat.read(path)
            downmixToMono(kbx.samples, kbx.channels) to kbx.durationMs
        } else {
            val decoded = AudioFileDecoder.decode(path)
            downmixToMono(decoded.samples, decoded.channels) to decoded.durationMs
        }
    }

    private fun downmixToMono(samples: FloatArray, channels: Int): FloatArray {
        // Mono input is returned as the same array, not copied.
        if (channels <= 1) return samples
        // A trailing partial frame is dropped: 7 stereo samples make 3 frames.
        val frameCount = samples.size / channels
        val mono = FloatArray(frameCount)
        for (frame in 0 until frameCount) {
            var sum = 0f
            for (ch in 0 until channels) sum += samples[frame * channels + ch]
            mono[frame] = sum / channels
        }
        return mono
    }

    private fun resampleLinear(input: FloatArray, inputRate: Int, outputRate: Int): FloatArray {
        if (inputRate == outputRate || input.isEmpty()) return input
        // From 44100 to 16000 Hz the ratio is 2.75625, so 441000 input samples give 160000 output
        // samples.
        val ratio = inputRate.toDouble() / outputRate.toDouble()
        val outLen = (input.size / ratio).toInt()
        val output = FloatArray(outLen)
        for (i in output.indices) {
            val srcPos = i * ratio
            val srcIdx = srcPos.toInt()
            val frac = (srcPos - srcIdx).toFloat()
            val a = input[srcIdx]
            // The last source index is clamped, so the final output sample interpolates with
            // itself instead of reading past the end.
            val b = input[min(srcIdx + 1, input.size - 1)]
            output[i] = a * (1 - frac) + b * frac
        }
        return output
    }

    companion object {
        private const val MODEL_SAMPLE_RATE = 16000

        /**
         * 240000 samples, i.e. 15 s at the model rate; used both for fixed units and for splitting
         * long units.
         */
        private const val SEGMENT_SAMPLES = 15 * MODEL_SAMPLE_RATE

        private const val RECOGNIZER_WORKERS = 2

        /** 核数不超过此值时只跑一个 worker。 */
        private const val SINGLE_INSTANCE_MAX_CORES = 4

        /**
         * 原音重试增益：约 +10dB（≈3.16 倍）；只影响原音返回空的段。
         */
        private const val RETRY_GAIN = 3.16f

        /** RMS ≤ -45 dBFS 视为底噪静音段；不送 ASR。 */
        private const val SILENCE_FLOOR_DBFS = -45.0

        // 单个 ASR token 的时长上限（起始→下一 token 起始），截断超长 token。
        private const val MAX_WORD_DURATION_MS = 4000L

        /**
         * The most padding added on each side of a VAD segment, limited further by half the
         * neighbouring gap.
         */
        private const val VAD_BOUNDARY_PAD_MS = 320L

        /** 解压总字节数估计，用于解压阶段粗略进度 */
        private const val EXTRACT_ESTIMATED_TOTAL_BYTES = 250L * 1024 * 1024

        /**
         * 生成连续覆盖整段音频的 ASR 单元。VAD 只决定单元边界：
         * 每个 VAD 段前后各预留至多 320ms（不超过相邻气口的一半），单元之间不跳过任何样本。
         * 无 VAD 时按 SEGMENT_SAMPLES 连续切块。
         */
        internal fun buildCoverageUnits(
            vadSegments: List<VadSegment>?,
            totalSamples: Int,
        ): List<AudioUnit> {
            if (totalSamples <= 0) return emptyList()
            if (vadSegments == null || vadSegments.isEmpty()) {
                val units = mutableListOf<AudioUnit>()
                var offset = 0
                while (offset < totalSamples) {
                    val end = min(offset + SEGMENT_SAMPLES, totalSamples)
                    units += AudioUnit(offset, end)
                    offset = end
                }
                return units
            }
            val padMs = VAD_BOUNDARY_PAD_MS
            // VAD times are clamped to this length, derived from the 16 kHz sample count.
            val totalMs = totalSamples.toLong() * 1000 / MODEL_SAMPLE_RATE

            data class PaddedRange(val startSample: Int, val endSample: Int)

            // Converts milliseconds to a sample index clamped to the audio, so padding can never
            // reach outside it.
            fun sampleOf(ms: Long): Int =
                (ms * MODEL_SAMPLE_RATE / 1000).toInt().coerceIn(0, totalSamples)
            val padded = vadSegments.mapIndexedNotNull { index, segment ->
                val start = segment.startMs.coerceIn(0, totalMs)
                val end = segment.endMs.coerceIn(0, totalMs)
                /**
                 * Segments that become empty or reversed after clamping are dropped.
                 */
                if (end <= start) return@mapIndexedNotNull null
                val prevEnd = if (index == 0) 0L else vadSegments[index - 1].endMs.coerceAtMost(start)
                val nextStart = if (index == vadSegments.lastIndex) totalMs else vadSegments[index + 1].startMs.coerceAtLeast(end)
                // 预留不超过相邻气口的一半，保持单元彼此连续。
                val beforePad = min(padMs, (start - prevEnd) / 2)
                val afterPad = min(padMs, (nextStart - end) / 2)
                PaddedRange(sampleOf(start - beforePad), sampleOf(end + afterPad))
            }
            // If every VAD segment was dropped, the result is the same as having no VAD.
            if (padded.isEmpty()) return buildCoverageUnits(null, totalSamples)

            // 单元 i 以 i+1 的起点为终点：首单元从 0 开始，末单元到音频末尾，单元之间不重叠。
            val units = mutableListOf<AudioUnit>()
            var prevCut = 0
            for (index in padded.indices) {
                // Each unit ends where the next padded segment starts, so it holds its own speech,
                // its after-pad and the gap up to the next before-pad. The first unit starts at 0
                // and the last ends at totalSamples.
                val cut = if (index + 1 < padded.size) {
                    padded[index + 1].startSample
                } else {
                    totalSamples
                }
                // Zero-length or backward cuts from overlapping padded ranges add no unit. prevCut
                // never decreases, so units stay contiguous and never overlap.
                if (cut > prevCut) units += AudioUnit(prevCut, cut)
                prevCut = maxOf(prevCut, cut)
            }
            return units
        }
    }
}
