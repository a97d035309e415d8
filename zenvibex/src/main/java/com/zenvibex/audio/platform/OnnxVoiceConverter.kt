package com.zenvibex.audio.platform

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Desktop VoiceConverter backed by ONNX Runtime.
 *
 * Three-stage inference:
 *   1. HuBERT  — 16 kHz waveform → content features (upsampled 2× via linear interpolation)
 *   2. RMVPE   — 16 kHz waveform → F0 contour
 *   3. SVC     — HuBERT features + F0 bins → 48 kHz waveform
 *
 * Long audio is processed in chunks to limit peak memory.
 * Model hash is computed from the SVC model file for KBX watermark.
 *
 * Model files expected in [modelDir]:
 *   - voice_model.onnx  (SVC)
 *   - hubert_v2.onnx    (HuBERT content encoder)
 *   - rmvpe.onnx        (RMVPE F0 estimator)
 */
class OnnxVoiceConverter : VoiceConverter {

    @Volatile
    private var env: OrtEnvironment? = null

    @Volatile
    private var hubertSession: OrtSession? = null

    @Volatile
    private var rmvpeSession: OrtSession? = null

    @Volatile
    private var svcSession: OrtSession? = null

    // Speaker info (keyed to the SVC model's speaker ID)
    private var speakerId: Long = 0

    @Volatile
    private var speakerName: String = "unknown"

    @Volatile
    private var modelHash: String = ""

    // RMVPE mel spectrogram extractor
    private val melExtractor = RmvpeMelExtractor()

    // Feature index for speaker-specific retrieval
    @Volatile
    private var featureIndex: FeatureIndexRetriever? = null

    @Volatile
    private var ready = false

    private val _progress = MutableStateFlow<ConversionProgress>(ConversionProgress.Idle)
    override val progress: StateFlow<ConversionProgress> = _progress.asStateFlow()

    override val isReady: Boolean get() = ready && svcSession != null

