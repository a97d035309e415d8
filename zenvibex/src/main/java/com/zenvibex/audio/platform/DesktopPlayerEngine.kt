/*
 * Plays audio files on the desktop JVM through a javax.sound.sampled SourceDataLine and publishes
 * state, position, duration and channel count as flows. prepare or prepareDualTrack open the file,
 * and optionally an accompaniment, converted to 44.1 kHz 16-bit little-endian PCM. play then
 * launches a coroutine that reads chunks, mixes or applies gain, limits, runs them through Sonic
 * when pitch or speed differ from 1, and writes them to the line. Seeks and loop restores reopen
 * the stream from the start and skip forward with discardToPosition. A sentence loop decodes one
 * span into memory and writes it repeatedly, guarded by a generation counter. Streams, line and
 * Sonic are swapped under lineLock, while isPaused and generation checks make running coroutines
 * idle or exit.
 */
package com.zenvibex.audio.platform

import javax.sound.sampled.AudioInputStream
import com.zenvibex.core.platform.PlatformLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.UnsupportedAudioFileException
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 从当前位置读取并丢弃数据，使流前进到 [positionMs] 毫秒处。
 *
 * 按 PCM 帧数跳过，不做逐样本 DSP，耗时与 positionMs 成正比。
 *
 * 遇到 -1（EOF）或连续超过 [ZERO_READ_LIMIT] 次零字节读取则返回 false；
 * 成功到达目标位置返回 true。
 */
fun AudioInputStream.discardToPosition(positionMs: Long): Boolean {
    val fmt = format
    // A frame size reported as AudioSystem.NOT_SPECIFIED (-1) or 0 is treated as 1 byte.
    val frameSize = fmt.frameSize.coerceAtLeast(1)
    // 使用 Long 避免 positionMs * sampleRate 在长音频（>~4.5h @48k）下整型溢出；
    // 先换算为帧数再乘帧大小，保证目标字节数按帧对齐
    val targetBytes = positionMs.coerceAtLeast(0L) *
            fmt.sampleRate.toLong() / 1000 * frameSize
    // Example for 44.1 kHz stereo 16-bit data: 1500 ms gives 1500 × 44100 / 1000 = 66150 frames ×
    // 4 bytes = 264600 bytes, read in chunks of at most 65536.
    val buffer = ByteArray(DISCARD_BUFFER_SIZE)
    var skipped = 0L
    var zeroReads = 0
    // A position of 0 or below gives a target of 0, so the loop is skipped and the method returns
    // true without reading.
    while (skipped < targetBytes) {
        // The last read asks only for the bytes still needed, so the stream stops exactly at the
        // target and not a buffer past it.
        val need = minOf(buffer.size.toLong(), targetBytes - skipped).toInt()
        val got = read(buffer, 0, need)
        when {
            got < 0 -> return false   // EOF：position 超过总时长
            got == 0 -> {
                zeroReads++
                if (zeroReads > ZERO_READ_LIMIT) return false  // 防止卡死
            }
            else -> {
                // Any progress resets the counter, so only consecutive zero reads count toward the
                // limit.
                zeroReads = 0
                skipped += got.toLong()
            }
        }
    }
    return true
}

/** seek 丢弃帧用的读缓冲区大小（约 683ms @ 48kHz*16bit*mono）。 */
private const val DISCARD_BUFFER_SIZE = 65536

/** 丢弃阶段允许的连续零字节读取次数。 */
private const val ZERO_READ_LIMIT = 100

/**
 * Desktop（JVM）平台的真实播放引擎
 *
 * 基于 javax.sound.sampled 实现：
 * - WAV/AIFF：AudioSystem 原生支持
 * - 其他格式：AudioSystem 不支持时交由 AudioFileDecoder 解码
 * - .kbx：自定义格式，转为 16-bit PCM 后播放
 * - 音高调整：sonic 库（pitch shifting，保持速度不变）
 * - 速度调整：sonic 库（time stretching，保持音高不变）
 * - 双轨混音：mixDualTrack 独立控制人声/伴奏增益
 */
class DesktopPlayerEngine : PlayerEngine {

    // ========== 状态流 ==========

    private val _state = MutableStateFlow(PlaybackState.IDLE)
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private val _position = MutableStateFlow(0L)
    override val position: StateFlow<Long> = _position.asStateFlow()

    private val _duration = MutableStateFlow(0L)
    override val duration: StateFlow<Long> = _duration.asStateFlow()

    private val _channelCount = MutableStateFlow(0)
    override val channelCount: StateFlow<Int> = _channelCount.asStateFlow()

    /**
     * Events go out through tryEmit, which never suspends. With no subscriber an event is simply
     * dropped. When a slow subscriber leaves all 16 slots full, tryEmit returns false and the
     * event is lost.
     */
    private val _events = MutableSharedFlow<PlaybackEvent>(extraBufferCapacity = 16)
    override val events: SharedFlow<PlaybackEvent> = _events.asSharedFlow()

    // ========== 内部状态 ==========

