/*
 * Removes noise from whole PCM buffers with three ONNX models (encoder, ERB-mask decoder,
 * deep-filter coefficient decoder), and downloads, verifies and unpacks those models. The
 * constructor reads config.ini, builds the STFT and ERB helpers, opens the three sessions and
 * resolves their tensor names; it needs a model directory that already holds the files, which
 * ensureModels or findLocalModels can supply. process resamples the input, runs the STFT, scales
 * the spectrum, and feeds it to processChunk in blocks of CHUNK_FRAMES frames. The normalization
 * states and deep-filter pending buffers are shared across those blocks. flushDfPending then
 * filters the frames still waiting for lookahead, and the spectrum is unscaled and inverted. Once
 * close has run, process throws.
 */
package com.zenvibex.audio.platform

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import com.zenvibex.update.DownloadUrls
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.FloatBuffer
import java.util.zip.GZIPInputStream
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * DeepFilterNet3 频域深度学习噪声抑制处理器。
 *
 * ── 模型文件 ─────────────────────────────────────────────────────────────────────
 *   enc.onnx（编码器）/ erb_dec.onnx（ERB 掩码解码器）/ df_dec.onnx（DF 系数解码器）
 *   config.ini（采样率/FFT/ERB 带数/DF 阶数/lookahead 等超参）
 *
 * ── 推理链路 ─────────────────────────────────────────────────────────────────────
 *   1. 采样率不一致时线性插值重采样至模型采样率
 *   2. STFT，并按 wnorm 缩放频谱
 *   3. 特征归一化：erb_db → (erb_db - band_norm_state) / 40；spec → spec / sqrt(unit_norm_state)
 *      其中 norm_alpha = exp(-hop_size / sr / norm_tau)
 *      band_norm_state 初始线性插值 -60→-90 dB，unit_norm_state 初始线性插值 0.001→0.0001
 *   4. 编码器推理：enc.onnx（feat_erb, feat_spec）→ (emb, e0, e1, e2, e3, c0)
 *   5. ERB 掩码解码器：erb_dec.onnx（emb, e0-e3）→ 每帧 nb_erb 个带增益，应用到全频段
 *   6. DF 系数解码器：df_dec.onnx（emb, c0）→ coefs[nb_df * df_order * 2]（复数 FIR 系数）
 *   7. 对低频段（bins 0..nb_df-1）应用 DF 滤波，跨 chunk 保留 lookahead pending 帧
 *   8. 撤销 wnorm 缩放后 ISTFT
 *
 * ── 线程安全 ─────────────────────────────────────────────────────────────────────
 *   process() 非线程安全，调用方负责串行化。
 *   close() 可重复调用，关闭后不可再 process()。
 */
class DeepFilterNetSuppressor(modelDir: String) : AutoCloseable {

    // ── 配置（从 config.ini 解析，fallback 为 DeepFilterNet3 默认值）────────────
    internal val sr: Int
    private val fftSize: Int
    private val hopSize: Int
    private val nbErb: Int
    private val nbDf: Int
    private val dfOrder: Int
    /**
     * Deep-filter taps span dfLookahead future frames and dfOrder - 1 - dfLookahead past frames,
     * so the pending buffers below size themselves from these two values.
     */
    private val dfLookahead: Int
    /**
     * Smoothing weight that the running normalization states give their old value; for example, a
     * hop of 480 at 48000 Hz with norm_tau 1 gives exp(-0.01) ≈ 0.990.
     */
    private val normAlpha: Float

    /** STFT 频谱缩放系数：推理前乘以该值，ISTFT 前再除回。 */
    private val wnorm: Float

    // ── 子组件：STFT / ERB ──────────────────────────────────────────────────
    /** STFT/ISTFT 工具。 */
    private val stftTool: DeepFilterStft

    /** ERB 特征与增益工具。 */
    private val erbTool: DeepFilterErb

    // ── ONNX Runtime 会话 ────────────────────────────────────────────────────
    private val env: OrtEnvironment
    /**
     * Nullable and volatile so close can drop the sessions; processChunk reads each one once into
     * a local.
     */
    @Volatile private var encSession: OrtSession? = null
    @Volatile private var erbDecSession: OrtSession? = null
    @Volatile private var dfDecSession: OrtSession? = null

    // ── ONNX 输入/输出 tensor 名称（初始化时从 session 查询）────────────────────
    private val encInputErbName: String
    private val encInputSpecName: String
    private val encOutputEmbName: String
    private val encOutputE0Name: String
    private val encOutputE1Name: String
    private val encOutputE2Name: String
    private val encOutputE3Name: String
    private val encOutputC0Name: String
    private val erbDecInputEmbName: String
    private val erbDecInputE0Name: String
    private val erbDecInputE1Name: String
    private val erbDecInputE2Name: String
    private val erbDecInputE3Name: String
    private val erbDecOutputMName: String
    private val dfDecInputEmbName: String
    private val dfDecInputC0Name: String
    private val dfDecOutputCoefsName: String

    /**
     * process checks this flag first; close sets it, which also makes a second close return at
     * once.
     */
    @Volatile private var closed = false

