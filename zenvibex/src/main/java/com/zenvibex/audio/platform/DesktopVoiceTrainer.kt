/*
 * Records microphone audio to a 16 kHz mono 16-bit WAV file and runs an external Python training
 * script, reporting both through one progress state flow. startRecording opens the capture line
 * and launches an IO coroutine that writes a placeholder WAV header, streams one-second chunks,
 * then patches the header sizes. stopRecording clears the shared isRecording flag and waits for
 * that coroutine. train resolves the script and interpreter paths, starts the process and turns
 * each JSON line of its output into a Running state until the exit code decides Completed or
 * Error. release stops both activities without waiting.
 */
package com.zenvibex.audio.platform

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 桌面端 VoiceTrainer 实现：javax.sound.sampled 录音 + ProcessBuilder 调用 Python 训练。
 *
 * 训练流程：
 *  1. 录音：javax.sound.sampled 16kHz/16bit/mono → 保存为 WAV 文件
 *  2. 训练：ProcessBuilder 调用 train_voice.py，读取 stdout JSON 进度行
 *  3. 解析 stdout JSON → TrainingProgress 状态流
 */
class DesktopVoiceTrainer : VoiceTrainer {

    /**
     * Single progress state shared by recording and training; a recording failure also lands here
     * as Error, since startRecording's coroutine does not throw to the caller.
     */
    private val _trainingProgress = MutableStateFlow<TrainingProgress>(TrainingProgress.Idle)
    override val trainingProgress: StateFlow<TrainingProgress> = _trainingProgress.asStateFlow()

    /**
     * Volatile because the recording loop polls it on an IO thread while stopRecording or release
     * clear it from another thread.
     */
    @Volatile
    override var isRecording: Boolean = false
        private set

    @Volatile
    override var isTraining: Boolean = false
        private set

    @Volatile
    private var recordingJob: Job? = null

    @Volatile
    private var targetLine: TargetDataLine? = null

    @Volatile
    private var recordingPath: String? = null

    @Volatile
    private var trainProcess: Process? = null

    companion object {
        private const val RECORD_SR = 16000
        private const val RECORD_CHANNELS = 1
        private const val RECORD_BITS = 16

        private const val DEFAULT_SCRIPT_REL = "experiments/svc-p0/train_voice.py"
        private const val DEFAULT_PYTHON_REL = "experiments/svc-p0/venv/Scripts/python.exe"
    }

    // ==================== 录音 ====================