    @Volatile private var currentChannels: Int = 1
    /**
     * Format used to open the line and to convert every opened stream: 44.1 kHz, 16-bit signed
     * little-endian, with currentChannels channels. prepare, prepareDualTrack and decodeLoopPcm
     * replace it for each file.
     */
    @Volatile private var currentTargetFormat: AudioFormat =
        AudioFormat(TARGET_SAMPLE_RATE, 16, currentChannels, true, false)
    @Volatile private var currentFilePath: String? = null
    @Volatile private var audioInputStream: AudioInputStream? = null
    @Volatile private var sourceDataLine: SourceDataLine? = null
    private var playbackJob: Job? = null
    private var positionJob: Job? = null
    /**
     * Holds the latest seek's reopen job; play waits for it through awaitPendingSeek before
     * starting to write.
     */
    @Volatile private var pendingSeekJob: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Write loops check this every 10 ms and skip reading while it is true. pause, seekTo and the
     * loop start set it.
     */
    @Volatile private var isPaused = false
    /**
     * positionBaseMs is the source position at the moment the line's frame counter equalled
     * positionBaseFrames; currentSourcePositionMs adds the frames played since then.
     */
    @Volatile private var positionBaseMs = 0L
    @Volatile private var positionBaseFrames = 0L
    /**
     * Once set, play and playLooping return at once, and write loops and polling exit at their
     * next check.
     */
    @Volatile private var isReleased = false
    @Volatile private var volume: Float = 1.0f
    @Volatile private var currentPitch: Float = 1.0f
    @Volatile private var currentSpeed: Float = 1.0f
    @Volatile private var vocalGain: Float = 1.0f
    @Volatile private var accompGain: Float = 1.0f
    @Volatile private var dualTrackMode: Boolean = false
    @Volatile private var accompAudioStream: AudioInputStream? = null
    @Volatile private var accompFilePath: String? = null
    /**
     * Rebuilt by resetSonic after each prepare, seek, restart and loop restore, so samples
     * buffered for an old position are discarded. closeResources clears it.
     */
    private var sonic: Sonic? = null
    private val vocalGainProcessor = VocalGainProcessor()
    private val playbackLimiter = PlaybackLimiter()
    /**
     * Counts written chunks; it is used only to print diagnostics every 50 chunks.
     */
    private var writeChunkCount = 0L
    /** 竞态保护：audioInputStream 和 sourceDataLine 的读写需要原子性 */
    private val lineLock = Any()

    // ========== 单句循环状态 ==========

    private var loopJob: Job? = null
    private var restoreJob: Job? = null
    @Volatile private var loopActive = false
    /**
     * Incremented on every loop start and stop. Each loop coroutine keeps the value it started
     * with and stops once the two differ, so an older request cannot keep writing after a newer
     * one.
     */
    @Volatile private var loopGeneration = 0
    /**
     * Position where stopLooping reopens regular playback.
     */
    @Volatile private var loopStartMs = 0L

    // ========== 平台钩子（PlayerEngine） ==========

    override val currentSourcePath: String? get() = currentFilePath

    override val isLoopingSupported: Boolean get() = true

    override val isLoopingActive: Boolean get() = loopActive

    // ========== Sonic 缓存管理 ==========

    /**
     * 创建 Sonic 实例，44.1kHz 固定采样率（与 currentTargetFormat 一致）。
     * 通道数需匹配输入音频。音高/速度通过 setPitch/setSpeed 动态调整。
     */
    private fun resetSonic() {
        // Pitch and speed carry over from the stored settings, and the vocal gain and limiter
        // state are reset together with Sonic.
        val s = Sonic(TARGET_SAMPLE_RATE_INT.toInt(), currentChannels)
        s.setPitch(currentPitch)
        s.setSpeed(currentSpeed)
        sonic = s
        vocalGainProcessor.reset()
        playbackLimiter.reset()
    }

    // ========== 解码与时长计算 ==========

    /**
     * 打开音频输入流，自动处理格式兼容性。
     * - .kbx → 自定义 PCM 格式 → 转 AudioInputStream
     * - WAV/AIFF → AudioSystem 直接打开
     * - 其他格式 → AudioFileDecoder 补支持
     */
    private fun openAudioInputStream(filePath: String): AudioInputStream {
        // A .kbx file is decoded fully into memory and wrapped as 16-bit signed little-endian PCM
        // at its own rate and channel count. Its frame length is the byte count divided by 2 ×
        // channels.
        if (KbxFormat.isKbxFile(filePath)) {
            val decoded = KbxFormat.read(filePath)
            val pcmBytes = floatToPcm16Bytes(decoded.samples)
            val audioFormat = AudioFormat(decoded.sampleRate.toFloat(), 16, decoded.channels, true, false)
            val frameLength = pcmBytes.size / audioFormat.frameSize
            return AudioInputStream(
                ByteArrayInputStream(pcmBytes),
                audioFormat,
                frameLength.toLong()
            )
        }
        // Formats that AudioSystem rejects with UnsupportedAudioFileException go to
        // AudioFileDecoder; any other exception reaches the caller.
        return try {
            AudioSystem.getAudioInputStream(File(filePath))
        } catch (e: UnsupportedAudioFileException) {
            AudioFileDecoder.openAudioInputStream(File(filePath))
        }
    }

    /** 将 float[-1,1] PCM 编码为 16-bit signed LE */
    private fun floatToPcm16Bytes(samples: FloatArray): ByteArray {
        val bytes = ByteArray(samples.size * 2)
        for (i in samples.indices) {
            // Samples are clamped, scaled by 32767 and truncated: 1.0 gives 32767, -1.0 gives
            // -32767 and 0.5 gives 16383. The low byte is stored first.
            val clamped = samples[i].coerceIn(-1f, 1f)
            val shortVal = (clamped * Short.MAX_VALUE).toInt().toShort()
            bytes[i * 2] = (shortVal.toInt() and 0xFF).toByte()
            bytes[i * 2 + 1] = (shortVal.toInt() shr 8 and 0xFF).toByte()
        }
        return bytes
    }

    private fun computeDurationMs(filePath: String, sourceStream: AudioInputStream, convertedStream: AudioInputStream): Long {
        // Duration sources are tried in this order: source frame count, converted frame count, the
        // file format's duration property, its frame count, then ffprobe; if none gives a value,
        // the result is 0. For example, 441000 source frames at 44100 Hz give 10000 ms.
        val srcFrames = sourceStream.frameLength
        if (srcFrames > 0) {
            return srcFrames * 1000L / sourceStream.format.sampleRate.toLong().coerceAtLeast(1)
        }
        val convFrames = convertedStream.frameLength
        if (convFrames > 0) {
            return convFrames * 1000L / TARGET_SAMPLE_RATE_INT
        }
        if (!KbxFormat.isKbxFile(filePath)) {
            try {
                val format = AudioSystem.getAudioFileFormat(File(filePath))
                // The duration property is in microseconds, so 12345000 becomes 12345 ms. A
                // missing or non-Long value counts as -1 and is skipped.
                val propUs = format.properties()["duration"] as? Long ?: -1L
                if (propUs > 0) return propUs / 1000L
                if (format.frameLength > 0) {
                    return format.frameLength * 1000L / format.format.sampleRate.toLong().coerceAtLeast(1)
                }
            } catch (_: Throwable) {
            }
            // This is also reached when getAudioFileFormat throws, because every Throwable in the
            // block above is swallowed.
            probeDurationMsViaFFprobe(filePath)?.let { return it }
        }
        return 0L
    }

