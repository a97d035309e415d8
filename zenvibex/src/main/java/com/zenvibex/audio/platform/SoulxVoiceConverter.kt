/*
 * Runs an external Python adapter as a child process to convert a singing voice toward a reference
 * timbre, and exposes its progress as a state flow. prepare checks the files and stores the
 * reference path, and it must succeed before convert runs. convert starts the adapter and reads
 * its JSON lines from merged stdout and stderr, mapping each phase to a progress value. It accepts
 * the result only on exit code 0 plus a COMPLETED line. The output WAV is then decoded to mono
 * floats and rewritten as a .kbx file. release clears the ready state, so prepare must be called
 * again.
 */
package com.zenvibex.audio.platform

import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SoulX-Singer 引擎 —— [VoiceConverter] 接口的实现。
 *
 * 适配器逐行输出 JSON 进度事件（`phase`、`percent`、`eta_min`、`message`），
 * `COMPLETED` 行表示成功，`FAILED` 行携带失败信息。
 *
 * 当前形态：Python 子进程 + stdout JSON 行流的包装骨架。
 *
 * @property adapterPath 适配器脚本路径（默认 experiments/svc-p0/soulx-adapter.py）
 * @property parentPython 父侧 Python 可执行（用于跑适配器），默认 `python`
 * @property envPython 子环境 python（传给适配器 `--env`）
 */
