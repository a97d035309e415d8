/*
 * Decodes audio files into PCM, runs a one-pass analysis, and exports time ranges as WAV, MP3 or
 * MP4. Decoding and analysis go to AudioFileDecoder, and its results are rewrapped in the nested
 * data classes. WAV export either slices already-decoded float PCM or streams the source through a
 * Java Sound format conversion. The ffmpeg exports first call isFfmpegAvailable, which caches its
 * probe in a volatile field. They then resolve the executable through FFmpegResolver, drain the
 * process output on a background thread, and wait with a timeout.
 */
package com.zenvibex.audio.platform

import com.zenvibex.core.audio.SilenceDetector
import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.WaveformPeaks

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

/** 切歌音频处理：解码、分析与分段导出 */
object CutterAudio {

    /**
     * Fixed target rate for the source-based WAV export, which converts every input to it whatever
     * the original rate.
     */
    const val SAMPLE_RATE = 44100

    // -------------------- ffmpeg 工具检测 --------------------

    @Volatile private var ffmpegAvailable: Boolean? = null

    /** 当前机器是否有可用 ffmpeg（首次探测后缓存结果） */
    fun isFfmpegAvailable(): Boolean {
        // Null means not yet probed; a false result is cached too, so ffmpeg is not looked up
        // again later in the process.
        ffmpegAvailable?.let { return it }
        val path = FFmpegResolver.find()
        // Counts as available only if "-version" exits with code 0 within 30 seconds; any
        // exception while starting or waiting yields false.
        val ok = path != null && runCatching {
            val p = ProcessBuilder(path, "-version").redirectErrorStream(true).start()
            val done = p.waitFor(30, TimeUnit.SECONDS)
            done && p.exitValue() == 0
        }.getOrDefault(false)
        ffmpegAvailable = ok
        return ok
    }

    /** ffmpeg 路径（找不到返回 null） */
    private fun resolveFfmpegPath(): String? = FFmpegResolver.find()

    /**
     * The extension check is case-insensitive: "clip.MP4" matches, and a path without a dot yields
     * an empty extension and no match.
     */
    private val VIDEO_EXTENSIONS = setOf("mp4", "m4a", "mov", "mkv", "avi", "flv", "webm")

    /** 按后缀判断是否为视频容器 */
    fun isVideoContainer(filePath: String): Boolean =
        filePath.substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS

    // -------------------- 解码 --------------------

    /**
     * 全量解码为 [FloatArray] 立体声 PCM。
     */
    fun decode(filePath: String): DecodedAudio {
        val r = AudioFileDecoder.decode(filePath)
        return DecodedAudio(r.samples, r.sampleRate, r.durationMs)
    }

    /**
     * 全量解码为单声道短整型 PCM。
     */
    fun decodeMono(filePath: String): MonoDecodedAudio {
        val r = AudioFileDecoder.decodeMonoShort(filePath)
        return MonoDecodedAudio(r.samples, r.sampleRate, r.durationMs)
    }

    /**
     * 一次性分析：波形峰值、切点与静音段。
     */
    fun analyze(filePath: String, sensitivity: SilenceDetector.Sensitivity): AnalysisResult {
        val r = AudioFileDecoder.analyze(filePath, sensitivity)
        return AnalysisResult(r.peaks, r.cutPoints, r.silentSegments, r.sampleRate, r.durationMs)
    }

    /**
     * 将立体声 [FloatArray] 转为单声道 [ShortArray]（左右平均）。
     */
    fun toMonoShortArray(decoded: DecodedAudio): ShortArray {
        // Samples are interleaved L,R, so frame i sits at indices 2i and 2i+1.
        val n = decoded.numFrames
        val mono = ShortArray(n)
        val pcm = decoded.samples
        for (i in 0 until n) {
            val l = pcm[i * 2]
            val r = pcm[i * 2 + 1]
            val m = ((l + r) * 0.5f)
            // Example: l=0.6 and r=1.0 give m=0.8, then 26213.6, which toInt truncates to 26213;
            // l=r=1.5 gives 49150, which is clamped to 32767.
            val s = (m * 32767f).toInt().coerceIn(-32768, 32767).toShort()
            mono[i] = s
        }
        return mono
    }