    private fun probeDurationMsViaFFprobe(filePath: String): Long? {
        // ffprobe is looked for in the directory of the ffmpeg executable that FFmpegResolver
        // finds, with .exe on Windows.
        val ffmpeg = FFmpegResolver.find() ?: return null
        val exeName = if (System.getProperty("os.name").lowercase().contains("windows")) {
            "ffprobe.exe"
        } else {
            "ffprobe"
        }
        val ffprobe = File(File(ffmpeg).parentFile, exeName)
        if (!ffprobe.isFile || !ffprobe.canExecute()) return null
        return try {
            val process = ProcessBuilder(
                ffprobe.absolutePath,
                "-v",
                "error",
                "-show_entries",
                "format=duration",
                "-of",
                "csv=p=0",
                filePath
            ).redirectErrorStream(true).start()
            // A run longer than 15 seconds, or one that exits with a non-zero code, is killed and
            // gives null.
            val finished = process.waitFor(15, TimeUnit.SECONDS)
            if (!finished || process.exitValue() != 0) {
                process.destroyForcibly()
                return null
            }
            val raw = process.inputStream.bufferedReader().readText().trim()
            val seconds = raw.toDoubleOrNull() ?: return null
            (seconds * 1000L).toLong()
        } catch (_: Exception) {
            null
        }
    }

    // ========== 公开 API ==========

    override fun prepare(filePath: String) {
        // Any sentence loop is stopped without reopening regular playback, and the state drops to
        // IDLE at once. The open itself runs asynchronously, so READY is reported only when it
        // finishes.
        stopLoopInternal(restoreRegular = false)
        updateState(PlaybackState.IDLE)
        scope.launch {
            try {
                // The old write coroutine is cancelled and awaited, so it has stopped before the
                // streams and line are closed.
                playbackJob?.cancelAndJoin()
                playbackJob = null
                closeResources()
                currentFilePath = filePath
                accompFilePath = null
                val sourceStream = openAudioInputStream(filePath)
                // Output keeps the source's channel count; only the rate and sample format are
                // converted.
                currentChannels = sourceStream.format.channels.coerceAtLeast(1)
                _channelCount.value = currentChannels
                currentTargetFormat = AudioFormat(TARGET_SAMPLE_RATE, 16, currentChannels, true, false)
                val convertedStream = AudioSystem.getAudioInputStream(currentTargetFormat, sourceStream)
                _duration.value = computeDurationMs(filePath, sourceStream, convertedStream)
                val line = AudioSystem.getSourceDataLine(currentTargetFormat)
                line.open(currentTargetFormat)
                // The stream, the line and a fresh Sonic are installed together under lineLock,
                // the same lock the write loop takes for each read.
                synchronized(lineLock) {
                    audioInputStream = convertedStream
                    sourceDataLine = line
                    resetSonic()
                }
                applyVolumeToLine()
                _position.value = 0L
                // resetPositionBase has to follow the line assignment, because it reads the new
                // line's frame counter.
                resetPositionBase(0L)
                isPaused = false
                updateState(PlaybackState.READY)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                PlatformLog.e("DesktopPlayerEngine", "prepare 失败: file=$filePath", e)
            }
        }
    }

    override fun prepareDualTrack(vocalsPath: String, accompPath: String) {
        stopLoopInternal(restoreRegular = false)
        updateState(PlaybackState.IDLE)
        scope.launch {
            try {
                playbackJob?.cancelAndJoin()
                playbackJob = null
                closeResources()
                currentFilePath = vocalsPath
                accompFilePath = accompPath
                val sourceStream = openAudioInputStream(vocalsPath)
                currentChannels = sourceStream.format.channels.coerceAtLeast(1)
                _channelCount.value = currentChannels
                currentTargetFormat = AudioFormat(TARGET_SAMPLE_RATE, 16, currentChannels, true, false)
                val convertedStream = AudioSystem.getAudioInputStream(currentTargetFormat, sourceStream)
                _duration.value = computeDurationMs(vocalsPath, sourceStream, convertedStream)
                // The accompaniment is converted to the vocals' target format, including their
                // channel count, so both streams give chunks with the same layout for
                // mixDualTrack.
                val accompStream = recreateAccompAudioInputStream(0L)
                val line = AudioSystem.getSourceDataLine(currentTargetFormat)
                line.open(currentTargetFormat)
                synchronized(lineLock) {
                    audioInputStream = convertedStream
                    accompAudioStream = accompStream
                    sourceDataLine = line
                    // dualTrackMode is set only here and cleared by closeResources, so a later
                    // prepare goes back to single-track playback.
                    dualTrackMode = true
                    resetSonic()
                }
                applyVolumeToLine()
                _position.value = 0L
                resetPositionBase(0L)
                isPaused = false
                updateState(PlaybackState.READY)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                PlatformLog.e("DesktopPlayerEngine", "prepareDualTrack 失败: vocals=$vocalsPath accomp=$accompPath", e)
            }
        }
    }

    override fun play() {
        if (isReleased) return
        val currentState = _state.value
        when (currentState) {
            // READY and COMPLETED both start a new write loop. COMPLETED first reopens both
            // streams at 0 and flushes the line, so playback starts again from the beginning.
            PlaybackState.READY, PlaybackState.COMPLETED -> {
                scope.launch {
                    // Waits for any seek still reopening streams and any loop restore still
                    // reopening the line, so the write loop starts on the new stream.
                    awaitPendingSeek()
                    restoreJob?.join()
                    if (currentState == PlaybackState.COMPLETED) {
                        synchronized(lineLock) {
                            try { audioInputStream?.close() } catch (_: Exception) {}
                            audioInputStream = recreateAudioInputStream(0L)

                            if (dualTrackMode) {
                                try { accompAudioStream?.close() } catch (_: Exception) {}
                                accompAudioStream = recreateAccompAudioInputStream(0L)
                            }

                            sourceDataLine?.flush()
                            resetSonic()
                        }

                        _position.value = 0L
                        resetPositionBase(0L)
                    }
                    // isPaused must be cleared before startPlayback, or the new loop would just
                    // idle.
                    isPaused = false
                    startPlayback()
                    updateState(PlaybackState.PLAYING)
                }
            }
            // A seek made while PAUSED cancels the playback job, so in that case the check below
            // starts a new job at the seek target.
            PlaybackState.PAUSED -> {
                scope.launch {
                    awaitPendingSeek()
                    isPaused = false
                    synchronized(lineLock) {
                        sourceDataLine?.start()
                    }
                    // If the playback job or a sentence loop is still running, clearing isPaused
                    // resumes it; otherwise a new one is started.
                    if (playbackJob?.isActive != true && !loopActive) {
                        startPlayback()
                    }
                    updateState(PlaybackState.PLAYING)
                }
            }
            else -> { /* 其他状态下无操作 */ }
        }
    }