    override fun startRecording(outputPath: String) {
        // A second start while a recording is running is ignored rather than opening another line.
        if (isRecording) return

        // Signed little-endian PCM (the true/false arguments), matching the sample layout a PCM
        // WAV file stores.
        val format = AudioFormat(
            RECORD_SR.toFloat(),
            RECORD_BITS,
            RECORD_CHANNELS,
            true,
            false,
        )

        val info = DataLine.Info(TargetDataLine::class.java, format)
        // Thrown before any field changes, so a failed start leaves the trainer idle.
        if (!AudioSystem.isLineSupported(info)) {
            throw TrainingException("录音不支持 16kHz/16-bit/mono 格式")
        }

        val line = AudioSystem.getLine(info) as TargetDataLine
        line.open(format)
        line.start()
        targetLine = line
        recordingPath = outputPath
        isRecording = true

        recordingJob = CoroutineScope(Dispatchers.IO).launch {
            val outFile = File(outputPath)
            outFile.parentFile?.mkdirs()

            var bos: BufferedOutputStream? = null

            // WAV header (44 bytes) — size fields filled after recording ends
            val dataSize = RECORD_SR * (RECORD_BITS / 8) * RECORD_CHANNELS * 60 * 10 // 10 min max

            // Header starts with sizes for the 10-minute cap: 16000 × 2 × 1 × 600 = 19,200,000
            // data bytes, so the loop below stops at that many bytes even if never stopped.
            val headerSize = 44
            try {
                // Opened inside try, so a path that cannot be written ends as an error below.
                bos = BufferedOutputStream(outFile.outputStream(), 8192)
                bos.write(byteArrayOf(0x52, 0x49, 0x46, 0x46)) // "RIFF"
                // RIFF size excludes the 8 bytes of the "RIFF" tag and this field: 44 + 19,200,000
                // − 8 = 19,200,036.
                writeIntLe(bos, headerSize + dataSize - 8)
                bos.write("WAVE".toByteArray())
                bos.write("fmt ".toByteArray())
                // Fmt chunk length 16, then format tag 1 for uncompressed PCM.
                writeIntLe(bos, 16)
                writeShortLe(bos, 1)
                writeShortLe(bos, RECORD_CHANNELS.toShort())
                writeIntLe(bos, RECORD_SR)
                // Byte rate 16000 × 1 × 2 = 32,000, then block align 2 bytes per sample frame.
                writeIntLe(bos, RECORD_SR * RECORD_CHANNELS * (RECORD_BITS / 8))
                writeShortLe(bos, (RECORD_CHANNELS * (RECORD_BITS / 8)).toShort())
                writeShortLe(bos, RECORD_BITS.toShort())
                bos.write("data".toByteArray())
                writeIntLe(bos, dataSize)

                val buffer = ByteArray(RECORD_SR * (RECORD_BITS / 8)) // 1s chunk
                var totalBytesWritten = 0

                // Each read waits for up to one second of audio, so clearing isRecording takes
                // effect after the current chunk.
                while (isRecording && totalBytesWritten < dataSize) {
                    val bytesRead = line.read(buffer, 0, buffer.size)
                    if (bytesRead > 0) {
                        bos.write(buffer, 0, bytesRead)
                        totalBytesWritten += bytesRead
                    }
                }

                // Closed before RandomAccessFile reopens the file so every buffered byte is on
                // disk before the header is patched.
                bos.flush()
                bos.close()

                // Fix WAV header with actual data size
                RandomAccessFile(outFile, "rw").use { raf ->
                    raf.seek(4)
                    // RandomAccessFile.writeInt is big-endian, so bytes are reversed to keep
                    // little-endian; 5 s of audio gives 160,000 data bytes at offset 40 and
                    // 160,036 at offset 4.
                    raf.writeInt(Integer.reverseBytes(headerSize + totalBytesWritten - 8))
                    raf.seek(40)
                    raf.writeInt(Integer.reverseBytes(totalBytesWritten))
                }
            } catch (e: Exception) {
                // On failure the header keeps its 10-minute placeholder sizes.
                _trainingProgress.value = TrainingProgress.Error("录音失败: ${e.message}")
            } finally {
                // The line and the file are closed on every exit, including failure, and clearing
                // isRecording lets a later start proceed.
                try { bos?.close() } catch (_: Exception) {}
                line.stop()
                line.close()
                isRecording = false
            }
        }
    }

    /**
     * Blocks the caller until the coroutine has patched the header, then returns the last path
     * given to startRecording, or an empty string if none was.
     */
    override fun stopRecording(): String {
        isRecording = false
        recordingJob?.let { runBlocking { it.join() } }
        // The coroutine's finally has already stopped and closed this line.
        targetLine = null
        return recordingPath ?: ""
    }

    // ==================== 训练 ====================