    init {
        env = OrtEnvironment.getEnvironment()
        val dir = File(modelDir)
        // The directory is checked before any file in it is read, so a bad path fails with this
        // message instead of an I/O error.
        if (!dir.isDirectory) {
            throw IllegalArgumentException("模型目录不存在: ${dir.absolutePath}")
        }

        // 解析 config.ini
        val configFile = File(dir, "config.ini")
        // Keys that are missing or not integers fall back to the defaults below; readLines throws
        // if config.ini itself is absent.
        val config = parseConfig(configFile)
        sr = config["sr"]?.toIntOrNull() ?: DeepFilterStft.SAMPLE_RATE
        fftSize = config["fft_size"]?.toIntOrNull() ?: DeepFilterStft.DEFAULT_FFT_SIZE
        hopSize = config["hop_size"]?.toIntOrNull() ?: DeepFilterStft.DEFAULT_HOP_SIZE
        nbErb = config["nb_erb"]?.toIntOrNull() ?: DeepFilterErb.DEFAULT_NB_BANDS
        nbDf = config["nb_df"]?.toIntOrNull() ?: 96
        dfOrder = config["df_order"]?.toIntOrNull() ?: 5
        dfLookahead = config["df_lookahead"]?.toIntOrNull() ?: 2
        // norm_tau is read as an integer, so a value such as 0.5 does not parse and the time
        // constant becomes 1 second.
        normAlpha = exp(-hopSize.toFloat() / sr / (config["norm_tau"]?.toIntOrNull() ?: 1))
        // Worked example: fft 960 and hop 480 give 960 / 921600 ≈ 0.00104; process multiplies the
        // whole spectrum by this and later divides it back out.
        wnorm = 2f * hopSize / (fftSize.toFloat() * fftSize)

        // 子组件初始化
        stftTool = DeepFilterStft(fftSize, hopSize)
        erbTool = DeepFilterErb(sr, fftSize, nbErb)

        // 显式 SessionOptions：全图优化、顺序执行
        val opts = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
            setMemoryPatternOptimization(true)
            // inter-op=1；intra-op 按核数 - 1 计算，最低 2，最高 8
            val cpuCores = Runtime.getRuntime().availableProcessors()
            // Intra-op threads are cores minus one, clamped to 2..8: 4 cores give 3, 2 cores give
            // 2, 16 cores give 8.
            val intraOp = (cpuCores - 1).coerceAtLeast(2).coerceAtMost(8)
            setInterOpNumThreads(1)
            setIntraOpNumThreads(intraOp)
        }

        // Sessions are created in order; if any step throws, the ones already opened are closed
        // before the error is wrapped.
        try {
            encSession = env.createSession(File(dir, "enc.onnx").absolutePath, opts)
            erbDecSession = env.createSession(File(dir, "erb_dec.onnx").absolutePath, opts)
            dfDecSession = env.createSession(File(dir, "df_dec.onnx").absolutePath, opts)
        } catch (e: Exception) {
            runCatching { encSession?.close() }
            runCatching { erbDecSession?.close() }
            runCatching { dfDecSession?.close() }
            throw SeparationException("DeepFilterNet3 ONNX 会话创建失败: ${e.message}", e)
        }

        // 查询 I/O 名称（精确匹配 → 大小写不敏感 → 包含匹配）
        val enc = encSession!!
        // Names are resolved once here with findName; if any of them cannot be matched,
        // construction ends with a SeparationException.
        encInputErbName = findName(enc.inputNames, "feat_erb", "erb")
        encInputSpecName = findName(enc.inputNames, "feat_spec", "spec")
        encOutputEmbName = findName(enc.outputNames, "emb")
        encOutputE0Name = findName(enc.outputNames, "e0")
        encOutputE1Name = findName(enc.outputNames, "e1")
        encOutputE2Name = findName(enc.outputNames, "e2")
        encOutputE3Name = findName(enc.outputNames, "e3")
        encOutputC0Name = findName(enc.outputNames, "c0")

        val erbDec = erbDecSession!!
        erbDecInputEmbName = findName(erbDec.inputNames, "emb")
        erbDecInputE0Name = findName(erbDec.inputNames, "e0")
        erbDecInputE1Name = findName(erbDec.inputNames, "e1")
        erbDecInputE2Name = findName(erbDec.inputNames, "e2")
        erbDecInputE3Name = findName(erbDec.inputNames, "e3")
        // The mask output may be exported under several names, so these are tried in turn, first
        // exactly, then ignoring case, then as substrings.
        erbDecOutputMName = findName(erbDec.outputNames, "m", "mask", "erb_gains", "gains")