    /**
     * Joins pendingSeekJob repeatedly. If another seek replaced it during the join, the newer job
     * is awaited too, and the method returns only when the joined job is still the latest.
     */
    private suspend fun awaitPendingSeek() {
        var pendingJob = pendingSeekJob
        while (pendingJob != null) {
            pendingJob.join()
            if (pendingJob === pendingSeekJob) {
                return
            }
            pendingJob = pendingSeekJob
        }
    }

    /**
     * Acts only while PLAYING. The write loop is not cancelled; it idles on isPaused.
     * updateState(PAUSED) also stops position polling.
     */
    override fun pause() {
        if (_state.value != PlaybackState.PLAYING) return
        isPaused = true
        synchronized(lineLock) {
            sourceDataLine?.stop()
        }
        updateState(PlaybackState.PAUSED)
    }

    override fun seekTo(positionMs: Long) {
        val currentState = _state.value
        // Seeks are ignored in IDLE and in any state other than READY, PLAYING, PAUSED and
        // COMPLETED.
        if (currentState != PlaybackState.READY
            && currentState != PlaybackState.PLAYING
            && currentState != PlaybackState.PAUSED
            && currentState != PlaybackState.COMPLETED
        ) {
            return
        }

        stopLoopInternal(restoreRegular = false)
        // A playback job still draining the end of file is cancelled, so it reports no COMPLETED
        // after this seek; play() or the resume below starts a new job at the target.
        playbackJob?.cancel()

        val wasPlaying = currentState == PlaybackState.PLAYING
        // The target is clamped to [0, duration], so with a duration of 0 every seek goes to 0.
        // For example, a duration of 180000 and a request of 200000 give 180000.
        val safePosition = positionMs.coerceIn(0, _duration.value.coerceAtLeast(0))
        // Any write loop still running idles from here until the reopen finishes.
        isPaused = true
        synchronized(lineLock) {
            try { sourceDataLine?.stop() } catch (_: Exception) {}
            try { sourceDataLine?.flush() } catch (_: Exception) {}
            // After COMPLETED (also one the job reported just before the cancel above) the streams
            // are reopened at the target below, so play() must start there instead of taking its
            // restart-from-0 branch.
            if (_state.value == PlaybackState.COMPLETED) updateState(PlaybackState.READY)
        }

        // Reopening decodes from the start of the file and discards bytes up to the target, so it
        // runs on the IO scope; play waits for it through awaitPendingSeek.
        pendingSeekJob = scope.launch {
            synchronized(lineLock) {
                try { audioInputStream?.close() } catch (_: Exception) {}
                audioInputStream = recreateAudioInputStream(safePosition)

                if (dualTrackMode) {
                    try { accompAudioStream?.close() } catch (_: Exception) {}
                    accompAudioStream = recreateAccompAudioInputStream(safePosition)
                }

                sourceDataLine?.flush()
                resetSonic()
                // The position base is reset after the flush, so the line's frame counter at this
                // moment maps to safePosition.
                resetPositionBase(safePosition)
            }
            _position.value = safePosition
            _events.tryEmit(PlaybackEvent.PositionChanged(safePosition))

            // Playback resumes only if it was playing when seekTo was called and is still PLAYING;
            // otherwise isPaused stays true until play.
            if (wasPlaying && _state.value == PlaybackState.PLAYING) {
                isPaused = false
                if (playbackJob?.isActive != true) {
                    startPlayback()
                    // Polling is started here only if none is running; updateState would not start
                    // it because the state is already PLAYING.
                    if (positionJob == null) {
                        startPositionPolling()
                    }
                }
            }
        }
    }

    override fun playLooping(filePath: String, startMs: Long, endMs: Long) {
        if (isReleased) return

        // Any previous loop is stopped first. This can launch a restore job, which the loop
        // coroutine below cancels before it touches the line.
        stopLooping()
        loopActive = true
        // The generation captured here identifies this request. The checks before and after
        // decoding drop it if another loop request or a stop arrived in the meantime.
        loopGeneration++
        val generation = loopGeneration
        loopStartMs = startMs
        _position.value = startMs
        loopJob = scope.launch {
            restoreJob?.cancelAndJoin()
            restoreJob = null
            synchronized(lineLock) {
                try { sourceDataLine?.stop() } catch (_: Exception) {}
            }
            // The regular write loop and position polling are cancelled and awaited, because the
            // loop writer sets the position itself.
            playbackJob?.cancelAndJoin()
            playbackJob = null
            positionJob?.cancelAndJoin()
            positionJob = null
            isPaused = false

            try {
                if (loopGeneration != generation) return@launch
                // Decoding also resets currentChannels and currentTargetFormat from the loop file,
                // and the line opened below uses them.
                val loopPcm = decodeLoopPcm(filePath, startMs, endMs)
                if (loopPcm.isEmpty()) {
                    PlatformLog.e(TAG_LOOP, "单句循环解码失败，回退常规播放: file=$filePath [$startMs,$endMs] state=${_state.value} currentFile=$currentFilePath")
                    fallbackToRegularLoop(startMs, generation)
                    return@launch
                }
                if (loopGeneration != generation) return@launch

                closeResources()
                val format = currentTargetFormat
                val line = AudioSystem.getSourceDataLine(format)
                // The line buffer holds 50 ms: 44100 × 2 channels × 2 bytes × 0.05 = 8820 bytes
                // for stereo, or 4410 for mono.
                val bufferSize = (TARGET_SAMPLE_RATE * currentChannels * 2 * 0.05f).toInt()
                line.open(format, bufferSize)
                synchronized(lineLock) {
                    sourceDataLine = line
                }
                applyVolumeToLine()
                loopActive = true
                _position.value = startMs
                resetPositionBase(startMs)
                // PLAYING is reported while loopActive is true, so updateState does not start
                // position polling.
                updateState(PlaybackState.PLAYING)
                // runLoopWrite returns only when the engine is released, loopActive is cleared, or
                // the generation changes.
                runLoopWrite(loopPcm, startMs, generation)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                PlatformLog.e(TAG_LOOP, "单句循环异常，回退常规播放: file=$filePath", e)
                fallbackToRegularLoop(startMs, generation)
            }
        }
    }