    override suspend fun train(
        audioPath: String,
        speakerName: String,
        modelDir: String,
        epochs: Int,
    ) {
        withContext(Dispatchers.IO) {
            // A call while training is running returns at once without touching the state flow.
            if (isTraining) return@withContext
            isTraining = true
            _trainingProgress.value = TrainingProgress.Running(
                TrainingPhase.PREPROCESS,
                0,
                "启动训练流程..."
            )

            // resolveEnginePaths has already published the Error, so only the busy flag needs
            // resetting.
            val (scriptPath, pythonPath) = resolveEnginePaths() ?: run {
                isTraining = false
                return@withContext
            }

            // Ensure output dir exists
            File(modelDir).mkdirs()

            val cmd = listOf(
                pythonPath,
                scriptPath,
                "--audio", audioPath,
                "--name", speakerName,
                "--model-dir", modelDir,
                "--epochs", epochs.toString(),
            )

            try {
                val pb = ProcessBuilder(cmd)
                // Merging stderr into stdout lets one reader drain all output; lines that are not
                // progress JSON are skipped by parseProgressLine.
                pb.redirectErrorStream(true)
                // 将 ~/.zenvibex/bin 放在子进程 PATH 最前面
                val existingPath = pb.environment()["PATH"] ?: ""
                // The ~/.zenvibex/bin directory is searched first by the child, ahead of the
                // inherited PATH.
                pb.environment()["PATH"] = listOf(
                    File(File(System.getProperty("user.home"), ".zenvibex"), "bin").absolutePath,
                    existingPath,
                ).joinToString(File.pathSeparator)
                val process = pb.start()
                // Kept in a field so release can kill the process from another thread.
                trainProcess = process

                // Read stdout line by line, parse JSON progress
                readTrainingOutput(process)

                // Reached only after the output stream hits end of file, so the exit code is read
                // once the script has closed its output.
                val exitCode = process.waitFor()
                if (exitCode == 0) {
                    _trainingProgress.value = TrainingProgress.Completed(modelDir)
                } else {
                    _trainingProgress.value = TrainingProgress.Error(
                        "训练失败 (exit=$exitCode)"
                    )
                }
            } catch (e: Exception) {
                _trainingProgress.value = TrainingProgress.Error("训练异常: ${e.message}")
            } finally {
                // Cleared before the process handle, so a new train call can start once this one
                // ends.
                isTraining = false
                // A run that ended by an exception does not leave the script running.
                trainProcess?.destroy()
                trainProcess = null
            }
        }
    }

    /**
     * Non-blank system properties override the search; the script is checked first, so when both
     * are missing only the script message is shown.
     */
    private fun resolveEnginePaths(): Pair<String, String>? {
        val scriptPath = System.getProperty("train.script.path", "").let {
            if (it.isBlank()) findScriptPath() else it
        }
        val pythonPath = System.getProperty("train.python.path", "").let {
            if (it.isBlank()) findPythonPath() else it
        }
        val candidates = listOf(
            scriptPath to "嗓音引擎未安装（缺少 ${scriptPath}）。\n\n请先在「工具箱 → 嗓音模型」页下载安装训练引擎（约 0.8GB）并完成底座模型下载（约 390MB）。",
            pythonPath to "嗓音引擎 Python 环境缺失: $pythonPath",
        )
        for ((path, msg) in candidates) {
            if (!File(path).exists()) {
                _trainingProgress.value = TrainingProgress.Error(msg)
                return null
            }
        }
        return scriptPath to pythonPath
    }

