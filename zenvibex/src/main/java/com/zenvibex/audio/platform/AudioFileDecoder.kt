package com.zenvibex.audio.platform

import com.zenvibex.core.audio.SilenceDetector
import java.io.BufferedInputStream
import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException

/**
 * 使用 `javax.sound.sampled` 将输入文件解码为 [TARGET_SAMPLE_RATE]（44100 Hz）、
 * 16-bit 立体声 PCM，再转换为 float 或单声道 short 样本。
 *
 * 纯音频容器直接由 `AudioSystem` 打开；视频容器（以及 `AudioSystem` 无法识别的文件）
 * 交给 ffmpeg 抽取音轨并输出 WAV 流。
 *
 * [analyze] 全程流式读取，波形与静音分析在同一遍里完成。
 */
object AudioFileDecoder {

    /** 视频容器：JDK `AudioSystem` 读不了，直送 ffmpeg 抽取/重采样时用。 */
    private val VIDEO_EXTENSIONS: Set<String> = setOf("mp4", "m4a", "mov", "mkv", "avi", "flv", "webm")

    /**
     * Takes the extension after the last dot, case-insensitive; a name with no dot yields an empty
     * string and is not treated as video.
     */
    private fun isVideoContainer(filePath: String): Boolean =
        filePath.substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS

    /**
     * 打开音频输入流：纯音频直开，视频或无法识别的文件走 ffmpeg 抽音轨解码。
     *
     * @throws IllegalStateException 需要 ffmpeg 但未找到
     * @throws SeparationException ffmpeg 输出无法解析为音频流
     */
    internal fun openAudioInputStream(file: File): AudioInputStream {
        val path = file.absolutePath
        // Known video extensions skip AudioSystem entirely; other files try it first and fall
        // through to ffmpeg only on UnsupportedAudioFileException.
        if (!isVideoContainer(path)) {
            try {
                return AudioSystem.getAudioInputStream(file)
            } catch (e: UnsupportedAudioFileException) {
                // 无法自动识别时再交给 ffmpeg 抽音轨，保证任意常见输入格式可解码。
            }
        }
        val ffmpeg = FFmpegResolver.find()
        // Both a resolved path and the availability check must pass before ffmpeg is launched.
        check(ffmpeg != null && CutterAudio.isFfmpegAvailable()) {
            "解码 ${file.name} 需要 ffmpeg，但内嵌版和系统 PATH 均未找到。"
        }
        // -vn drops video; ffmpeg writes 16-bit LE stereo WAV at the target rate to stdout ("-").
        // Its stderr is discarded: nothing reads it, and a full pipe would stall the PCM output.
        val process = ProcessBuilder(
            ffmpeg, "-i", file.absolutePath,
            "-vn", "-f", "wav", "-acodec", "pcm_s16le",
            "-ar", TARGET_SAMPLE_RATE.toString(), "-ac", "2", "-",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // 流关闭时连带结束 ffmpeg 进程
        val procStream = ProcessDestroyingInputStream(process, process.inputStream)
        return try {
            // The WAV parser needs mark/reset, which the pipe lacks; and ffmpeg writes the header's
            // size fields as 0xFFFFFFFF on a pipe, so the stream's length is treated as unknown.
            val piped = AudioSystem.getAudioInputStream(BufferedInputStream(procStream))
            AudioInputStream(piped, piped.format, AudioSystem.NOT_SPECIFIED.toLong())
        } catch (e: Exception) {
            try {
                // On a parse failure nothing will ever close procStream, so the process is stopped
                // here.
                process.destroy()
            } catch (ignored: Exception) {
                // 进程清理失败不影响上报原始错误
            }
            throw SeparationException(
                "ffmpeg 解码 ${file.name} 失败：${e.message}。" +
                        "请确认文件为有效的视频/音频容器。", e,
            )
        }
    }

    /**
     * 解码并标准化到 [TARGET_SAMPLE_RATE]（44100）、立体声交错 [-1, 1] float。
     *
     * @throws IllegalStateException 需要 ffmpeg 但未找到
     */
    fun decode(filePath: String): DecodedAudio {
        val file = File(filePath)
        openAudioInputStream(file).use { ais ->
            val targetFormat = AudioFormat(
                TARGET_SAMPLE_RATE.toFloat(),
                16,           // 位深
                2,            // 立体声（重采样保持立体声）
                true,         // 有符号
                false,        // 小端序
            )
            // Converts whatever format was opened to 44100 Hz 16-bit stereo LE, so every later
            // byte step can assume 4-byte frames.
            val resampled = AudioSystem.getAudioInputStream(targetFormat, ais)
            val audio = readPcmAsFloat(resampled)
            // Only the converted stream is closed here; use closes the source stream.
            resampled.close()
            return audio
        }
    }

    /**
     * 与 [decode] 同口径（44100 Hz），但做 L+R 混音 + >>1，保留为单声道 ShortArray PCM，
     * 跳过 float 中间表示。
     */
    fun decodeMonoShort(filePath: String): MonoDecodedAudio {
        val file = File(filePath)
        openAudioInputStream(file).use { ais ->
            val targetFormat = AudioFormat(
                TARGET_SAMPLE_RATE.toFloat(), 16, 2, true, false,
            )
            val resampled = AudioSystem.getAudioInputStream(targetFormat, ais)
            resampled.use { return readPcmAsMonoShort(it) }
        }
    }

    /**
     * 解码一次，在同一遍里完成波形与静音分析（44100 Hz + L+R 混音 + >>1）。
     *
     * 通过 [StreamingWaveformAnalyzer] / [StreamingSilenceDetector] 流式累积峰值与
     * 切点，不在内存中保留整段解码样本。
     */
    fun analyze(
        filePath: String,
        sensitivity: SilenceDetector.Sensitivity,
    ): AnalysisResult {
        val waveformAnalyzer = StreamingWaveformAnalyzer()
        val silenceAnalyzer = StreamingSilenceDetector(sensitivity, TARGET_SAMPLE_RATE)
        val file = File(filePath)
        openAudioInputStream(file).use { ais ->
            val targetFormat = AudioFormat(
                TARGET_SAMPLE_RATE.toFloat(), 16, 2, true, false,
            )
            val resampled = AudioSystem.getAudioInputStream(targetFormat, ais)
            resampled.use { stream ->
                val byteBuf = ByteArray(STREAM_BUFFER_BYTES)
                // One mono short per stereo frame: 65536 bytes / 4 = 16384 frames.
                val shortBuf = ShortArray(STREAM_BUFFER_BYTES / 4)
                var totalFrames = 0L
                while (true) {
                    val read = stream.read(byteBuf)
                    if (read <= 0) break
                    val aligned = read - (read % 4)
                    val frames = aligned / 4
                    // 立体声 16-bit LE → 单声道 short，与 readPcmAsMonoShort 同口径。
                    for (i in 0 until frames) {
                        val off = i * 4
                        // Little-endian: the high byte keeps its sign and the low byte is masked
                        // with 0xFF, so bytes 0x34, 0x12 give 0x1234.
                        val left = ((byteBuf[off + 1].toInt() shl 8) or
                                (byteBuf[off].toInt() and 0xFF)).toShort()
                        val right = ((byteBuf[off + 3].toInt() shl 8) or
                                (byteBuf[off + 2].toInt() and 0xFF)).toShort()
                        // The sum is done in Int, so 32767 + 32767 cannot overflow before the
                        // shift; shr 1 floors, so L=-3, R=0 gives -2.
                        shortBuf[i] = ((left + right) shr 1).coerceIn(-32768, 32767).toShort()
                    }
                    // Both analyzers read shortBuf before the next read overwrites it.
                    waveformAnalyzer.feed(shortBuf, 0, frames)
                    silenceAnalyzer.feed(shortBuf, 0, frames)
                    totalFrames += frames
                }
                // Integer division truncates: 44100 frames give 1000 ms, 22049 frames give 499 ms.
                val durationMs = totalFrames * 1000L / TARGET_SAMPLE_RATE
                val peaks = waveformAnalyzer.finalize(TARGET_SAMPLE_RATE)
                val analysis = silenceAnalyzer.finalize(durationMs)
                return AnalysisResult(
                    peaks = peaks,
                    cutPoints = analysis.cutPoints,
                    silentSegments = analysis.silentSegments,
                    sampleRate = TARGET_SAMPLE_RATE,
                    durationMs = durationMs,
                )
            }
        }
    }

    // ───── private helpers ────────────────────────────────────

    /**
     * 从重采样后的立体声 16-bit PCM 流读取 float [-1, 1]，保持左右声道交错。
     */
    private fun readPcmAsFloat(
        source: AudioInputStream,
    ): DecodedAudio {
        // Reads the whole converted stream into memory; analyze avoids this by streaming.
        val bytes = source.readAllBytes()
        val numFrames = bytes.size / 4  // 立体声 16-bit = 4 bytes per frame

        val samples = FloatArray(numFrames * 2)
        for (i in 0 until numFrames) {
            val o = i * 4
            val leftShort = ((bytes[o + 1].toInt() shl 8) or (bytes[o].toInt() and 0xFF)).toShort()
            val rightShort = ((bytes[o + 3].toInt() shl 8) or (bytes[o + 2].toInt() and 0xFF)).toShort()
            // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to about 0.99997.
            val left = leftShort / 32768.0f
            val right = rightShort / 32768.0f
            samples[i * 2] = left
            samples[i * 2 + 1] = right
        }

        val durationMs = numFrames * 1000L / TARGET_SAMPLE_RATE
        return DecodedAudio(
            samples = samples,
            sampleRate = TARGET_SAMPLE_RATE,
            channels = 2,
            durationMs = durationMs,
        )
    }

    /**
     * 读取立体声 16-bit PCM 流，**在 ShortArray 空间**完成 L+R 混音 + >>1，
     * 直接返回单声道 short 样本。
     */
    private fun readPcmAsMonoShort(source: AudioInputStream): MonoDecodedAudio {
        // frameLength 未知时（<= 0）先按 65536 帧分配，再按需倍增扩容。
        val knownFrames = source.frameLength
        val byteBuf = ByteArray(STREAM_BUFFER_BYTES)
        // The buffer length must be a multiple of 4 so a full read holds only whole stereo frames.
        check(byteBuf.size % 4 == 0) { "缓冲区大小必须 4 字节对齐: ${byteBuf.size}" }
        var mono = if (knownFrames > 0) ShortArray(knownFrames.toInt()) else ShortArray(1 shl 16)
        var monoLen = 0
        while (true) {
            val read = source.read(byteBuf)
            if (read <= 0) break
            val aligned = read - (read % 4)
            val frames = aligned / 4
            if (monoLen + frames > mono.size) {
                mono = if (knownFrames > 0) {
                    // frameLength 已知但不足以容纳当前累积 + 本次 read：按实际需要扩容。
                    mono.copyOf(monoLen + frames)
                } else {
                    var cap = mono.size
                    // Doubles until the pending frames fit: a capacity of 65536 that needs 70000
                    // grows to 131072.
                    while (cap < monoLen + frames) cap *= 2
                    mono.copyOf(cap)
                }
            }
            for (i in 0 until frames) {
                val o = i * 4
                val left = ((byteBuf[o + 1].toInt() shl 8) or
                        (byteBuf[o].toInt() and 0xFF)).toShort()
                val right = ((byteBuf[o + 3].toInt() shl 8) or
                        (byteBuf[o + 2].toInt() and 0xFF)).toShort()
                // (int + int) shr 1 等价于 floor((L+R)/2)
                val mixed = (left + right) shr 1
                mono[monoLen + i] = mixed.coerceIn(-32768, 32767).toShort()
            }
            monoLen += frames
        }
        // mono[0..monoLen] 是有效部分；长度不符时 copyOf 一次性收尾。
        val finalMono = if (monoLen == mono.size) mono else mono.copyOf(monoLen)
        val durationMs = monoLen * 1000L / TARGET_SAMPLE_RATE
        return MonoDecodedAudio(
            samples = finalMono,
            sampleRate = TARGET_SAMPLE_RATE,
            durationMs = durationMs,
        )
    }

    /** 目标采样率 */
    const val TARGET_SAMPLE_RATE: Int = 44100

    /** 流式读取缓冲区大小：字节（每帧 4 字节立体声 16-bit → 64KB ≈ 16384 frames） */
    private const val STREAM_BUFFER_BYTES: Int = 65536
}