    /**
     * Reopens regular playback at the loop start and starts it playing. loopJob is still set when
     * this runs inside the loop coroutine, so stopLoopInternal does not take its early return.
     */
    private fun fallbackToRegularLoop(startMs: Long, generation: Int) {
        loopActive = false
        loopGeneration = generation
        loopStartMs = startMs
        updateState(PlaybackState.READY)
        stopLoopInternal(restoreRegular = true, autoPlay = true)
    }

    private suspend fun runLoopWrite(loopPcm: ByteArray, startMs: Long, generation: Int) {
        val outBufferSize = 4096
        val buffer = ByteArray(outBufferSize)
        var offset = 0
        // Bytes per second: stereo gives 176400, so the loop position advances by offset * 1000 /
        // 176400 ms in stereo.
        val bytesPerSecond = TARGET_SAMPLE_RATE_INT * currentChannels * 2

        while (!isReleased && loopActive && loopGeneration == generation) {
            // While paused the writer idles without advancing offset, so the loop resumes where it
            // stopped.
            if (isPaused) {
                delay(10)
                continue
            }

            val chunkSize = minOf(buffer.size, loopPcm.size - offset)
            // At the end of the clip, offset wraps to 0 and the position jumps back to startMs.
            // The fade applied by decodeLoopPcm brings both ends to silence at this seam.
            if (chunkSize <= 0) {
                offset = 0
                _position.value = startMs
                continue
            }

            System.arraycopy(loopPcm, offset, buffer, 0, chunkSize)
            // Loop audio gets the vocal and accompaniment gains but neither the limiter nor Sonic,
            // so pitch and speed settings do not apply inside a loop.
            vocalGainProcessor.applyVocalGain(buffer, chunkSize, currentChannels, vocalGain, accompGain)
            writeToLine(buffer, 0, chunkSize)
            offset += chunkSize
            // Position comes from bytes written; for mono, an offset of 44100 gives 44100 × 1000 /
            // 88200 = 500 ms past startMs. writeToLine blocks while the line is full, so this runs
            // ahead of audible output by about the line's buffer.
            _position.value = startMs + offset * 1000L / bytesPerSecond
        }
    }

    override fun stopLooping() {
        stopLoopInternal(restoreRegular = true)
    }