    /**
     * 读取训练子进程 stdout，按 JSON 行格式解析进度。
     *
     * 预期格式（每行一个 JSON 对象，message 与 eta_min 可省略）：
     * {"phase": "TRAINING", "percent": 50, "message": "...", "eta_min": 12}
     */
    private fun readTrainingOutput(process: Process) {
        // Reads until end of stream; each parsable line replaces the whole progress value.
        BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                line?.let { rawLine ->
                    val progress = parseProgressLine(rawLine)
                    // Fields are copied into a new Running with the same phase, percent, message
                    // and eta.
                    progress?.let { (phase, percent, message, eta) ->
                        _trainingProgress.value = TrainingProgress.Running(phase, percent, message, eta)
                    }
                }
            }
        }
    }

    /**
     * Does not wait for the recording coroutine or the training call; those finish through their
     * own finally blocks.
     */
    override fun release() {
        isRecording = false
        try { targetLine?.let { it.stop(); it.close() } } catch (_: Exception) {}
        try { trainProcess?.destroyForcibly() } catch (_: Exception) {}
    }

    // ==================== 路径解析 ====================

    private fun findScriptPath(): String {
        // Order: installed engine file, path relative to the working directory, then a walk up
        // parent directories.
        if (VoiceEngineManager.scriptFile.isFile) return VoiceEngineManager.scriptFile.absolutePath
        // 1. CWD
        val cwd = File(DEFAULT_SCRIPT_REL)
        if (cwd.exists()) return cwd.absolutePath

        // 2. 向上查找（开发模式）
        var dir = File(".").absoluteFile.normalize()
        // Checks up to six directories; reaching one with build.gradle.kts returns the expected
        // path there even if the script is missing, so resolveEnginePaths reports that location.
        repeat(6) {
            val f = File(dir, DEFAULT_SCRIPT_REL)
            if (f.exists()) return f.absolutePath
            if (File(dir, "build.gradle.kts").exists()) {
                return File(dir, DEFAULT_SCRIPT_REL).absolutePath
            }
            // At the filesystem root parentFile is null, and return@repeat only ends that
            // iteration, so later iterations recheck the root.
            val parent = dir.parentFile ?: return@repeat
            dir = parent
        }
        return VoiceEngineManager.scriptFile.absolutePath // fallback
    }

    /**
     * Same lookup order and six-level walk as findScriptPath, for the interpreter.
     */
    private fun findPythonPath(): String {
        if (VoiceEngineManager.pythonFile.isFile) return VoiceEngineManager.pythonFile.absolutePath

        // Same strategy as script
        val cwd = File(DEFAULT_PYTHON_REL)
        if (cwd.exists()) return cwd.absolutePath

        var dir = File(".").absoluteFile.normalize()
        repeat(6) {
            val py = File(dir, DEFAULT_PYTHON_REL)
            if (py.exists()) return py.absolutePath
            if (File(dir, "build.gradle.kts").exists()) {
                return File(dir, DEFAULT_PYTHON_REL).absolutePath
            }
            val parent = dir.parentFile ?: return@repeat
            dir = parent
        }
        return VoiceEngineManager.pythonFile.absolutePath
    }

    // ==================== 进度解析 ====================

    private fun parseProgressLine(line: String): TrainingProgress.Running? {
        val trimmed = line.trim()
        // Only lines that are a whole brace-delimited object count; log text from the merged
        // stream is dropped.
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return null

        val phaseStr = extractJsonField(trimmed, "phase") ?: return null
        // Phase and a numeric percent are required; message defaults to empty and eta_min to -1.
        val percent = extractJsonField(trimmed, "percent")?.toIntOrNull() ?: return null
        val message = extractJsonField(trimmed, "message") ?: ""
        val etaMin = extractJsonField(trimmed, "eta_min")?.toIntOrNull() ?: -1

        // An unknown phase name drops the line instead of failing training.
        val phase = when (phaseStr) {
            "PREPROCESS" -> TrainingPhase.PREPROCESS
            "FEATURE_EXTRACTION" -> TrainingPhase.FEATURE_EXTRACTION
            "TRAINING" -> TrainingPhase.TRAINING
            "EXPORTING_ONNX" -> TrainingPhase.EXPORTING_ONNX
            "COMPLETED" -> TrainingPhase.COMPLETED
            else -> return null
        }

        return TrainingProgress.Running(phase, percent, message, etaMin)
    }

    /**
     * 简单 JSON 字段提取。
     */
    private fun extractJsonField(json: String, field: String): String? {
        // Matches the first occurrence of the quoted key anywhere in the line.
        val pattern = "\"$field\""
        val idx = json.indexOf(pattern)
        if (idx < 0) return null
        var colonIdx = json.indexOf(":", idx + pattern.length)
        if (colonIdx < 0) return null
        var valueStart = colonIdx + 1
        while (valueStart < json.length && json[valueStart].isWhitespace()) valueStart++
        if (valueStart < json.length && json[valueStart] == '"') {
            // string value
            var endQuote = json.indexOf('"', valueStart + 1)
            if (endQuote < 0) return null
            // String values run to the next quote; {"phase": "TRAINING"} yields TRAINING.
            return json.substring(valueStart + 1, endQuote)
        }
        // number or bool
        var end = json.indexOfAny(charArrayOf(',', '}'), valueStart)
        if (end < 0) return null
        // Unquoted values run to the next comma or brace, so "percent": 50} yields 50.
        return json.substring(valueStart, end).trim()
    }
}

/**
 * Writes the low byte first: 16000 (0x3E80) becomes 80 3E 00 00.
 */
private fun writeIntLe(out: OutputStream, value: Int) {
    out.write(value and 0xFF)
    out.write(value shr 8 and 0xFF)
    out.write(value shr 16 and 0xFF)
    out.write(value shr 24 and 0xFF)
}

/**
 * Low byte first: 16 becomes 10 00.
 */
private fun writeShortLe(out: OutputStream, value: Short) {
    out.write(value.toInt() and 0xFF)
    out.write(value.toInt() shr 8 and 0xFF)
}