    /**
     * 导出 [startMs, endMs] 段的 WAV 文件。直接截取已解码 PCM，无重采样无二次解码。
     */
    fun exportSegmentToWav(
        decoded: DecodedAudio,
        startMs: Long,
        endMs: Long,
        outPath: String,
    ) {
        require(startMs >= 0) { "startMs 不能为负: $startMs" }
        require(endMs > startMs) { "endMs 必须大于 startMs: start=$startMs end=$endMs" }

        val sr = decoded.sampleRate
        // The multiplication is done in Long before dividing. Example: 1500 ms at 44100 Hz gives
        // frame 66150. Both ends are clamped to the decoded length, so a range past the end
        // shrinks.
        val startFrame = (startMs * sr / 1000L).coerceIn(0, decoded.numFrames.toLong()).toInt()
        val endFrame = (endMs * sr / 1000L).coerceIn(0, decoded.numFrames.toLong()).toInt()
        val numFrames = (endFrame - startFrame).coerceAtLeast(0)

        // Happens when startMs is at or beyond the end of the audio, because both frames then
        // clamp to numFrames; the WAV gets no sample data.
        if (numFrames == 0) {
            // 空段，写一个空 PCM 的 WAV
            WavWriter.write(outPath, FloatArray(0), sr, 2)
            return
        }

        // Frame offsets are doubled to become float indices in the interleaved stereo array.
        val srcOffset = startFrame * 2
        val length = numFrames * 2
        val segment = FloatArray(length)
        System.arraycopy(decoded.samples, srcOffset, segment, 0, length)
        WavWriter.write(outPath, segment, sr, 2)
    }

    /**
     * 从源文件导出 [startMs, endMs] 段的 WAV 文件。
     * 源经 AudioSystem 转为 44.1kHz 16bit 立体声 PCM 后流式写出。
     */
    fun exportSegmentToWav(
        sourcePath: String,
        startMs: Long,
        endMs: Long,
        outPath: String,
    ) {
        require(startMs >= 0) { "startMs 不能为负: $startMs" }
        require(endMs > startMs) { "endMs 必须大于 startMs: start=$startMs end=$endMs" }

        val sr = SAMPLE_RATE
        val ch = 2
        // These frames are not clamped to the source length; WavWriter.writePcmSegment decides how
        // a range past the end is handled.
        val startFrame = startMs * sr / 1000L
        val endFrame = endMs * sr / 1000L
        val numFrames = (endFrame - startFrame).coerceAtLeast(0)

        // Sets the target format to 16-bit signed little-endian stereo at SAMPLE_RATE; AudioSystem
        // performs the conversion from the decoded source stream.
        val outFormat = AudioFormat(sr.toFloat(), 16, ch, true, false)
        // Both nested use blocks close their streams even if writing throws.
        AudioFileDecoder.openAudioInputStream(File(sourcePath)).use { srcStream ->
            val pcmStream = AudioSystem.getAudioInputStream(outFormat, srcStream)
            pcmStream.use { stream ->
                WavWriter.writePcmSegment(outPath, stream, startFrame, numFrames, sr, ch)
            }
        }
    }