    private fun stopLoopInternal(restoreRegular: Boolean, autoPlay: Boolean = false) {
        // Returns early when no loop is active or pending, so prepare, seekTo and release do
        // nothing extra outside loops.
        if (!loopActive && loopJob == null && restoreJob == null) return
        // Incrementing the generation makes a running runLoopWrite stop, as well as any loop
        // coroutine that has not yet passed its generation checks.
        loopGeneration++
        loopActive = false
        loopJob?.cancel()
        loopJob = null
        isPaused = false
        synchronized(lineLock) {
            try { sourceDataLine?.stop() } catch (_: Exception) {}
            try { sourceDataLine?.flush() } catch (_: Exception) {}
        }
        // The previous restore job is cancelled in both branches; when restoreRegular is true it
        // is replaced below.
        restoreJob?.cancel()

        if (!restoreRegular) {
            restoreJob = null
            return
        }

        // READY is reported before reopening, so a play call made meanwhile first joins restoreJob
        // and starts after it.
        updateState(PlaybackState.READY)
        val generation = loopGeneration
        restoreJob = scope.launch {
            if (loopGeneration != generation) return@launch
            try {
                // 从循环起点重新打开常规播放流
                closeResources()
                // Reopening at loopStartMs decodes and discards from the start of the file. With
                // no current file, the job ends after closing resources.
                val stream = recreateAudioInputStream(loopStartMs) ?: return@launch
                val line = AudioSystem.getSourceDataLine(currentTargetFormat)
                line.open(currentTargetFormat)
                synchronized(lineLock) {
                    audioInputStream = stream
                    sourceDataLine = line
                    resetSonic()
                }
                applyVolumeToLine()
                _position.value = loopStartMs
                resetPositionBase(loopStartMs)
                updateState(PlaybackState.READY)
                // Only fallbackToRegularLoop passes autoPlay.
                if (autoPlay) {
                    isPaused = false
                    startPlayback()
                    updateState(PlaybackState.PLAYING)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                PlatformLog.e(TAG_LOOP, "恢复常规播放失败: currentFile=$currentFilePath", e)
            }
        }
    }

    private fun decodeLoopPcm(filePath: String, startMs: Long, endMs: Long): ByteArray {
        val durationMs = (endMs - startMs).coerceAtLeast(0)
        // An end at or before the start gives an empty array, which playLooping treats as a
        // failure.
        if (durationMs <= 0) return ByteArray(0)

        return try {
            val sourceStream = openAudioInputStream(filePath)
            val sourceFormat = sourceStream.format
            currentChannels = sourceFormat.channels.coerceAtLeast(1)
            _channelCount.value = currentChannels
            currentTargetFormat = AudioFormat(TARGET_SAMPLE_RATE, 16, currentChannels, true, false)
            val convertedStream = AudioSystem.getAudioInputStream(currentTargetFormat, sourceStream)
            val frameSize = 2L * currentChannels
            // If startMs is past the end, the read below gets nothing and the method returns an
            // empty array.
            convertedStream.discardToPosition(startMs)
            // Byte budget for the span: 2000 ms of stereo gives 2000 × 44100 × 4 / 1000 = 352800
            // bytes. Reading stops early at end of file or on a zero-byte read.
            val maxBytes = (durationMs * TARGET_SAMPLE_RATE_INT * frameSize / 1000).toInt()
            val out = ByteArrayOutputStream(maxBytes.coerceAtLeast(64))
            val buffer = ByteArray(4096)
            var totalRead = 0
            while (totalRead < maxBytes) {
                val toRead = minOf(buffer.size, maxBytes - totalRead)
                val read = convertedStream.read(buffer, 0, toRead)
                if (read <= 0) break
                out.write(buffer, 0, read)
                totalRead += read
            }
            try { convertedStream.close() } catch (_: Exception) {}
            try { sourceStream.close() } catch (_: Exception) {}
            val decoded = out.toByteArray()
            applyLoopFade(decoded)
            decoded
        } catch (e: Exception) {
            PlatformLog.e(TAG_LOOP, "decodeLoopPcm 失败: file=$filePath [$startMs,$endMs] currentFile=$currentFilePath", e)
            ByteArray(0)
        }
    }

    private fun applyLoopFade(pcm: ByteArray) {
        val frameSize = currentChannels * 2
        val frameCount = pcm.size / frameSize
        if (frameCount <= 1) return
        // The fade lasts 8 ms, which is 44100 × 8 / 1000 = 352 frames. It is capped at half the
        // clip so fade-in and fade-out never overlap; a 500-frame clip fades 250 frames at each
        // end.
        val fadeFrames = minOf(
            ((TARGET_SAMPLE_RATE_INT * LOOP_FADE_MS) / 1000).toInt(),
            frameCount / 2
        )
        if (fadeFrames <= 0) return

        val shorts = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Gains rise linearly from 0. The first frame at the head is silenced, and the same gains
        // applied backwards from the end silence the final frame.
        for (frame in 0 until fadeFrames) {
            val fadeIn = frame.toFloat() / fadeFrames
            val fadeOut = frame.toFloat() / fadeFrames
            for (channel in 0 until currentChannels) {
                val headIndex = frame * currentChannels + channel
                // Absolute put and get leave the buffer position alone, and the writes land
                // directly in pcm because the ShortBuffer wraps it.
                shorts.put(headIndex, (shorts.get(headIndex) * fadeIn).toInt().toShort())
                val tailIndex = (frameCount - 1 - frame) * currentChannels + channel
                shorts.put(tailIndex, (shorts.get(tailIndex) * fadeOut).toInt().toShort())
            }
        }
    }

    override fun setPitchSemitones(semitones: Float) {
        // Semitones become a frequency ratio of 2^(s/12): +12 gives 2.0, -12 gives 0.5 and 0 gives
        // 1.0. A ratio of exactly 1 together with speed 1 bypasses Sonic.
        currentPitch = 2.0.pow((semitones / 12.0f).toDouble()).toFloat()
        sonic?.setPitch(currentPitch)
    }

    override fun setTempoRatio(ratio: Float) {
        // The position base moves to the current source position before the speed changes. Frames
        // already played keep the old speed factor, and only later frames use the new one.
        val sourcePositionMs = currentSourcePositionMs(currentSpeed)
        resetPositionBase(sourcePositionMs)
        currentSpeed = ratio
        sonic?.setSpeed(currentSpeed)
    }

    override fun setVolume(volume: Float) {
        this.volume = volume.coerceIn(0f, 1f)
        applyVolumeToLine()
    }

    override fun setVocalGain(gain: Float) {
        val old = vocalGain
        // The gain is clamped to [0, 2] and read for each chunk by the write loops, so a change
        // applies from the next chunk.
        vocalGain = gain.coerceIn(0f, 2f)
        println("[VocalGain] $old -> $vocalGain, dualTrackMode=$dualTrackMode, channels=$currentChannels, state=${_state.value}")
    }

    override fun setAccompGain(gain: Float) {
        accompGain = gain.coerceIn(0f, 2f)
    }

    private fun applyVolumeToLine() {
        val line = sourceDataLine ?: return
        try {
            synchronized(lineLock) {
                // Lines without a MASTER_GAIN control keep their own gain; the stored volume is
                // applied again whenever a new line is opened.
                if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    val gainControl = line.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
                    val minGain = gainControl.minimum
                    val maxGain = gainControl.maximum
                    // Linear volume becomes decibels: 0.5 gives about -6.02 dB and 1.0 gives 0 dB,
                    // clamped to the control's range. A volume of 0 uses the minimum gain.
                    val dB = if (volume <= 0f) {
                        minGain
                    } else {
                        (20f * log10(volume)).coerceIn(minGain, maxGain)
                    }
                    gainControl.value = dB
                }
            }
        } catch (e: Exception) {
            println("DesktopPlayerEngine.applyVolumeToLine 失败: ${e.message}")
        }
    }

    override fun release() {
        // isReleased is set first so write loops and polling stop at their next check. The scope
        // itself is not cancelled.
        isReleased = true
        isPaused = false
        stopLoopInternal(restoreRegular = false)
        playbackJob?.cancel()
        playbackJob = null
        positionJob?.cancel()
        positionJob = null
        closeResources()
        _position.value = 0L
        _duration.value = 0L
        _channelCount.value = 0
        updateState(PlaybackState.IDLE)
    }

    // ========== 内部实现 ==========

    private fun closeResources() {
        // Clears everything tied to the current file: the stream and line become null, dual-track
        // mode is cleared and Sonic is dropped. Callers must install new ones and call resetSonic
        // before playback.
        synchronized(lineLock) {
            try {
                // Each close is guarded separately, so a failure on one does not stop the others
                // from being closed.
                sourceDataLine?.let { line ->
                    if (line.isRunning) line.stop()
                    if (line.isOpen) line.close()
                }
            } catch (e: Exception) {
                println("DesktopPlayerEngine 关闭 SourceDataLine 失败: ${e.message}")
            }
            try {
                audioInputStream?.close()
            } catch (e: Exception) {
                println("DesktopPlayerEngine 关闭 AudioInputStream 失败: ${e.message}")
            }
            try {
                accompAudioStream?.close()
            } catch (e: Exception) {
                println("DesktopPlayerEngine 关闭 accompAudioStream 失败: ${e.message}")
            }
            sourceDataLine = null
            audioInputStream = null
            accompAudioStream = null
            dualTrackMode = false
            sonic = null
        }
    }