    override suspend fun prepare(modelDir: String) = withContext(Dispatchers.IO) {
        // Once loaded, later calls return at once, even with a different modelDir.
        if (ready) return@withContext
        try {
            _progress.value = ConversionProgress.Running(
                ConversionPhase.LOADING_MODEL,
                0,
                "正在加载嗓音转换模型..."
            )

            val dir = File(modelDir).also { it.mkdirs() }
            val ortEnv = OrtEnvironment.getEnvironment()

            val sessionOpts = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
                setMemoryPatternOptimization(true)

                val numCores = Runtime.getRuntime().availableProcessors()
                // This keeps at least 2 and at most 8 intra-op threads and leaves one core free
                // where possible. For example, 4 cores give 3, 1 core gives 2, and 16 cores give
                // 8.
                val intraOp = minOf(maxOf(numCores - 1, 2), 8)
                setInterOpNumThreads(1)
                setIntraOpNumThreads(intraOp)
            }

            val hubertFile = findModelFile(
                dir,
                "hubert_v2",
                fallbackDirs = VoiceEngineManager.hubertFallbackDirs()
            )
            val rmvpeFile = findModelFile(
                dir,
                "rmvpe",
                fallbackDirs = VoiceEngineManager.rmvpeFallbackDirs()
            )
            val svcFile = findModelFile(dir, "voice_model")

            requireModelFile(hubertFile, "HuBERT", modelDir)
            requireModelFile(rmvpeFile, "RMVPE", modelDir)
            requireModelFile(svcFile, "SVC", modelDir)

            // Load HuBERT
            _progress.value = ConversionProgress.Running(
                ConversionPhase.LOADING_MODEL,
                30,
                "加载 HuBERT 特征模型..."
            )
            hubertSession = ortEnv.createSession(hubertFile.absolutePath, sessionOpts)

            // Load RMVPE
            _progress.value = ConversionProgress.Running(
                ConversionPhase.LOADING_MODEL,
                50,
                "加载 RMVPE 音高模型..."
            )
            rmvpeSession = ortEnv.createSession(rmvpeFile.absolutePath, sessionOpts)

            // Load SVC (main conversion model)
            _progress.value = ConversionProgress.Running(
                ConversionPhase.LOADING_MODEL,
                70,
                "加载 SVC 合成模型..."
            )
            svcSession = ortEnv.createSession(svcFile.absolutePath, sessionOpts)

            env = ortEnv

            // Load feature index (optional — may be absent)
            featureIndex = FeatureIndexRetriever.fromModelDir(dir)

            modelHash = computeModelHash(svcFile)
            // A name set through setSpeakerName before prepare is kept. Otherwise the model
            // directory name is used.
            if (speakerName == "unknown") {
                speakerName = dir.name
            }
            // ready is set after the hash and speaker name are filled in, because the write stage
            // of convert reads both.
            ready = true

            _progress.value = ConversionProgress.Idle
        } catch (e: Exception) {
            // Clearing ready makes convert and convertBatch refuse to run after a failed load.
            ready = false
            // Sessions that loaded before the failure are closed, so a retry does not leak them.
            release()
            _progress.value = ConversionProgress.Error("模型加载失败: ${e.message}")
            throw ConversionException("模型加载失败: ${e.message}", e)
        }
    }

    override suspend fun convert(inputPath: String, pitchShift: Int): ConversionResult =
        withContext(Dispatchers.IO) {
            if (!ready) {
                throw ConversionException("转换器未就绪，请先调用 prepare()")
            }

            try {
                _progress.value = ConversionProgress.Running(
                    ConversionPhase.DECODING_AUDIO,
                    0,
                    "正在读取音频文件..."
                )

                convertInternal(inputPath, pitchShift).also {
                    _progress.value = ConversionProgress.Done(it)
                }
            } catch (e: Exception) {
                _progress.value = ConversionProgress.Error("转换失败: ${e.message}")
                throw ConversionException("转换失败: ${e.message}", e)
            }
        }

    /**
     * Core conversion pipeline without try-catch — caller handles errors.
     */
    private suspend fun convertInternal(inputPath: String, pitchShift: Int): ConversionResult =
        withContext(Dispatchers.IO) {
            val hubertS = hubertSession ?: throw ConversionException("HuBERT session 不可用")
            val rmvpeS = rmvpeSession ?: throw ConversionException("RMVPE session 不可用")
            val svcS = svcSession ?: throw ConversionException("SVC session 不可用")

            // Stage 1: Decode to 16 kHz mono FloatArray
            _progress.value = ConversionProgress.Running(
                ConversionPhase.DECODING_AUDIO,
                0,
                "正在读取音频文件..."
            )
            val audio16k = decodeToMono16k(inputPath)

            // Feature extraction
            _progress.value = ConversionProgress.Running(
                ConversionPhase.EXTRACTING_FEATURES,
                5,
                "正在提取嗓音特征..."
            )

            // Stage 2-4: Chunked inference
            val audioOut = inferInSegments(hubertS, rmvpeS, svcS, audio16k, pitchShift)

            // Write KBX
            _progress.value = ConversionProgress.Running(
                ConversionPhase.POST_PROCESSING,
                95,
                "正在写入 KBX 加密文件..."
            )
            val inputFile = File(inputPath)
            val baseName = inputFile.nameWithoutExtension
            val homeDir = System.getProperty("user.home") ?: "."
            // The folder is the input base name plus a hash of the input's full path, so inputs
            // with the same name in different folders keep their own converted.kbx.
            val pathHash = Integer.toHexString(inputFile.absolutePath.hashCode())
            val outputDir = File(homeDir, ".zenvibex/converted/${baseName}_$pathHash").also {
                it.mkdirs()
            }
            val outputPath = File(outputDir, "converted.kbx").absolutePath

            // The Long multiply avoids Int overflow once the output exceeds about 2.1 million
            // samples. For example, 3,000,000 samples give 62,500 ms.
            val durationMs = audioOut.size.toLong() * 1000 / OUTPUT_SR
            KbxFormat.write(
                kbxPath = outputPath,
                audioSamples = audioOut,
                sampleRate = OUTPUT_SR,
                channels = 1,
                durationMs = durationMs,
                watermark = KbxWatermark(
                    modelId = "RVC-v2",
                    speakerName = speakerName,
                    modelHash = modelHash,
                    convertTimestamp = System.currentTimeMillis(),
                    pitchShift = pitchShift,
                )
            )

            ConversionResult(
                outputPath = outputPath,
                durationMs = durationMs,
                sampleRate = OUTPUT_SR,
            )
        }

    override suspend fun convertBatch(
        inputPaths: List<String>,
        pitchShift: Int,
    ): List<ConversionResult> = withContext(Dispatchers.IO) {
        if (!isReady) {
            throw ConversionException("模型未就绪，请先调用 prepare()")
        }
        if (inputPaths.isEmpty()) return@withContext emptyList()

        val results = mutableListOf<ConversionResult>()
        val total = inputPaths.size

        for ((index, path) in inputPaths.withIndex()) {
            // Overall progress is the share of files started. For example, 3 files report 0, 33
            // and 66. convertInternal overwrites it with per-file phases.
            val overallPct = (index * 100) / total
            _progress.value = ConversionProgress.Running(
                ConversionPhase.SYNTHESIZING,
                overallPct,
                "批量转换: ${index + 1}/$total - ${File(path).name}",
            )

            try {
                results += convertInternal(path, pitchShift)
            } catch (e: Exception) {
                _progress.value = ConversionProgress.Error(
                    "批量转换失败 (第 ${index + 1} 个文件 ${File(path).name}): ${e.message}"
                )
                throw ConversionException(
                    "批量转换失败 (第 ${index + 1} 个文件 ${File(path).name}): ${e.message}",
                    e,
                )
            }
        }

        // The final Done carries the last file's path with a zero duration. The per-file results
        // are returned in the list. The list is non-empty because empty input returned early.
        _progress.value = ConversionProgress.Done(
            ConversionResult(results.last().outputPath, 0, OUTPUT_SR)
        )
        results
    }

    fun setSpeakerName(name: String) {
        speakerName = name
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Model hash
    // ════════════════════════════════════════════════════════════════════════

    private fun computeModelHash(modelFile: File): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            modelFile.inputStream().use { fis ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } > 0) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // Keeps the first 8 digest bytes as 16 lowercase hex chars. Any read failure yields an
            // empty hash instead of failing prepare.
            digest.digest().take(8).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            ""
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Model loading helpers
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Prefer float models and fall back to int8 variants when no float
     * model is found in any of the search directories.
     */
    private fun findModelFile(
        dir: File,
        base: String,
        fallbackDirs: List<File> = emptyList(),
    ): File {
        // The model directory is searched before the fallbacks. A float model in any directory
        // wins over an int8 model in the primary directory.
        val searchDirs = listOf(dir) + fallbackDirs

        // 1. Prefer float ONNX models
        for (d in searchDirs) {
            val floatModel = File(d, "$base.onnx")
            if (floatModel.exists()) return floatModel
        }

        // 2. Fall back to quantized int8 models
        for (d in searchDirs) {
            val int8Model = File(d, "$base.int8.onnx")
            if (int8Model.exists()) return int8Model
        }

        // 3. Return the preferred path for error messages
        return File(dir, "$base.onnx")
    }

    private fun requireModelFile(file: File, label: String, modelDir: String) {
        if (!file.exists()) {
            throw ConversionException(
                "模型文件缺失: ${file.name}（$label），请先训练或下载模型到 $modelDir"
            )
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Release
    // ════════════════════════════════════════════════════════════════════════

    override fun release() {
        // ready is cleared first, so isReady reports false while the sessions are being closed.
        ready = false
        try { hubertSession?.close() } catch (_: Exception) {}
        try { rmvpeSession?.close() } catch (_: Exception) {}
        try { svcSession?.close() } catch (_: Exception) {}
        hubertSession = null
        rmvpeSession = null
        svcSession = null
        env = null
        featureIndex = null
        _progress.value = ConversionProgress.Idle
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Audio I/O — decode to mono 16 kHz float, write WAV
    // ════════════════════════════════════════════════════════════════════════

    private fun decodeToMono16k(inputPath: String): FloatArray {
        return AudioSystem.getAudioInputStream(File(inputPath)).use { ais ->
            val srcRate = ais.format.sampleRate.toInt()
            val channels = ais.format.channels

            val pcmFormat = AudioFormat(
                srcRate.toFloat(), 16, channels, true, false
            )
            AudioSystem.getAudioInputStream(pcmFormat, ais).use { pcmStream ->
                val pcmBytes = pcmStream.readAllBytes()

                // Assembles little-endian signed 16-bit samples, matching the bigEndian=false
                // format above. A trailing odd byte is dropped.
                val shorts = ShortArray(pcmBytes.size / 2) { i ->
                    (((pcmBytes[i * 2].toInt() and 0xFF) or
                        ((pcmBytes[i * 2 + 1].toInt() and 0xFF) shl 8)).toShort())
                }

                // Channels are averaged into mono. A trailing partial frame is dropped by the
                // integer division.
                val mono = FloatArray(shorts.size / channels) { i ->
                    var sum = 0f
                    for (ch in 0 until channels) {
                        sum += shorts[i * channels + ch] / 32768f
                    }
                    sum / channels
                }

                if (srcRate == HUBERT_SR) mono else linearResample(mono, srcRate, HUBERT_SR)
            }
        }
    }

    private fun linearResample(input: FloatArray, srcRate: Int, dstRate: Int): FloatArray {
        if (srcRate == dstRate) return input
        val ratio = srcRate.toFloat() / dstRate
        // For example, 441,000 samples at 44.1 kHz use a ratio of 2.75625 and give 160,000 samples
        // at 16 kHz.
        val outLen = (input.size / ratio).toInt()
        val output = FloatArray(outLen)
        for (i in output.indices) {
            val srcPos = i * ratio
            val idx = srcPos.toInt()
            val frac = srcPos - idx
            // The last position without a right neighbour repeats its sample. Positions past the
            // input stay 0.
            if (idx + 1 < input.size) {
                output[i] = input[idx] * (1f - frac) + input[idx + 1] * frac
            } else if (idx < input.size) {
                output[i] = input[idx]
            }
        }
        return output
    }

    // ════════════════════════════════════════════════════════════════════════
    //  3-stage ONNX inference pipeline
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Segment-based inference: split long 16 kHz audio into chunks, run the
     * full pipeline per-chunk to avoid OOM, then reassemble 48 kHz output
     * with cross-fade overlap.
     */
    private fun inferInSegments(
        hubertS: OrtSession,
        rmvpeS: OrtSession,
        svcS: OrtSession,
        audio16k: FloatArray,
        pitchShift: Int,
    ): FloatArray {
        // For short audio (≤ 30 s at 16 kHz), process in one shot
        if (audio16k.size <= SEGMENT_16K) {
            // Audio of up to 480,000 samples (30 s) runs in one pass, with no cross-fade.
            return inferSingleSegment(hubertS, rmvpeS, svcS, audio16k, pitchShift)
        }

        // Long audio — chunk with overlap
        val step = SEGMENT_16K - OVERLAP_16K  // 29 s useful per chunk
        // Each segment after the first adds step = 464,000 new samples, and the first 16,000
        // samples are covered only once. For 1,000,000 samples this gives (984,000 + 463,999) /
        // 464,000 = 3, which matches the loop's starts at 0, 464,000 and 928,000. The value is
        // only used for progress.
        val numSegments = ((audio16k.size - OVERLAP_16K + step - 1) / step).coerceAtLeast(1)

        // Expected output size
        val totalFrames16k = (audio16k.size + HUBERT_FRAME_STEP - 1) / HUBERT_FRAME_STEP
        // One 20 ms HuBERT frame becomes two 100 fps frames of 480 samples each, which is 960
        // samples at 48 kHz. For example, 1,000,000 input samples give 3125 frames and 3,000,000
        // output samples (62.5 s).
        val totalFrames48k = totalFrames16k * 2 * SVC_SAMPLES_PER_FRAME
        val output = FloatArray(totalFrames48k)
        var segStart = 0
        var processedSegments = 0

        while (segStart < audio16k.size) {
            val segEnd = minOf(segStart + SEGMENT_16K, audio16k.size)
            val segLen = segEnd - segStart
            // The last segment can be shorter than 30 s. Its output is still placed by its own
            // rounded-up frame count.
            val segAudio = audio16k.copyOfRange(segStart, segEnd)

            val segOutput = inferSingleSegment(hubertS, rmvpeS, svcS, segAudio, pitchShift)

            // Reassemble with cross-fade (linear fade-in/out on overlap)
            val segFrames = (segLen + HUBERT_FRAME_STEP - 1) / HUBERT_FRAME_STEP
            // step (464,000) is an exact multiple of 320, so every segment start maps to a whole
            // frame. The second segment lands at 464,000 / 320 * 960 = 1,392,000.
            val outFrameStart = segStart / HUBERT_FRAME_STEP * 2 * SVC_SAMPLES_PER_FRAME
            val outSegLen = segFrames * 2 * SVC_SAMPLES_PER_FRAME

            if (segStart == 0) {
                // First segment: copy entirely
                val copyLen = minOf(outSegLen, minOf(segOutput.size, totalFrames48k - outFrameStart))
                if (copyLen > 0) {
                    segOutput.copyInto(output, outFrameStart, 0, copyLen)
                }
            } else {
                // Subsequent segments: cross-fade the overlap region
                val overlapFrames = OVERLAP_16K / HUBERT_FRAME_STEP
                // 16,000 / 320 = 50 frames, so the blend region is 48,000 output samples (1 s at
                // 48 kHz). The previous segment already wrote this region.
                val overlapLen = overlapFrames * 2 * SVC_SAMPLES_PER_FRAME
                val min = minOf(overlapLen, minOf(outSegLen, totalFrames48k - outFrameStart))

                // Blend the existing output with the new segment in the overlap region
                for (i in 0 until min) {
                    val fadePos = outFrameStart + i
                    if (fadePos < output.size && i < segOutput.size) {
                        // t runs from 0 up to just under 1 across the overlap. The old tail fades
                        // out linearly while the new head fades in.
                        val t = i.toFloat() / overlapLen
                        output[fadePos] = output[fadePos] * (1f - t) + segOutput[i] * t
                    }
                }

                // Copy the non-overlap portion
                val nonOverlapStart = overlapLen
                val nonOverlapLen = outSegLen - overlapLen
                if (nonOverlapLen > 0) {
                    val copyStart = outFrameStart + overlapLen
                    // The SVC output length comes from the model's output shape, so the copy is
                    // bounded by what the segment actually returned as well as by the output
                    // buffer.
                    val copyLen = minOf(nonOverlapLen, minOf(segOutput.size - overlapLen, totalFrames48k - copyStart))
                    if (copyLen > 0) {
                        segOutput.copyInto(output, copyStart, nonOverlapStart, nonOverlapStart + copyLen)
                    }
                }
            }

            // Advancing by step instead of SEGMENT_16K makes each new segment start 1 s before the
            // previous one ended. That shared second is the cross-fade region.
            segStart += step
            processedSegments++

            // Progress update
            val pct = 5 + (processedSegments * 85 / numSegments)
            _progress.value = ConversionProgress.Running(
                ConversionPhase.SYNTHESIZING,
                pct,
                "嗓音合成中: 段 $processedSegments/$numSegments (${pct}%)",
            )
        }

        return output
    }

    /**
     * Run HuBERT → RMVPE → SVC on a single 16 kHz mono segment (≤ 30 s).
     */
    private fun inferSingleSegment(
        hubertS: OrtSession,
        rmvpeS: OrtSession,
        svcS: OrtSession,
        audio16k: FloatArray,
        pitchShift: Int,
    ): FloatArray {
        // Stage 2: HuBERT → content features at 50 fps
        val (hubertFeats, tFrames16k, featDim) = runHubert(hubertS, audio16k)

        // Upsample 50 fps → 100 fps via linear interpolation
        val tFrames = tFrames16k * 2
        val upsampled = interpolateLinear1d(hubertFeats, tFrames16k, featDim, tFrames)

        // Feature retrieval: blend with speaker-specific features
        val phoneFeats = featureIndex?.mix(upsampled, tFrames) ?: upsampled

        // Stage 3: RMVPE → F0 contour resampled to tFrames
        val rawF0 = runRmvpe(rmvpeS, audio16k, tFrames)
        val f0 = if (pitchShift != 0) {
            // A shift of n semitones scales Hz by 2^(n/12). For example, +12 turns 220 Hz into 440
            // Hz. Voiced frames are clamped to 50..1100 Hz, and unvoiced zeros stay 0.
            val ratio = 2.0.pow(pitchShift / 12.0).toFloat()
            rawF0.map { if (it > 0f) (it * ratio).coerceIn(F0_MIN, F0_MAX) else 0f }.toFloatArray()
        } else {
            rawF0
        }

        // Pitch bins: Quantize f0 Hz → bins [0, 256] — round(f0/10)
        val pLen = minOf(tFrames, f0.size)
        val bins = LongArray(pLen)
        val nsff0 = FloatArray(pLen)
        for (i in 0 until pLen) {
            val f = f0[i]
            nsff0[i] = f
            bins[i] = if (f > 0f) {
                // For example, 440 Hz gives bin 44. Unshifted F0 is not clamped, so values at 2555
                // Hz or above are capped at bin 256. Bin 0 marks unvoiced.
                Math.round(f / F0_BIN_DIVISOR).toLong().coerceIn(0L, F0_BIN_MAX)
            } else {
                0L
            }
        }

        // If phone has more frames than pitch, trim phone
        val finalT = pLen
        // Phone features and pitch must share T frames, because both tensors are shaped with the
        // same pitch length.
        val trimmedPhone = if (finalT < tFrames) {
            phoneFeats.copyOfRange(0, finalT * featDim)
        } else {
            phoneFeats
        }

        // Stage 4: SVC → 48 kHz waveform
        return runSvc(svcS, trimmedPhone, bins, nsff0)
    }

    /**
     * Linear interpolation along the time axis of a [T × D] feature array.
     */
    private fun interpolateLinear1d(
        input: FloatArray, tIn: Int, featDim: Int, tOut: Int,
    ): FloatArray {
        if (tIn == tOut) return input
        val output = FloatArray(tOut * featDim)
        // Align-corners mapping: srcPos = t * (tIn - 1) / (tOut - 1)
        val scale = (tIn - 1).toFloat() / (tOut - 1)
        for (t in 0 until tOut) {
            val srcPos = t * scale
            val lo = srcPos.toInt()
            val frac = srcPos - lo
            val loBase = lo * featDim
            val outBase = t * featDim
            if (lo + 1 < tIn) {
                for (d in 0 until featDim) {
                    output[outBase + d] = input[loBase + d] * (1f - frac) +
                            input[loBase + featDim + d] * frac
                }
            } else if (lo < tIn) {
                System.arraycopy(input, loBase, output, outBase, featDim)
            }
        }
        return output
    }

    /**
     * Run HuBERT on 16 kHz mono waveform.
     *
     * @return Triple(features [tFrames × featDim], tFrames, featDim)
     */
    private fun runHubert(session: OrtSession, audio16k: FloatArray): Triple<FloatArray, Int, Int> {
        val inputLen = audio16k.size.toLong()
        val inputShape = longArrayOf(1, inputLen)
        val inputTensor = OnnxTensor.createTensor(
            OrtEnvironment.getEnvironment(), FloatBuffer.wrap(audio16k), inputShape
        )

        val inputName = session.inputNames.first()
        var result: OrtSession.Result? = null
        try {
            result = session.run(mapOf(inputName to inputTensor))
            // HuBERT output: [1, T, feat_dim]
            val outputTensor = result[0] as OnnxTensor
            val outShape = outputTensor.info.shape
            val tFrames: Int
            val featDim: Int
            if (outShape != null) {
                // The output is taken as [1, T, featDim]. When no shape is reported, T is derived
                // from the 320-sample hop, and the dimension is assumed to be 768 to match runSvc.
                tFrames = outShape[1].toInt()
                featDim = outShape[2].toInt()
            } else {
                tFrames = (audio16k.size + HUBERT_FRAME_STEP - 1) / HUBERT_FRAME_STEP
                featDim = 768
            }

            val floatBuf = outputTensor.floatBuffer
            val features = FloatArray(tFrames * featDim)
            floatBuf.get(features)
            return Triple(features, tFrames, featDim)
        } finally {
            result?.close()
            inputTensor.close()
        }
    }

    /**
     * Run RMVPE to extract F0 pitch contour.
     *
     * Extracts a 128-bin mel spectrogram from 16 kHz audio, pads it to a
     * multiple of 32 frames, runs RMVPE ONNX, and resamples the output F0
     * to [tFrames] frames.
     *
     * @param audio16k  16 kHz mono waveform
     * @param tFrames   expected number of output frames
     */
    private fun runRmvpe(session: OrtSession, audio16k: FloatArray, tFrames: Int): FloatArray {
        // Extract mel spectrogram (128 mel bins)
        val mel = melExtractor.extract(audio16k)
        val nMels = 128
        val tMel = mel.size / nMels

        // Pad time axis to a multiple of 32
        val tPadded = 32 * ((tMel - 1) / 32 + 1)
        val melPadded = if (tPadded > tMel) {
            val padded = FloatArray(nMels * tPadded)
            for (m in 0 until nMels) System.arraycopy(mel, m * tMel, padded, m * tPadded, tMel)
            padded
        } else mel

        val inputShape = longArrayOf(1L, nMels.toLong(), tPadded.toLong())
        val inputTensor = OnnxTensor.createTensor(
            OrtEnvironment.getEnvironment(), FloatBuffer.wrap(melPadded), inputShape
        )

        val inputName = session.inputNames.first()
        var result: OrtSession.Result? = null
        try {
            result = session.run(mapOf(inputName to inputTensor))
            val outputTensor = result[0] as OnnxTensor
            val floatBuf = outputTensor.floatBuffer

            // Read the F0 values for the unpadded mel frames
            val rawF0 = FloatArray(tMel)
            // Only the first tMel values are read. Frames produced from the zero padding are
            // dropped.
            floatBuf.get(rawF0, 0, tMel)

            // Resample from mel-frame space to the requested frame count
            return if (tMel == tFrames) {
                rawF0
            } else {
                // Frame counts stand in for sample rates here. This stretches tMel F0 values onto
                // tFrames positions.
                linearResample(rawF0, tMel, tFrames)
            }
        } finally {
            result?.close()
            inputTensor.close()
        }
    }

    /**
     * Run SVC synthesis.
     *
     * Inputs (mapped by position): phone [1,T,768], phone_lengths [1], pitch [1,T], nsff0 [1,T], sid [1]
     *
     * @param features  [T × 768] HuBERT content features
     * @param pitch     [T] pitch bins quantized from f0 Hz (0 = unvoiced)
     * @param nsff0     [T] raw f0 in Hz (0 = unvoiced)
     */
    private fun runSvc(
        session: OrtSession, features: FloatArray, pitch: LongArray, nsff0: FloatArray
    ): FloatArray {
        val tFrames = pitch.size
        val featDim = 768 // HuBERT feature dimension

        // phone: [1, T, 768]
        val phoneShape = longArrayOf(1L, tFrames.toLong(), featDim.toLong())
        val phoneTensor = OnnxTensor.createTensor(
            OrtEnvironment.getEnvironment(), FloatBuffer.wrap(features), phoneShape
        )

        // pitch: [1, T]
        val pitchShape = longArrayOf(1L, tFrames.toLong())
        val pitchTensor = OnnxTensor.createTensor(
            OrtEnvironment.getEnvironment(), LongBuffer.wrap(pitch), pitchShape
        )

        // nsff0: [1, T] — raw f0 Hz
        val nsff0Tensor = OnnxTensor.createTensor(
            OrtEnvironment.getEnvironment(), FloatBuffer.wrap(nsff0), pitchShape
        )

        // phone_lengths: [1]
        val lengths = longArrayOf(tFrames.toLong())
        val lengthTensor = OnnxTensor.createTensor(
            OrtEnvironment.getEnvironment(), LongBuffer.wrap(lengths), longArrayOf(1)
        )

        // sid: [1]
        val sidArr = longArrayOf(speakerId)
        val sidTensor = OnnxTensor.createTensor(
            OrtEnvironment.getEnvironment(), LongBuffer.wrap(sidArr), longArrayOf(1)
        )

        // Build inputs map using detected session input names
        val inputNames = session.inputNames.toList()
        val inputMap = HashMap<String, OnnxTensor>()
        // Map by position: phone(0), phone_lengths(1), pitch(2), nsff0(3), sid(4)
        val expectedNames = listOf("phone", "phone_lengths", "pitch", "nsff0", "sid")
        val tensors = listOf(phoneTensor, lengthTensor, pitchTensor, nsff0Tensor, sidTensor)
        // Tensors are bound by the session's input order, not by name. The list of names only
        // fixes the count. If the model declares fewer than five inputs, the trailing tensors are
        // not passed, but they are still closed below.
        for (i in expectedNames.indices) {
            if (i < inputNames.size) inputMap[inputNames[i]] = tensors[i]
        }

        var result: OrtSession.Result? = null
        try {
            result = session.run(inputMap)
            // Output length is the last dimension of the output shape
            val outputTensor = result[0] as OnnxTensor
            val floatBuf = outputTensor.floatBuffer
            val outShape = outputTensor.info.shape
            // The output is read as a flat waveform whose length is the last shape dimension.
            val outLen = outShape.last().toInt()
            val audioOut = FloatArray(outLen)
            floatBuf.get(audioOut)
            return audioOut
        } finally {
            result?.close()
            phoneTensor.close()
            lengthTensor.close()
            pitchTensor.close()
            nsff0Tensor.close()
            sidTensor.close()
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  WAV writer
    // ════════════════════════════════════════════════════════════════════════

    private fun writeWav(path: String, samples: FloatArray, sampleRate: Int) {
        val numSamples = samples.size
        val byteRate = sampleRate * 2  // 16-bit mono
        val dataSize = numSamples * 2
        val fileSize = 36 + dataSize

        val buf = ByteBuffer.allocate(44 + dataSize)
        buf.order(ByteOrder.LITTLE_ENDIAN)

        buf.put("RIFF".toByteArray())
        buf.putInt(fileSize)
        buf.put("WAVE".toByteArray())

        buf.put("fmt ".toByteArray())
        buf.putInt(16)
        buf.putShort(1)
        buf.putShort(1)
        buf.putInt(sampleRate)
        buf.putInt(byteRate)
        buf.putShort(2)
        buf.putShort(16)

        buf.put("data".toByteArray())
        buf.putInt(dataSize)

        for (s in samples) {
            val clamped = (s * 32767f).coerceIn(-32768f, 32767f)
            buf.putShort(clamped.toInt().toShort())
        }

        Files.write(Paths.get(path), buf.array())
    }

    companion object {
        private const val HUBERT_SR = 16000       // HuBERT & RMVPE sample rate
        private const val OUTPUT_SR = 48000       // SVC output sample rate
        private const val HUBERT_FRAME_STEP = 320 // samples per HuBERT frame (20 ms)

        // Chunk sizes (16 kHz samples)
        private const val SEGMENT_16K = 480_000    // 30 s per segment
        private const val OVERLAP_16K = 16_000     // 1 s overlap for cross-fade

        // F0 bounds for pitch shifting
        private const val F0_MIN = 50f
        private const val F0_MAX = 1100f

        // Pitch bins: f0_coarse = round(f0 / 10), clipped to [0, 256]
        private const val F0_BIN_DIVISOR = 10f
        private const val F0_BIN_MAX = 256L

        // SVC synthesis: output samples per upsampled feature frame
        private const val SVC_SAMPLES_PER_FRAME = 480
    }
}