class SoulxVoiceConverter(
    private val adapterPath: String = DEFAULT_ADAPTER_PATH,
    private val envPython: String = DEFAULT_ENV_PYTHON,
    private val parentPython: String = DEFAULT_PARENT_PYTHON,
    private val device: String = "cuda",
    private val fp16: Boolean = true,
    private val timeoutMin: Double = 180.0,
) : VoiceConverter {
    private val _progress = MutableStateFlow<ConversionProgress>(ConversionProgress.Idle)
    /**
     * Read-only view for observers; only this class writes to _progress.
     */
    override val progress = _progress.asStateFlow()

    @Volatile
    override var isReady: Boolean = false
        private set

    @Volatile
    private var referenceWavPath: String? = null

    override suspend fun prepare(modelDir: String) = withContext(Dispatchers.IO) {
        // Idempotent: once ready, a second call returns without checking files again, even for a
        // different modelDir.
        if (isReady) return@withContext
        // 适配器脚本与子环境 python 必须存在；参考音色文件在 modelDir 中。
        require(File(adapterPath).isFile) { "SoulX 适配器缺失：$adapterPath" }
        require(File(envPython).isFile) { "soulx-env python 缺失：$envPython" }
        val ref = File(modelDir, REFERENCE_FILE)
        require(ref.isFile) { "SoulX 引擎需要音色参考文件：${ref.absolutePath}（15-20s 用户唱歌段）" }
        // Stored as an absolute path so the child process can resolve it whatever its working
        // directory.
        referenceWavPath = ref.absolutePath
        isReady = true
    }

    override suspend fun convert(inputPath: String, pitchShift: Int): ConversionResult =
        withContext(Dispatchers.IO) {
            // Throws IllegalStateException before any process or temp file is created.
            check(isReady) { "SoulX 引擎未就绪（先调用 prepare）" }
            val ref = referenceWavPath ?: error("音色参考路径缺失")
            _progress.value = ConversionProgress.Running(
                ConversionPhase.LOADING_MODEL, percent = 0, message = "SoulX 引擎启动中...",
            )
            val outWav = File.createTempFile("soulx_out_", ".wav")
            var proc: Process? = null
            try {
                val pb = ProcessBuilder(
                    parentPython, adapterPath,
                    "--source", inputPath,
                    "--reference", ref,
                    "--out", outWav.absolutePath,
                    "--env", envPython,
                    "--device", device,
                    "--fp16", if (fp16) "1" else "0",
                    "--pitch-shift", pitchShift.toString(),
                    "--timeout-min", "${timeoutMin.roundToLong()}",
                ).redirectErrorStream(true)
                proc = pb.start()
                var completed = false
                var failMsg: String? = null
                // Drains output until the adapter closes it, so the merged pipe cannot fill and
                // block the child. Lines with no "phase" string, such as plain log text, are
                // skipped, and unknown phases are ignored.
                proc.inputStream.bufferedReader().forEachLine { line ->
                    val phase = parseString(line, "phase") ?: return@forEachLine
                    val percent = parseInt(line, "percent") ?: 0
                    val msg = parseString(line, "message") ?: ""
                    val etaMin = parseDouble(line, "eta_min")
                    when (phase) {
                        "LOAD_MODEL" -> _progress.value = ConversionProgress.Running(
                            ConversionPhase.LOADING_MODEL, percent = percent.coerceIn(0, 15), message = msg,
                        )
                        "FALLBACK" -> _progress.value = ConversionProgress.Running(
                            ConversionPhase.LOADING_MODEL, percent = 10, message = msg,
                        )
                        "F0" -> _progress.value = ConversionProgress.Running(
                            ConversionPhase.EXTRACTING_PITCH, percent = 20, message = msg,
                        )
                        "INFER" -> _progress.value = ConversionProgress.Running(
                            ConversionPhase.SYNTHESIZING,
                            percent = 45,
                            message = if (etaMin != null) "$msg（预计 $etaMin 分钟）" else msg,
                        )
                        "INFER_DONE" -> _progress.value = ConversionProgress.Running(
                            ConversionPhase.POST_PROCESSING, percent = 90, message = msg,
                        )
                        "COMPLETED" -> completed = true
                        "FAILED" -> failMsg = msg
                    }
                }
                val code = proc.waitFor()
                // Exit code 0 without a COMPLETED line still counts as a failure.
                if (code != 0 || !completed) {
                    throw ConversionException(
                        "SoulX 引擎转换失败（exit=$code）：${failMsg ?: "无 COMPLETED 行"}",
                    )
                }
                toKbxResult(outWav)
            } catch (e: ConversionException) {
                throw e
            } catch (e: Exception) {
                throw ConversionException("SoulX 引擎转换失败：${e.message}", e)
            } finally {
                // This runs on every exit path, so progress ends as Idle after both success and
                // failure, the adapter is not left running and the temporary WAV is removed.
                proc?.destroy()
                outWav.delete()
                _progress.value = ConversionProgress.Idle
            }
        }

    override suspend fun convertBatch(inputPaths: List<String>, pitchShift: Int): List<ConversionResult> =
        inputPaths.map { convert(it, pitchShift) }

    override fun release() {
        isReady = false
        referenceWavPath = null
        _progress.value = ConversionProgress.Idle
    }

    // ============== 内部 ============== //

    private fun toKbxResult(outWav: File): ConversionResult {
        _progress.value = ConversionProgress.Running(
            ConversionPhase.POST_PROCESSING, percent = 95, message = "封装输出文件...",
        )
        val (samples, sr) = readWavMono(outWav.absolutePath)
        // The .kbx file sits beside the temp WAV with the same base name, e.g. soulx_out_123.wav
        // becomes soulx_out_123.kbx, and it is not removed in convert's cleanup.
        val out = outWav.absolutePath.removeSuffix(".wav") + ".kbx"
        // The Long arithmetic avoids Int overflow, e.g. 48000 samples at 24000 Hz give 2000 ms.
        val duration = if (sr > 0) (samples.size * 1000L / sr) else 0L
        KbxFormat.write(out, samples, sr, 1, duration)
        outWav.delete()
        val r = ConversionResult(out, duration, sr)
        // Done is visible only briefly, because convert's cleanup sets Idle right after this
        // returns.
        _progress.value = ConversionProgress.Done(r)
        return r
    }

    private fun readWavMono(path: String): Pair<FloatArray, Int> {
        val stream: AudioInputStream = AudioSystem.getAudioInputStream(File(path))
        val baseFmt = stream.format
        // Requests 16-bit signed little-endian mono at the source sample rate, so each frame is
        // exactly 2 bytes.
        val target = AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, baseFmt.sampleRate, 16, 1, 2, baseFmt.sampleRate, false,
        )
        val converted = AudioSystem.getAudioInputStream(target, stream)
        // Closes both streams after reading the whole converted body into memory.
        val bytes = stream.use { converted.use { it.readBytes() } }
        val n = bytes.size / 2
        val out = FloatArray(n)
        // 16 位小端有符号 PCM → [-1, 1) 浮点
        for (i in 0 until n) {
            val lo = bytes[i * 2].toInt() and 0xFF
            val hi = bytes[i * 2 + 1].toInt()
            // Sign comes from the high byte, e.g. bytes 0x00,0x80 give -32768, which maps to -1.0,
            // while 0xFF,0x7F give 32767, which maps to about 0.99997.
            val s = ((hi shl 8) or lo).toShort().toInt()
            out[i] = s / 32768f
        }
        return out to target.sampleRate.toInt()
    }

    private fun parseString(line: String, key: String): String? {
        // Matches the first quoted value for key and allows escaped characters inside it, e.g.
        // "message": "a \"b\"" yields a "b". Only \" and \\ are unescaped afterwards.
        val re = Regex("\"$key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
        return re.find(line)?.groupValues?.get(1)?.replace("\\\"", "\"")?.replace("\\\\", "\\")
    }

    private fun parseInt(line: String, key: String): Int? {
        // Integers only, e.g. "percent": 12.5 yields 12, and a digit run too large for Int yields
        // null, which convert turns into 0.
        val re = Regex("\"$key\"\\s*:\\s*(-?\\d+)")
        return re.find(line)?.groupValues?.get(1)?.toIntOrNull()
    }

    private fun parseDouble(line: String, key: String): Double? {
        // Plain decimals only, e.g. 3.5 parses whole, while 1e3 yields just 1.
        val re = Regex("\"$key\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)")
        return re.find(line)?.groupValues?.get(1)?.toDoubleOrNull()
    }

    companion object {
        const val DEFAULT_ADAPTER_PATH =
            "d:\\s_src\\ZenviBex\\experiments\\svc-p0\\soulx-adapter.py"
        const val DEFAULT_ENV_PYTHON =
            "d:\\s_src\\ZenviBex\\experiments\\svc-p0\\soulx-env\\Scripts\\python.exe"
        const val DEFAULT_PARENT_PYTHON = "python"

        /**
         * Looked up inside the modelDir passed to prepare.
         */
        private const val REFERENCE_FILE = "reference.wav"

        private const val PHASE_LOAD_MODEL = "LOAD_MODEL"
        private const val PHASE_F0 = "F0"
        private const val PHASE_INFER = "INFER"
        private const val PHASE_INFER_DONE = "INFER_DONE"
        private const val PHASE_FALLBACK = "FALLBACK"
        private const val PHASE_COMPLETED = "COMPLETED"
        private const val PHASE_FAILED = "FAILED"
    }
}