    private fun startPlayback() {
        playbackJob?.cancel()
        playbackJob = scope.launch {
            // Buffers are allocated once per job: 4096 input bytes, 2048 shorts for Sonic input,
            // and 16384 shorts (32768 bytes) for Sonic output per read.
            val buffer = ByteArray(BUFFER_SIZE)
            val shortIn = ShortArray(BUFFER_SIZE / 2)
            val shortOut = ShortArray(BUFFER_SIZE * 4)
            val outBytes = ByteArray(shortOut.size * 2)
            try {
                while (isActive && !isReleased) {
                    if (isPaused) {
                        delay(10)
                        continue
                    }
                    // Reads take lineLock, so a seek or restart cannot swap or close the stream
                    // during a read. A missing stream reads as -1.
                    val read = synchronized(lineLock) {
                        audioInputStream?.read(buffer, 0, buffer.size) ?: -1
                    }
                    // A read of 0 is also handled as end of stream: what Sonic still holds and the
                    // line's queue are drained before COMPLETED.
                    if (read <= 0) {
                        flushSonicAndDrain(shortOut, outBytes)
                        // The isActive check means a job cancelled by seek or prepare during the
                        // drain does not report COMPLETED. It runs under lineLock, as does the
                        // seek's COMPLETED check, so a seek either cancels the job first or turns
                        // its COMPLETED back to READY.
                        synchronized(lineLock) {
                            if (isActive && !isReleased) {
                                updateState(PlaybackState.COMPLETED)
                            }
                        }
                        break
                    }
                    // In dual-track mode the accompaniment is mixed into the buffer in place, with
                    // both gains, before the shared processing.
                    if (dualTrackMode) {
                        mixDualTrack(buffer, read)
                    }
                    writeAudioChunk(buffer, read, shortIn, shortOut, outBytes)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                println("DesktopPlayerEngine 播放失败: ${e.message}")
            }
        }
    }

    private fun writeAudioChunk(buffer: ByteArray, read: Int, shortIn: ShortArray, shortOut: ShortArray, outBytes: ByteArray) {
        // Single-track audio gets its gain processing here; dual-track audio already had its gains
        // applied in mixDualTrack.
        if (!dualTrackMode) {
            vocalGainProcessor.applyVocalGain(buffer, read, currentChannels, vocalGain, accompGain)
        }
        // The limiter runs on every chunk before any pitch or speed change.
        playbackLimiter.process(buffer, read)
        writeChunkCount++
        if (writeChunkCount % 50 == 0L) {
            println("[writeAudioChunk] #$writeChunkCount read=$read pitch=$currentPitch speed=$currentSpeed")
        }
        val activeSonic = sonic
        // Sonic is bypassed when pitch and speed are both exactly 1, and chunks go straight to the
        // line.
        if (activeSonic != null && (currentPitch != 1.0f || currentSpeed != 1.0f)) {
            val numShorts = read / 2
            for (i in 0 until numShorts) {
                val lo = buffer[i * 2].toInt() and 0xFF
                val hi = buffer[i * 2 + 1].toInt()
                // Bytes are read little-endian: the low byte is masked to 0–255 and the high byte
                // keeps its sign.
                shortIn[i] = (hi shl 8 or lo).toShort()
            }
            // A short final read is copied into an exact-size array, because writeShortInput is
            // given the whole array.
            if (numShorts == shortIn.size) {
                activeSonic.writeShortInput(shortIn)
            } else {
                activeSonic.writeShortInput(shortIn.copyOfRange(0, numShorts))
            }
            var totalOutput = 0
            // Everything Sonic has ready is read now, at most shortOut.size shorts at a time, and
            // written before the next read from the stream.
            while (activeSonic.availableShortSamples() > 0) {
                val outRead = activeSonic.readShortOutput(shortOut)
                if (outRead <= 0) break
                for (i in 0 until outRead) {
                    val v = shortOut[i].toInt()
                    outBytes[i * 2] = (v and 0xFF).toByte()
                    outBytes[i * 2 + 1] = (v shr 8 and 0xFF).toByte()
                }
                writeToLine(outBytes, 0, outRead * 2)
                totalOutput += outRead
            }
            // Sonic 暂无输出时直接写原始数据
            if (totalOutput == 0) {
                writeToLine(buffer, 0, read)
            }
            return
        }
        writeToLine(buffer, 0, read)
    }

    private fun writeToLine(data: ByteArray, offset: Int, length: Int) {
        // The line is fetched and restarted under lineLock but written outside it. write blocks
        // until the line accepts the data, so seeks, pause and position reads can take the lock
        // while it waits.
        val line = synchronized(lineLock) {
            val current = sourceDataLine
            // A stopped line is started again here, which is why pausing relies on isPaused to
            // keep the write loops from calling this.
            if (current != null && !current.isRunning) {
                println("[writeToLine] line not running, restarting...")
                current.start()
            }
            current
        } ?: return
        try {
            val start = System.currentTimeMillis()
            line.write(data, offset, length)
            val elapsed = System.currentTimeMillis() - start
            if (elapsed > 50L) {
                println("[writeToLine] SLOW write: ${elapsed}ms len=$length running=${line.isRunning}")
            }
        } catch (e: Exception) {
            println("[writeToLine] write failed: ${e.message}")
        }
    }

    private fun flushSonicAndDrain(shortOut: ShortArray, outBytes: ByteArray) {
        val activeSonic = sonic
        if (activeSonic != null && (currentPitch != 1.0f || currentSpeed != 1.0f)) {
            // flushInput makes Sonic emit the input it still holds back, so that audio is played
            // before completion.
            activeSonic.flushInput()
            while (activeSonic.availableShortSamples() > 0) {
                val outRead = activeSonic.readShortOutput(shortOut)
                if (outRead <= 0) break
                for (i in 0 until outRead) {
                    val v = shortOut[i].toInt()
                    outBytes[i * 2] = (v and 0xFF).toByte()
                    outBytes[i * 2 + 1] = (v shr 8 and 0xFF).toByte()
                }
                synchronized(lineLock) {
                    sourceDataLine?.write(outBytes, 0, outRead * 2)
                }
            }
        }
        // drain blocks until all queued audio has played, and it runs under lineLock, so other
        // users of the lock wait until then.
        synchronized(lineLock) {
            sourceDataLine?.drain()
        }
    }

    private fun startPositionPolling() {
        positionJob?.cancel()
        // Every 16 ms the position derived from the line is published, and an event is emitted
        // only when the value changed.
        positionJob = scope.launch {
            while (isActive && !isReleased) {
                val posMs = currentSourcePositionMs(currentSpeed)
                if (_position.value != posMs) {
                    _position.value = posMs
                    _events.tryEmit(PlaybackEvent.PositionChanged(posMs))
                }
                delay(POSITION_POLL_INTERVAL_MS)
            }
        }
    }

    /** 由已播放帧数换算源文件位置（已播放时长乘以当前速度） */
    private fun currentSourcePositionMs(speed: Float): Long = synchronized(lineLock) {
        // Example: a base of 10000 ms at frame 88200 with the line now at frame 132300 gives 44100
        // frames = 1000 ms, times speed 1.5, so 11500 ms. Without a line the base frame is used,
        // which gives positionBaseMs.
        val framePosition = sourceDataLine?.longFramePosition ?: positionBaseFrames
        // Clamped so that a counter below the base never moves the position backwards.
        val playedFrames = (framePosition - positionBaseFrames).coerceAtLeast(0L)
        positionBaseMs + (playedFrames * 1000.0 / TARGET_SAMPLE_RATE_INT * speed).toLong()
    }

    private fun resetPositionBase(positionMs: Long) {
        synchronized(lineLock) {
            // With no line, the base frame is 0.
            positionBaseFrames = sourceDataLine?.longFramePosition ?: 0L
            positionBaseMs = positionMs
        }
    }

    /**
     * Returns null when no file is prepared. Otherwise the new stream is positioned by decoding
     * and discarding from the start, so the cost grows with positionMs.
     */
    private fun recreateAudioInputStream(positionMs: Long): AudioInputStream? {
        val filePath = currentFilePath ?: return null
        val input = openAudioInputStream(filePath)
        val converted = AudioSystem.getAudioInputStream(currentTargetFormat, input)
        converted.discardToPosition(positionMs)
        return converted
    }

    /**
     * Returns null outside dual-track playback, where accompFilePath is null.
     */
    private fun recreateAccompAudioInputStream(positionMs: Long): AudioInputStream? {
        val filePath = accompFilePath ?: return null
        val input = openAudioInputStream(filePath)
        val converted = AudioSystem.getAudioInputStream(currentTargetFormat, input)
        converted.discardToPosition(positionMs)
        return converted
    }

    private fun mixDualTrack(buffer: ByteArray, read: Int) {
        if (writeChunkCount % 50 == 0L) {
            println("[DIAG] mixDualTrack called: vocalGain=$vocalGain accompGain=$accompGain")
        }
        // A new accompaniment buffer is allocated for each chunk, sized to match the vocal read.
        val accompBuffer = ByteArray(read)
        val accompRead = synchronized(lineLock) {
            // The return inside the inline synchronized block leaves mixDualTrack itself. Without
            // an accompaniment stream, the vocal chunk is passed on with no mixing or gain.
            val stream = accompAudioStream ?: return
            var total = 0
            // Reads repeat until the accompaniment matches the vocal length or ends. If it ends
            // early, the rest of the chunk is mixed with silence.
            while (total < read) {
                val n = stream.read(accompBuffer, total, read - total)
                if (n < 0) break
                total += n
            }
            total
        }
        val numShorts = read / 2
        val vg = vocalGain
        val ag = accompGain
        for (i in 0 until numShorts) {
            val vocalLo = buffer[i * 2].toInt() and 0xFF
            val vocalHi = buffer[i * 2 + 1].toInt()
            val vocal = (vocalHi shl 8 or vocalLo).toShort().toFloat()
            val accomp = if (i < accompRead / 2) {
                val accompLo = accompBuffer[i * 2].toInt() and 0xFF
                val accompHi = accompBuffer[i * 2 + 1].toInt()
                (accompHi shl 8 or accompLo).toShort().toFloat()
            } else {
                0f
            }
            // Mixing clamps to the 16-bit range; for example, vocal 20000 × 0.8 + accomp 20000 ×
            // 1.0 = 36000 becomes 32767.
            val mixed = (vocal * vg + accomp * ag).coerceIn(-32768f, 32767f).toInt()
            buffer[i * 2] = (mixed and 0xFF).toByte()
            buffer[i * 2 + 1] = (mixed shr 8 and 0xFF).toByte()
        }
    }

    private fun updateState(newState: PlaybackState) {
        val oldState = _state.value
        // A repeated state emits nothing, so listeners see only changes.
        if (oldState == newState) return
        _state.value = newState
        _events.tryEmit(PlaybackEvent.StateChanged(newState))
        when (newState) {
            PlaybackState.PLAYING -> {
                // Position polling runs only during regular PLAYING. A sentence loop sets the
                // position from runLoopWrite, and every other state stops polling.
                if (!loopActive) {
                    startPositionPolling()
                }
            }
            else -> {
                positionJob?.cancel()
                positionJob = null
            }
        }
    }

    companion object {
        /**
         * All output is converted to 44.1 kHz, and the position and byte arithmetic throughout the
         * engine uses this rate.
         */
        private const val TARGET_SAMPLE_RATE = 44100f
        private const val TARGET_SAMPLE_RATE_INT = 44100L
        /**
         * 4096 bytes are 1024 stereo or 2048 mono frames, about 23 ms or 46 ms at 44.1 kHz.
         */
        private const val BUFFER_SIZE = 4096
        private const val POSITION_POLL_INTERVAL_MS = 16L
        private const val LOOP_FADE_MS = 8L
        private const val TAG_LOOP = "LoopPlayback"
    }
}