    /**
     * 用 ffmpeg（-c copy）切出 MP3 片段。
     */
    fun exportSegmentToMp3(
        sourcePath: String,
        startMs: Long,
        endMs: Long,
        outPath: String,
    ) {
        require(startMs >= 0) { "startMs 不能为负: $startMs" }
        require(endMs > startMs) { "endMs 必须大于 startMs: start=$startMs end=$endMs" }
        if (!isFfmpegAvailable()) {
            throw IllegalStateException("ffmpeg 不可用，无法导出 MP3。请安装 ffmpeg 或改用 WAV 格式。")
        }
        val parent = java.io.File(outPath).parentFile
        if (parent != null && !parent.exists()) parent.mkdirs()

        // 首次失败时刷新 ffmpeg 路径；若得到不同路径则用它再试一次
        val firstPath = resolveFfmpegPath()!!
        // A null result means the slice succeeded, so the method returns at once.
        val firstErr = runFfmpegSlice(firstPath, sourcePath, startMs, endMs, outPath)
            ?: return
        // The cached path is dropped and looked up again; a retry happens only if a different
        // executable is found.
        FFmpegResolver.invalidate()
        val retryPath = resolveFfmpegPath()
        if (retryPath == null || retryPath == firstPath) {
            throw IllegalStateException("ffmpeg 切片失败: $firstErr")
        }
        val retryErr = runFfmpegSlice(retryPath, sourcePath, startMs, endMs, outPath)
        if (retryErr != null) {
            // substringAfterLast('/') reduces each path to its file name for the message.
            throw IllegalStateException("ffmpeg 切片失败（已尝试 ${firstPath.substringAfterLast('/')} 与 ${retryPath.substringAfterLast('/')} 两个 ffmpeg）: $retryErr")
        }
    }

    /** 在后台线程读尽进程的合并输出；返回的函数等输出结束后给出全文。 */
    private fun drainLog(process: Process): () -> String {
        // Stdout and stderr arrive merged here. The returned lambda joins the copier thread first,
        // so it yields the complete log once the process closes its output.
        val log = ByteArrayOutputStream()
        val drain = thread(isDaemon = true) { runCatching { process.inputStream.copyTo(log) } }
        return { drain.join(); log.toString(Charsets.UTF_8) }
    }

    /** 跑一次 ffmpeg 切片；返回错误信息（null=成功） */
    private fun runFfmpegSlice(ffmpegPath: String, sourcePath: String, startMs: Long, endMs: Long, outputPath: String): String? {
        // Example: 1500 ms is formatted as "1.500".
        val startSec = "%.3f".format(startMs / 1000.0)
        val endSec = "%.3f".format(endMs / 1000.0)
        // Here -ss and -to follow -i, so ffmpeg applies them as output options rather than seeking
        // in the input.
        val process = ProcessBuilder(
            ffmpegPath, "-y", "-i", sourcePath,
            "-ss", startSec, "-to", endSec,
            "-c", "copy", outputPath,
        ).redirectErrorStream(true).start()
        // The log is drained while waiting, so ffmpeg never blocks on a full pipe.
        val log = drainLog(process)
        val completed = process.waitFor(5, TimeUnit.MINUTES)
        // A timeout is returned as an error string rather than thrown, so exportSegmentToMp3
        // treats it like any failed run, including the retry.
        if (!completed) { process.destroyForcibly(); return "超时（5 分钟），已终止 ffmpeg 进程" }
        if (process.exitValue() == 0) return null
        val err = runCatching { log() }.getOrDefault("")
        // Only the last 800 characters of the log are kept, which is where ffmpeg's final error
        // lines appear.
        return "exit=${process.exitValue()}: ${err.takeLast(800).trim()}"
    }