        val dfDec = dfDecSession!!
        dfDecInputEmbName = findName(dfDec.inputNames, "emb")
        dfDecInputC0Name = findName(dfDec.inputNames, "c0")
        dfDecOutputCoefsName = findName(dfDec.outputNames, "coefs", "coef")
    }

    /**
     * 对输入 PCM 执行 DeepFilterNet3 噪声抑制处理。
     *
     * 算法步骤：
     *   1. 若采样率与模型采样率不同，线性插值重采样至模型采样率
     *   2. STFT 并按 wnorm 缩放
     *   3. 按 CHUNK_FRAMES 帧分块执行编码器 / ERB 解码器 / DF 解码器推理并应用结果
     *   4. 处理音频尾部剩余的 DF pending 帧
     *   5. 撤销缩放后 ISTFT
     *
     * @param samples  输入 PCM 浮点样本
     * @param sampleRate 输入采样率（Hz）
     * @return 降噪后的 PCM 浮点样本（模型采样率）
     * @throws SeparationException 处理失败
     */
    fun process(samples: FloatArray, sampleRate: Int): FloatArray {
        // Checked before any work, so a call after close fails fast instead of reaching a null
        // session.
        if (closed) throw SeparationException("DeepFilterNetSuppressor 已关闭")
        // Empty input returns an empty array without touching the models.
        if (samples.isEmpty()) return FloatArray(0)

        try {
            // 1. 重采样至模型采样率（线性插值）
            val modelSamples = if (sampleRate == sr) samples
                                else resampleLinear(samples, sampleRate, sr)

            // Resampling can shrink a very short input to nothing; for example, 1 sample from
            // 48000 Hz to 16000 Hz gives 0.33, which truncates to 0.
            if (modelSamples.isEmpty()) return FloatArray(0)

            // 2. STFT
            val stftResult = stftTool.stft(modelSamples)
            // Spectra are stored frame-major with numBins values per frame, so frame i starts at i
            // * numBins in real and imag.
            val numFrames = stftResult.numFrames
            // Input shorter than what the STFT needs for one frame ends here with empty output.
            if (numFrames == 0) return FloatArray(0)

            // These arrays belong to stftResult and are edited in place, so istft at the end sees
            // every gain and filter applied below.
            val real = stftResult.real
            val imag = stftResult.imag
            for (i in real.indices) {
                real[i] *= wnorm
                imag[i] *= wnorm
            }

            // 逐帧归一化状态（跨 chunk 保持）
            val bandNormState = FloatArray(nbErb) { -60f + (-30f) * it / (nbErb - 1) }
            // Starts at 0.001 for bin 0 and falls linearly to 0.0001 at bin nbDf - 1.
            val unitNormState = FloatArray(nbDf) { 0.001f + (-0.0009f) * it / (nbDf - 1) }

            // DF 滤波跨 chunk pending 缓冲：
            //   dfPendingSpec 保存上一 chunk 末尾 (padBefore + padAfter) 帧的低频复数谱，
            //   dfPendingCoefs 保存上一 chunk 末尾尚未应用 DF 的 lookahead 帧系数。
            val dfCoefsPerFrame = nbDf * dfOrder * 2
            val dfFilterSpecFrameSize = nbDf * 2
            // With order 5 and lookahead 2 both pads are 2, so the pending spectrum holds 4 frames
            // (768 floats) and the pending coefficients hold 2 frames (1920 floats).
            val dfPendingPadBefore = dfLookahead
            val dfPendingPadAfter = dfOrder - 1 - dfLookahead
            val dfPendingSpec = FloatArray((dfPendingPadBefore + dfPendingPadAfter) * dfFilterSpecFrameSize)
            val dfPendingCoefs = FloatArray(dfLookahead * dfCoefsPerFrame)
            var dfPendingCount = 0

            // chunk 分块循环
            var chunkStart = 0
            // For example, 1234 frames run as chunks of 500, 500 and 234; the pending count
            // returned by each chunk is passed into the next.
            while (chunkStart < numFrames) {
                val chunkLen = minOf(CHUNK_FRAMES, numFrames - chunkStart)
                // dfPendingSpec and dfPendingCoefs are rewritten in place by processChunk, so they
                // must be the same arrays for every chunk of one call.
                dfPendingCount = processChunk(real, imag, chunkStart, chunkLen,
                    bandNormState, unitNormState,
                    dfPendingSpec, dfPendingCoefs, dfPendingCount)
                chunkStart += chunkLen
            }

            // 音频尾部：处理剩余 pending 帧，缺失的未来帧按零处理
            flushDfPending(real, imag, numFrames,
                dfPendingSpec, dfPendingCoefs, dfPendingCount)

            // 3. 撤销 wnorm 缩放
            val invWnorm = 1f / wnorm
            // Undoing the scale after both DF passes returns the spectrum to the level the STFT
            // produced before ISTFT.
            for (i in real.indices) {
                real[i] *= invWnorm
                imag[i] *= invWnorm
            }

            // 4. ISTFT + Overlap-Add
            return stftTool.istft(stftResult)

        } catch (e: SeparationException) {
            // Errors already wrapped pass through unchanged; any other exception is wrapped once
            // below.
            throw e
        } catch (e: Exception) {
            throw SeparationException("DeepFilterNet3 降噪失败: ${e.message}", e)
        }
    }

    override fun close() {
        if (closed) return
        // The flag is set before the sessions close, so a process call that checks it afterwards
        // fails instead of using a closing session.
        closed = true
        runCatching { encSession?.close() }
        runCatching { erbDecSession?.close() }
        runCatching { dfDecSession?.close() }
        // Nulled references make processChunk throw a SeparationException if it runs after close.
        encSession = null
        erbDecSession = null
        dfDecSession = null
    }

    // ── 私有：单 chunk 推理 ────────────────────────────────────────────────

    /**
     * 对单个 chunk 帧执行 DFN3 推理并把结果写回 real/imag。
     *
     * DF 滤波的拼接谱为 [dfPendingSpec | 本 chunk 低频谱]，对 lookahead 足够的帧立即应用；
     * 末尾 min(dfLookahead, dfPendingCount + chunkLen) 个未滤波帧的系数（chunk 过短时含上一 chunk 留下的）
     * 存入 dfPendingCoefs，留待下一 chunk。
     *
     * @return 新的 pending 帧数
     */
    private fun processChunk(
        real: FloatArray, imag: FloatArray,
        chunkStart: Int, chunkLen: Int,
        bandNormState: FloatArray, unitNormState: FloatArray,
        dfPendingSpec: FloatArray, dfPendingCoefs: FloatArray, dfPendingCount: Int
    ): Int {
        // Each session is read once, so all three runs in this chunk use the same objects even if
        // close runs at the same time.
        val enc = encSession ?: throw SeparationException("encSession 已关闭")
        val erbDec = erbDecSession ?: throw SeparationException("erbDecSession 已关闭")
        val dfDec = dfDecSession ?: throw SeparationException("dfDecSession 已关闭")
        val numBins = stftTool.numBins
        // Weight given to the new frame in both running normalizations below.
        val oneMinusAlpha = 1f - normAlpha
        val dfCoefsPerFrame = nbDf * dfOrder * 2
        val dfFilterSpecFrameSize = nbDf * 2
        val dfPendingPadBefore = dfLookahead
        val dfPendingPadAfter = dfOrder - 1 - dfLookahead

        // ── 编码器输入特征 ─────────────
        val featErb = FloatArray(chunkLen * nbErb)
        // Holds the real plane then the imaginary plane, matching the 1×2×T×nbDf tensor shape
        // built later.
        val featSpec = FloatArray(2 * chunkLen * nbDf)

        // Features are built frame by frame in time order, because each frame's normalization
        // depends on the state left by the previous one.
        for (ci in 0 until chunkLen) {
            val i = chunkStart + ci
            val srcStart = i * numBins

            // Band powers come from the scaled spectrum of this frame, before any ERB gain is
            // applied to it.
            val erbDb = erbTool.computeBandPowerDb(real, imag, srcStart)

            val erbFeatOff = ci * nbErb
            for (b in 0 until nbErb) {
                // Worked example: alpha 0.99, state -60 dB and frame power -40 dB give a new state
                // of -59.8 and a feature of (-40 + 59.8) / 40 = 0.495.
                bandNormState[b] = erbDb[b] * oneMinusAlpha + bandNormState[b] * normAlpha
                featErb[erbFeatOff + b] = (erbDb[b] - bandNormState[b]) / 40f
            }

            // feat_spec 布局：[实部 chunkLen×nbDf | 虚部 chunkLen×nbDf]
            val specRealOff = ci * nbDf
            // The imaginary plane starts after all chunkLen × nbDf real values.
            val specImagOff = chunkLen * nbDf + ci * nbDf
            for (k in 0 until nbDf) {
                val r = real[srcStart + k]
                val im = imag[srcStart + k]
                // The magnitude average is per bin; dividing by its square root gives the complex
                // features roughly unit scale.
                val mag = sqrt(r * r + im * im)
                unitNormState[k] = mag * oneMinusAlpha + unitNormState[k] * normAlpha
                // The floor of 1e-8 keeps the division finite when the state is zero; a state of
                // 0.0001 scales features by 100.
                val scale = sqrt(unitNormState[k]).coerceAtLeast(1e-8f)
                featSpec[specRealOff + k] = r / scale
                featSpec[specImagOff + k] = im / scale
            }
        }

        // ── ONNX 输入 tensor ─────────────
        val featErbBuf = FloatBuffer.wrap(featErb)
        // Shape is batch 1, channel 1, chunkLen frames, nbErb bands, matching the frame-major
        // layout of featErb.
        val featErbShape = longArrayOf(1, 1, chunkLen.toLong(), nbErb.toLong())
        val featErbTensor = OnnxTensor.createTensor(env, featErbBuf, featErbShape)
        val featSpecBuf = FloatBuffer.wrap(featSpec)
        val featSpecShape = longArrayOf(1, 2, chunkLen.toLong(), nbDf.toLong())
        val featSpecTensor = OnnxTensor.createTensor(env, featSpecBuf, featSpecShape)
        // Kept nullable so the outer finally can close it even when run throws.
        var encResult: ai.onnxruntime.OrtSession.Result? = null
        try {
            val encInputs = mapOf(encInputErbName to featErbTensor, encInputSpecName to featSpecTensor)
            encResult = enc.run(encInputs)

            // These tensors are owned by encResult and stay valid only until it closes in the
            // outer finally, so both decoders must run inside this block.
            val embTensor = encResult.get(encOutputEmbName).get() as OnnxTensor
            val e0Tensor = encResult.get(encOutputE0Name).get() as OnnxTensor
            val e1Tensor = encResult.get(encOutputE1Name).get() as OnnxTensor
            val e2Tensor = encResult.get(encOutputE2Name).get() as OnnxTensor
            val e3Tensor = encResult.get(encOutputE3Name).get() as OnnxTensor
            val c0Tensor = encResult.get(encOutputC0Name).get() as OnnxTensor

            // ── ERB 掩码解码 + 应用 ERB 增益 ─
            var erbDecInputs: Map<String, OnnxTensor>? = null
            var erbDecResult: ai.onnxruntime.OrtSession.Result? = null
            try {
                erbDecInputs = mapOf(
                    erbDecInputEmbName to embTensor, erbDecInputE0Name to e0Tensor,
                    erbDecInputE1Name to e1Tensor, erbDecInputE2Name to e2Tensor,
                    erbDecInputE3Name to e3Tensor
                )
                erbDecResult = erbDec.run(erbDecInputs)
                val mOutTensor = erbDecResult.get(erbDecOutputMName).get() as OnnxTensor
                // The mask is read frame-major: frame ci's nbErb gains start at ci * nbErb.
                val mBuf = mOutTensor.floatBuffer
                val bandGains = FloatArray(nbErb)
                for (ci in 0 until chunkLen) {
                    // Setting the position before each bulk get reads exactly nbErb gains for this
                    // frame.
                    mBuf.position(ci * nbErb)
                    mBuf.get(bandGains)
                    val i = chunkStart + ci
                    // Gains are applied to every bin of the frame; the low bins are then
                    // overwritten by the deep filter below.
                    erbTool.applyErbGains(real, imag, bandGains, i * numBins)
                }
            } finally {
                // The decoder result is closed as soon as its gains are applied, before the DF
                // decoder runs.
                erbDecResult?.close()
            }

            // ── DF 系数解码 ────
            val coefsArr = FloatArray(chunkLen * dfCoefsPerFrame)
            var dfDecInputs: Map<String, OnnxTensor>? = null
            var dfDecResult: ai.onnxruntime.OrtSession.Result? = null
            try {
                dfDecInputs = mapOf(dfDecInputEmbName to embTensor, dfDecInputC0Name to c0Tensor)
                dfDecResult = dfDec.run(dfDecInputs)
                val coefsTensor = dfDecResult.get(dfDecOutputCoefsName).get() as OnnxTensor
                // Copies chunkLen × nbDf × dfOrder × 2 floats, laid out per frame as bin, then
                // tap, then real/imaginary pair, as applyDfFrameInline reads them.
                coefsTensor.floatBuffer.get(coefsArr)
            } finally {
                dfDecResult?.close()
            }

            // ── 提取本 chunk 的低频复数谱（ERB 增益已应用），按 [re, im] 交错存储 ─
            val chunkSpecStride = nbDf * 2
            val chunkSpec = FloatArray(chunkLen * chunkSpecStride)
            // The copy is taken after ERB gains and before filtering, because filtering overwrites
            // the low bins of real/imag while later frames still need the unfiltered values as
            // taps.
            for (ci in 0 until chunkLen) {
                val srcStart = (chunkStart + ci) * numBins
                val dstStart = ci * chunkSpecStride
                for (k in 0 until nbDf) {
                    chunkSpec[dstStart + k * 2] = real[srcStart + k]
                    chunkSpec[dstStart + k * 2 + 1] = imag[srcStart + k]
                }
            }

            // ── 应用 DF 滤波 ─
            // 拼接顺序：[dfPendingSpec(padBefore+padAfter 帧) | chunkSpec(chunkLen 帧)]
            val combinedSpecLen = (dfPendingPadBefore + dfPendingPadAfter + chunkLen) * dfFilterSpecFrameSize
            val combinedSpec = FloatArray(combinedSpecLen)
            val pendingLen = (dfPendingPadBefore + dfPendingPadAfter) * dfFilterSpecFrameSize
            // In the first chunk the pending spectrum is still all zeros, which stands in for the
            // frames before the input begins.
            System.arraycopy(dfPendingSpec, 0, combinedSpec, 0, pendingLen)
            System.arraycopy(chunkSpec, 0, combinedSpec, pendingLen, chunkLen * dfFilterSpecFrameSize)

            // 前 dfPendingCount 帧属于上一 chunk（使用 dfPendingCoefs），其余属于本 chunk；
            // 最后 dfLookahead 帧缺少未来参考，留到下一 chunk。
            val lastEnd = dfPendingCount + chunkLen - 1 - dfPendingPadBefore
            // A first chunk of 1 frame gives -2, clamped to -1, so the loop filters nothing and
            // every frame stays pending.
            val lastFrameIdx = maxOf(lastEnd, -1)
            for (i in 0..lastFrameIdx) {
                // Pending frame i ends padBefore frames before this chunk's start, so its taps
                // begin at frame i of the combined spectrum and its coefficients are the saved
                // ones.
                if (i < dfPendingCount) {
                    val coefsStart = i * dfCoefsPerFrame
                    applyDfFrameInline(real, imag, (chunkStart - dfPendingCount + i) * numBins,
                        combinedSpec, i * dfFilterSpecFrameSize, dfPendingCoefs, coefsStart)
                } else {
                    val chunkFrameIdx = i - dfPendingCount
                    val coefsStart = chunkFrameIdx * dfCoefsPerFrame
                    // The taps of frame t start padAfter frames before it, which in combinedSpec is
                    // chunkFrameIdx + padBefore, also in the first chunk, where nothing is pending.
                    applyDfFrameInline(real, imag, (chunkStart + chunkFrameIdx) * numBins,
                        combinedSpec, (chunkFrameIdx + dfPendingPadBefore) * dfFilterSpecFrameSize, coefsArr, coefsStart)
                }
            }

            // ── 更新 pending：保留拼接谱末尾 padBefore+padAfter 帧与末尾未滤波帧的系数 ──────
            val newPendingCount = minOf(dfPendingPadBefore, dfPendingCount + chunkLen)
            // The returns inside and after this block give the same value; the block only rewrites
            // the buffers when something is pending.
            if (newPendingCount > 0) {
                val specSize = dfFilterSpecFrameSize
                val pendingBufCap = dfPendingPadBefore + dfPendingPadAfter
                // Keeps the last padBefore+padAfter frames of the combined spectrum, so a chunk
                // shorter than that keeps the previous frames (zeros before the first) in front.
                System.arraycopy(combinedSpec, chunkLen * specSize, dfPendingSpec, 0,
                    pendingBufCap * specSize)
                // Coefficients of the last newPendingCount frames, matching the frames the loop
                // above did not filter; after a chunk shorter than that, the previous pending
                // frames' coefficients come first.
                val carried = newPendingCount - minOf(newPendingCount, chunkLen)
                // Example: 2 pending, chunk of 1 frame: carried is 1, so the second old pending
                // coefficient set moves to slot 0 and the chunk's only frame goes into slot 1.
                System.arraycopy(dfPendingCoefs, (dfPendingCount - carried) * dfCoefsPerFrame, dfPendingCoefs, 0,
                    carried * dfCoefsPerFrame)
                // Start of the newest unfiltered frames in coefsArr; with a 500-frame chunk and 2
                // pending this is frame 498.
                val keepCoefsStart = (chunkLen - newPendingCount + carried) * dfCoefsPerFrame
                System.arraycopy(coefsArr, keepCoefsStart, dfPendingCoefs, carried * dfCoefsPerFrame,
                    (newPendingCount - carried) * dfCoefsPerFrame)
                return newPendingCount
            }
            return newPendingCount
        } finally {
            // The encoder result and both input tensors are closed on every path, including
            // decoder failures.
            encResult?.close()
            featErbTensor.close()
            featSpecTensor.close()
        }
    }

    /**
     * 对单帧应用 DF 滤波（复数 FIR）。
     *
     *   out[k] = Σ_f coef[k][f] * spec[specStart + f][k]  for k in [0, nbDf).
     */
    private fun applyDfFrameInline(
        real: FloatArray, imag: FloatArray, outputFrameOff: Int,
        combinedSpec: FloatArray, specStart: Int,
        coefs: FloatArray, coefsOff: Int
    ) {
        // Coefficient stride per bin: dfOrder taps of two floats each.
        val strideFreq = dfOrder * 2
        val dfFilterSpecFrameSize = nbDf * 2
        // Only bins below nbDf are filtered; higher bins keep the ERB-gained values.
        for (k in 0 until nbDf) {
            var outReal = 0f
            var outImag = 0f
            for (f in 0 until dfOrder) {
                // Tap f reads frame f of the window starting at specStart, so f = 0 is the oldest
                // past frame and the last tap the furthest future frame.
                val specOff = specStart + f * dfFilterSpecFrameSize + k * 2
                val xRe = combinedSpec[specOff]
                val xIm = combinedSpec[specOff + 1]
                val cOff = coefsOff + k * strideFreq + f * 2
                val cRe = coefs[cOff]
                val cIm = coefs[cOff + 1]
                // Complex multiply-accumulate: (xRe + i·xIm)(cRe + i·cIm) summed over the taps.
                outReal += xRe * cRe - xIm * cIm
                outImag += xRe * cIm + xIm * cRe
            }
            // The output overwrites the spectrum in place; the taps come from combinedSpec, so
            // earlier writes do not feed later frames.
            real[outputFrameOff + k] = outReal
            imag[outputFrameOff + k] = outImag
        }
    }

    /**
     * 音频结尾 flush：对 pending 中剩余帧应用 DF 滤波，缺失的未来帧按零处理。
     */
    private fun flushDfPending(
        real: FloatArray, imag: FloatArray,
        numFrames: Int,
        dfPendingSpec: FloatArray, dfPendingCoefs: FloatArray,
        dfPendingCount: Int
    ) {
        // Nothing is pending when the chunk loop already filtered every frame.
        if (dfPendingCount == 0) return
        val numBins = stftTool.numBins
        val dfCoefsPerFrame = nbDf * dfOrder * 2
        val dfFilterSpecFrameSize = nbDf * 2
        val dfPendingPadBefore = dfLookahead
        val dfPendingPadAfter = dfOrder - 1 - dfLookahead
        // flush 缓冲：pending 谱在前，末尾 padBefore 帧补零
        val flushSpec = FloatArray((dfPendingPadBefore + dfPendingPadAfter + dfPendingPadBefore) * dfFilterSpecFrameSize)
        System.arraycopy(dfPendingSpec, 0, flushSpec, 0,
            (dfPendingPadBefore + dfPendingPadAfter) * dfFilterSpecFrameSize)

        for (c in 0 until dfPendingCount) {
            // Pending frames are the last dfPendingCount frames of the input, in order.
            val globalFrame = numFrames - dfPendingCount + c
            // Example: a 1-frame input leaves 1 pending frame holding [0, 0, 0, f0], so its taps
            // start at index 1 and f0 lands on the middle tap with zeros either side.
            if (globalFrame >= 0) {
                // The pending spectrum ends at the last frame; fewer pending frames than padBefore
                // (an input that short) move the taps' start right by the difference.
                applyDfFrameInline(real, imag, globalFrame * numBins,
                    flushSpec, (dfPendingPadBefore - dfPendingCount + c) * dfFilterSpecFrameSize,
                    dfPendingCoefs, c * dfCoefsPerFrame)
            }
        }
    }

    /**
     * 解析 config.ini（简化版 key=value 格式，忽略 section header 和注释）。
     */
    private fun parseConfig(configFile: File): Map<String, String> {
        // Later lines with the same key overwrite earlier ones.
        val result = LinkedHashMap<String, String>()
        configFile.readLines().forEach { line ->
            val trimmed = line.trim()
            // 跳过注释、空行、section header
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("[")) return@forEach
            val eqIdx = trimmed.indexOf('=')
            // Lines with no '=' or with '=' first have no key and are skipped; the value keeps any
            // '=' after the first.
            if (eqIdx > 0) {
                val key = trimmed.substring(0, eqIdx).trim()
                val value = trimmed.substring(eqIdx + 1).trim()
                result[key] = value
            }
        }
        return result
    }

    /**
     * 线性插值重采样；采样率相同、输入为空或采样率非正时原样返回。
     */
    private fun resampleLinear(input: FloatArray, inputRate: Int, outputRate: Int): FloatArray {
        // Unequal rates with positive values are resampled; empty input is returned as the same
        // array.
        if (inputRate == outputRate || input.isEmpty()) return input
        if (inputRate <= 0 || outputRate <= 0) return input
        val ratio = outputRate.toDouble() / inputRate
        // Example: 1000 samples from 44100 Hz to 48000 Hz give ratio 1.0884 and 1088 output
        // samples.
        val outputLength = (input.size * ratio).toInt()
        if (outputLength <= 0) return FloatArray(0)
        val output = FloatArray(outputLength)
        for (i in output.indices) {
            // Output sample i maps back to input position i / ratio, and the two neighbouring
            // samples are mixed by the fractional part.
            val srcPos = i / ratio
            val srcIndex = srcPos.toInt().coerceAtLeast(0)
            // Positions at or past the last input sample repeat that sample, so index + 1 never
            // leaves the array.
            if (srcIndex >= input.size - 1) {
                output[i] = input[input.size - 1]
            } else {
                val frac = (srcPos - srcIndex).toFloat()
                output[i] = input[srcIndex] * (1f - frac) + input[srcIndex + 1] * frac
            }
        }
        return output
    }

    companion object {
        /** 模型子目录名。 */
        const val DIR_NAME = "deepfilternet3"

        /** DeepFilterNet3 ONNX 模型下载地址（GitHub）。 */
        const val MODEL_URL_GITHUB =
            "https://github.com/Rikorose/DeepFilterNet/raw/main/models/DeepFilterNet3_onnx.tar.gz"

        /** 模型 CDN 镜像下载地址（优先使用）。 */
        const val MODEL_URL_CDN =
            "https://dl.models-mirror.example/dl/models/DeepFilterNet3_onnx.tar.gz"

        /** 下载源列表：CDN 优先，GitHub 备选。 */
        internal val MODEL_SOURCES = listOf(MODEL_URL_CDN, MODEL_URL_GITHUB)

        /** 模型 tar.gz 的 SHA-256 校验值。 */
        const val MODEL_SHA256: String =
            "c94d91f70911001c946e0fabb4aa9adc37045f45a03b56008cb0c8244cb63616"

        /**
         * Frames per encoder call; longer inputs are split, with normalization and pending state
         * carried between calls.
         */
        const val CHUNK_FRAMES = 500          // 编码器推理 chunk 帧数

        /** 下载连接超时（毫秒）。 */
        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val READ_TIMEOUT_MS = 600_000  // 10 分钟
        private const val DOWNLOAD_BUFFER_SIZE = 65_536
        /**
         * Each round tries every source once; with two sources this gives six attempts.
         */
        private const val MAX_RETRIES = 3   // 所有源轮询的轮数
        private const val RETRY_INTERVAL_MS = 2_000L  // 重试间隔
        /**
         * Size floors used by hasModelFiles to treat truncated or missing files as absent.
         */
        private const val MIN_ONNX_BYTES = 500_000L
        private const val MIN_CONFIG_BYTES = 512L

        /**
         * 确保模型文件存在，若缺失则从下载源下载（多源轮询 + 重试）。
         *
         * tar.gz 落盘后、解压前校验 SHA-256，与 [MODEL_SHA256] 不一致即拒绝解压并抛异常。
         */
        fun ensureModels(modelsDir: String): String =
            ensureModels(modelsDir, MODEL_SOURCES)

        /**
         * 同 [ensureModels]，但使用调用方提供的 [sources] 候选源 + [expectedSha256] 哈希。
         *
         * 函数体按逻辑拆分为：
         *   - [findLocalModels]：检查本地候选目录
         *   - [verifyModelArchive]：tar.gz 完整性校验
         *   - [downloadFile] / [extractTarGz]：下载与解压
         */
        internal fun ensureModels(
            modelsDir: String,
            sources: List<String>,
            expectedSha256: String = MODEL_SHA256
        ): String {
            // 本地已有模型：直接返回
            findLocalModels(modelsDir)?.let { return it }

            // The archive may unpack into a tmp/export subfolder or into the model folder itself;
            // both are checked after extraction.
            val modelDir = File(modelsDir, DIR_NAME)
            val modelPath = File(modelDir, "tmp/export") // tar.gz 解压后模型文件子目录
            // The folder must exist before the archive can be written into it.
            modelDir.mkdirs()

            val tarGzFile = File(modelDir, "model.tar.gz")
            var lastException: Exception? = null

            // 所有源按顺序轮询 MAX_RETRIES 轮
            val attemptSources = (0 until MAX_RETRIES).flatMap { sources }
            // With sources [A, B] the order is A, B, A, B, A, B; each failure deletes the whole
            // model folder, so the next attempt starts clean.
            for ((attempt, source) in attemptSources.withIndex()) {
                try {
                    // The archive is hashed before extraction, so a mismatched download is never
                    // unpacked.
                    downloadFile(source, tarGzFile)
                    // tar.gz 落盘后校验 SHA-256，不一致则拒绝解压
                    verifyModelArchive(tarGzFile, expectedSha256)
                    extractTarGz(tarGzFile, modelDir)
                    // The archive is deleted only after a successful extraction; on failure the
                    // whole folder is removed instead.
                    tarGzFile.delete()

                    // 验证模型文件完整性（ONNX ≥0.5 MB, config.ini ≥512B）
                    val finalPath = listOf(modelPath, modelDir)
                        .firstOrNull { hasModelFiles(it) }
                        ?: throw SeparationException("DeepFilterNet3 模型解压失败：未找到 enc.onnx")
                    // Returns the same kind of path findLocalModels gives, ready for the
                    // constructor.
                    return finalPath.absolutePath
                } catch (e: Exception) {
                    lastException = e
                    // 失败后清理整个模型目录，下次尝试重新下载
                    runCatching { modelDir.deleteRecursively() }
                    // No pause follows the last attempt, so the final error is thrown without
                    // delay.
                    if (attempt < attemptSources.lastIndex) {
                        Thread.sleep(RETRY_INTERVAL_MS)
                    }
                }
            }

            // 所有源 + 重试均失败
            throw SeparationException(
                "DeepFilterNet3 模型下载失败（${sources.size} 个源重试 $MAX_RETRIES 轮仍未完成）: ${lastException?.message}",
                lastException
            )
        }

        /**
         * 检查本地已存在的 DeepFilterNet3 模型目录（无需联网）。
         * @return 模型目录绝对路径（可直接传给构造函数），未找到时返回 null。
         */
        fun findLocalModels(modelsDir: String): String? {
            // No network is used; only file sizes are checked.
            val modelDir = File(modelsDir, DIR_NAME)
            val candidates = listOf(
                modelDir,
                File(modelDir, "tmp/export")
            )
            // The model folder itself is preferred over its tmp/export subfolder when both
            // qualify.
            return candidates.firstOrNull { hasModelFiles(it) }?.absolutePath
        }

        /**
         * SHA-256 校验：哈希 [tarGzFile]，与 [expectedSha256] 忽略大小写比对；
         * 不一致即抛 SeparationException("...SHA-256...")。
         */
        internal fun verifyModelArchive(tarGzFile: File, expectedSha256: String = MODEL_SHA256) {
            // The comparison ignores case, so upper- and lower-case hex digests both match.
            val actual = sha256OfFile(tarGzFile)
            if (!actual.equals(expectedSha256, ignoreCase = true)) {
                throw SeparationException(
                    "DeepFilterNet3 模型包校验失败（SHA-256 不匹配）: " +
                    "期望=$expectedSha256 实际=$actual"
                )
            }
        }

        /**
         * 用文件大小作为最小阈值验证模型文件完整性。
         */
        private fun hasModelFiles(dir: File): Boolean {
            // File.length() is 0 for a missing file, so an absent file fails its threshold just as
            // a short one does.
            return File(dir, "enc.onnx").length() >= MIN_ONNX_BYTES &&
                File(dir, "erb_dec.onnx").length() >= MIN_ONNX_BYTES &&
                File(dir, "df_dec.onnx").length() >= MIN_ONNX_BYTES &&
                File(dir, "config.ini").length() >= MIN_CONFIG_BYTES
        }

        private fun downloadFile(url: String, target: File) {
            val conn = URL(DownloadUrls.sanitize(url)).openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "ZenviBex/1.0")

            try {
                // Reading the response code sends the request; anything other than 200 throws
                // before the target file is opened.
                val responseCode = conn.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw SeparationException("DeepFilterNet3 模型下载失败：HTTP $responseCode")
                }
                target.parentFile?.mkdirs()
                // The body is streamed in 64 KiB blocks, replacing any earlier file at the target.
                conn.inputStream.use { input ->
                    FileOutputStream(target).use { output ->
                        val buf = ByteArray(DOWNLOAD_BUFFER_SIZE)
                        var bytes = input.read(buf)
                        while (bytes != -1) {
                            output.write(buf, 0, bytes)
                            bytes = input.read(buf)
                        }
                        output.flush()
                    }
                }
            } finally {
                // The connection is released whether the download succeeds or throws.
                conn.disconnect()
            }
        }

        /**
         * 最小 tar.gz 解压：逐个读取 512 字节头，取文件名与八进制大小，
         * 写出有内容的条目并跳过 512 字节对齐填充；遇到空头或流结束即停止。
         */
        private fun extractTarGz(tarGz: File, modelDir: File) {
            // Reads 512-byte headers; each entry's body follows in 512-byte blocks.
            modelDir.mkdirs()
            FileInputStream(tarGz).use { fis ->
                GZIPInputStream(fis).use { gzis ->
                    val header = ByteArray(512)
                    while (true) {
                        var total = 0
                        // A header may arrive over several reads, so reading continues until 512
                        // bytes or end of stream.
                        while (total < 512) {
                            val n = gzis.read(header, total, 512 - total)
                            if (n < 0) break
                            total += n
                        }
                        // A short final read or a header starting with a zero byte ends
                        // extraction, which covers tar's zero end blocks.
                        if (total < 512 || header[0] == 0.toByte()) break

                        // The name field is the first 100 bytes, cut at the first NUL.
                        val nameEnd = (0 until 100).firstOrNull { header[it] == 0.toByte() } ?: 100
                        val name = String(header, 0, nameEnd, Charsets.US_ASCII)
                        if (name.isEmpty()) break

                        // The size field is 12 bytes at offset 124, in octal with NUL or space
                        // padding; for example 00000001750 means 1000 bytes.
                        val sizeStr = String(header, 124, 12, Charsets.US_ASCII).trim('\u0000', ' ', '\n')
                        val size = if (sizeStr.isEmpty()) 0L else sizeStr.toLong(8)
                        // Entries of size zero, such as folders, write nothing; folders are
                        // created when a file inside them is written.
                        if (size > 0L) {
                            val outFile = File(modelDir, name)
                            outFile.parentFile?.mkdirs()
                            // Each entry's body is held fully in memory before it is written out.
                            val data = ByteArray(size.toInt())
                            var dataRead = 0
                            while (dataRead < size) {
                                val n = gzis.read(data, dataRead, (size - dataRead).toInt())
                                if (n < 0) break
                                dataRead += n
                            }
                            // If the stream ends early, only the bytes actually read are written.
                            FileOutputStream(outFile).use { it.write(data, 0, dataRead) }
                            // Bodies are padded to whole blocks: 1000 bytes round up to 1024, so
                            // 24 bytes are skipped before the next header.
                            val padded = (size + 511) / 512 * 512
                            var skipped = 0L
                            while (skipped < padded - size) {
                                val n = gzis.skip(padded - size - skipped)
                                if (n <= 0L) break
                                skipped += n
                            }
                        }
                    }
                }
            }
        }

        /**
         * ONNX I/O 名称查询：精确匹配 → 大小写不敏感 → 包含匹配，
         * 应对不同模型导出时的名称变体（如 "feat_erb" vs "erb"）。
         */
        private fun findName(names: Set<String>, vararg candidates: String): String {
            // Every candidate is tried exactly before any case-insensitive pass, and those before
            // any substring pass, so a precise name always wins over a looser match.
            for (c in candidates) { if (c in names) return c }
            for (c in candidates) {
                val cl = c.lowercase()
                for (n in names) { if (n.lowercase() == cl) return n }
            }
            for (c in candidates) {
                val cl = c.lowercase()
                for (n in names) { if (n.lowercase().contains(cl)) return n }
            }
            throw SeparationException("无法找到 ONNX I/O 名称（候选: ${candidates.joinToString()}，实际: ${names.joinToString()}）")
        }
    }
}