    /**
     * MP4（-c copy 无损）切片，不做重编码。
     */
    fun exportSegmentToMp4(
        sourcePath: String,
        startMs: Long,
        endMs: Long,
        outPath: String,
    ) {
        require(startMs >= 0) { "startMs 不能为负: $startMs" }
        require(endMs > startMs) { "endMs 必须大于 startMs: start=$startMs end=$endMs" }
        if (!isFfmpegAvailable()) {
            throw IllegalStateException("ffmpeg 不可用，无法导出 MP4。请安装 ffmpeg。")
        }
        // 确保输出目录存在
        val parent = java.io.File(outPath).parentFile
        if (parent != null && !parent.exists()) parent.mkdirs()
        val startSec = "%.3f".format(startMs / 1000.0)
        val endSec = "%.3f".format(endMs / 1000.0)
        // Unlike runFfmpegSlice, -ss and -to come before -i and so apply to the input; there is no
        // retry with another ffmpeg path.
        val process = ProcessBuilder(
            resolveFfmpegPath()!!, "-y",
            "-ss", startSec,
            "-to", endSec,
            "-i", sourcePath,
            "-c", "copy",
            outPath,
        ).redirectErrorStream(true).start()
        // The log is drained while waiting, so ffmpeg never blocks on a full pipe.
        val log = drainLog(process)
        val completed = process.waitFor(5, TimeUnit.MINUTES)
        // The || short-circuits, so exitValue is read only after the process has completed;
        // calling it on a running process would throw.
        if (!completed || process.exitValue() != 0) {
            if (!completed) process.destroyForcibly()
            // Keeps the first 500 characters of the log, whereas runFfmpegSlice keeps the last
            // 800.
            val err = runCatching { log().take(500) }.getOrDefault("")
            throw IllegalStateException("ffmpeg MP4 切片失败 (exit=${if (completed) process.exitValue() else "timeout"}): $err")
        }
    }

    // -------------------- 结果数据类型 --------------------

    data class DecodedAudio(val samples: FloatArray, val sampleRate: Int, val durationMs: Long) {
        /**
         * Stereo interleaving makes a frame two floats; an odd trailing sample is not counted.
         */
        val numFrames: Int get() = samples.size / 2
    }

    /** 单声道解码结果：每个 Short 即一帧 */
    data class MonoDecodedAudio(val samples: ShortArray, val sampleRate: Int, val durationMs: Long) {
        val numFrames: Int get() = samples.size
    }

    data class AnalysisResult(
        val peaks: WaveformPeaks,
        val cutPoints: List<CutPoint>,
        val silentSegments: List<SilentSegment>,
        val sampleRate: Int,
        val durationMs: Long,
    )

    data class AudioMeta(
        val sampleRate: Int,
        val durationMs: Long,
    )

    /**
     * 导出视频容器音轨为 MP3（ffmpeg -vn -c:a libmp3lame）。
     */
    fun exportSegmentFromVideoToMp3(
        sourcePath: String,
        startMs: Long,
        endMs: Long,
        outPath: String,
    ) {
        require(startMs >= 0) { "startMs 不能为负: $startMs" }
        require(endMs > startMs) { "endMs 必须大于 startMs: start=$startMs end=$endMs" }
        if (!isFfmpegAvailable()) {
            throw IllegalStateException("ffmpeg 不可用，无法从视频导出 MP3。请安装 ffmpeg。")
        }
        val parent = java.io.File(outPath).parentFile
        if (parent != null && !parent.exists()) parent.mkdirs()

        val startSec = "%.3f".format(startMs / 1000.0)
        val endSec = "%.3f".format(endMs / 1000.0)
        /**
         * -vn drops the video stream. The audio is re-encoded with libmp3lame at VBR quality 2
         * instead of being stream-copied.
         */
        val process = ProcessBuilder(
            resolveFfmpegPath()!!, "-y",
            "-ss", startSec,
            "-to", endSec,
            "-i", sourcePath,
            "-vn",
            "-c:a", "libmp3lame",
            "-q:a", "2",
            outPath,
        ).redirectErrorStream(true).start()
        // The log is drained while waiting, so ffmpeg never blocks on a full pipe.
        val log = drainLog(process)
        /**
         * The timeout is twice that of the copy-only exports, since this path re-encodes the
         * audio.
         */
        val completed = process.waitFor(10, TimeUnit.MINUTES)
        if (!completed || process.exitValue() != 0) {
            if (!completed) process.destroyForcibly()
            val err = runCatching { log().take(500) }.getOrDefault("")
            throw IllegalStateException("ffmpeg 视频→MP3 失败 (exit=${if (completed) process.exitValue() else "timeout"}): $err")
        }
    }
}
