/*
 * Captures microphone audio through Java Sound into an in-memory byte buffer and hands it back as
 * mono float PCM with the sample rate actually used. start opens a line at the first rate that
 * works, then starts a daemon thread that copies each read into audioBytes under the object's
 * lock. stop and cancel clear the volatile flag, wait a bounded time for that thread, and snapshot
 * the bytes. The thread, not the caller, stops and closes the line when its loop ends. start and
 * stop must alternate; calling either twice in a row fails its check.
 */
package com.zenvibex.audio.practice

import com.zenvibex.core.platform.PlatformLog
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

class DesktopPracticeMicRecorder : PracticeMicRecorder {

    /**
     * Holds raw signed 16-bit little-endian mono samples; the record thread writes and callers
     * read or reset it only inside synchronized(this).
     */
    private val audioBytes = ByteArrayOutputStream()
    private var targetLine: TargetDataLine? = null
    private var recordThread: Thread? = null
    private var actualSampleRate: Int = 0

    @Volatile
    private var recording = false

    override val isRecording: Boolean get() = recording

    override fun start() {
        check(!recording) { "录音已在进行" }

        // Opened before taking the lock; if no rate works this throws and no field has changed.
        val (sampleRate, line) = openLine()

        synchronized(this) {
            // stop does not clear the buffer, so bytes from the previous take are dropped here.
            audioBytes.reset()
            targetLine = line
            actualSampleRate = sampleRate
            recording = true
            recordThread = Thread({ recordLoop(line) }, THREAD_NAME).apply {
                isDaemon = true
                start()
            }
        }
    }

    override fun stop(): PracticeRecording {
        check(recording) { "没有进行中的录音" }

        // The rate is read after finishing, but only start writes actualSampleRate, so it still
        // matches these samples.
        val pcm = finishRecording()
        return PracticeRecording(
            pcm = pcm,
            sampleRate = actualSampleRate,
        )
    }

    override fun cancel() {
        if (!recording) return
        // The converted samples are discarded; cancel needs only the thread stopped and the buffer
        // emptied.
        finishRecording()
        synchronized(this) {
            audioBytes.reset()
        }
    }

    private fun recordLoop(line: TargetDataLine) {
        val buffer = ByteArray(READ_BUFFER_BYTES)
        try {
            // The flag is checked once per read; a full 4096-byte read is 2048 samples, about 46
            // ms at 44100 Hz.
            while (recording) {
                val read = line.read(buffer, 0, buffer.size)
                if (read > 0) {
                    synchronized(this) {
                        audioBytes.write(buffer, 0, read)
                    }
                }
            }
        } catch (e: Exception) {
            // Logs only when recording was still on, so an error caused by a stop already under
            // way stays quiet.
            if (recording) {
                PlatformLog.w(TAG, "录音线程中断: ${e.message}")
                recording = false
            }
        } finally {
            // Each call is wrapped so a failing stop still lets close run; finishRecording only
            // drops its reference to the line.
            runCatching { line.stop() }
            runCatching { line.close() }
        }
    }

    private fun finishRecording(): FloatArray {
        recording = false
        // The join is capped at 2000 ms; if the thread is still inside a read, the snapshot holds
        // only what was written so far.
        recordThread?.also { thread ->
            runCatching { thread.join(JOIN_TIMEOUT_MS) }
        }
        recordThread = null
        targetLine = null

        val bytes: ByteArray
        synchronized(this) {
            bytes = audioBytes.toByteArray()
        }
        return bytesToMonoFloat(bytes)
    }

    private fun openLine(): Pair<Int, TargetDataLine> {
        var lastError: Exception? = null
        // Tries 44100 Hz and then 48000 Hz; the chosen rate is returned with the line so stop can
        // report it.
        for (rate in PREFERRED_SAMPLE_RATES) {
            try {
                val format = AudioFormat(
                    rate.toFloat(),
                    RECORD_BITS,
                    RECORD_CHANNELS,
                    true,
                    false,
                )
                val info = DataLine.Info(TargetDataLine::class.java, format)
                // An unsupported format is skipped without setting lastError, so lastError can be
                // null in the exception below.
                if (!AudioSystem.isLineSupported(info)) continue

                val line = AudioSystem.getLine(info) as TargetDataLine
                line.open(format)
                line.start()
                return rate to line
            } catch (e: Exception) {
                lastError = e
                PlatformLog.w(TAG, "采样率 ${rate}Hz 打开失败: ${e.message}")
            }
        }
        throw PracticeRecorderException(
            "麦克风不可用（44.1kHz/48kHz mono 16-bit 均无法打开）",
            lastError,
        )
    }

    private fun bytesToMonoFloat(bytes: ByteArray): FloatArray {
        val shortBuffer = ByteBuffer.wrap(bytes)
            .order(ByteOrder.LITTLE_ENDIAN)
        // Integer division drops a trailing odd byte, e.g. 4097 bytes become 2048 samples.
        val sampleCount = bytes.size / BYTES_PER_SAMPLE
        val pcm = FloatArray(sampleCount)
        for (i in 0 until sampleCount) {
            // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
            pcm[i] = shortBuffer.short.toFloat() / SHORT_TO_FLOAT_SCALE
        }
        return pcm
    }

    private companion object {
        const val TAG = "PracticeMicRecorder"
        const val THREAD_NAME = "practice-mic-recorder"

        const val RECORD_BITS = 16
        const val RECORD_CHANNELS = 1
        const val BYTES_PER_SAMPLE = 2
        const val READ_BUFFER_BYTES = 4096
        const val JOIN_TIMEOUT_MS = 2000L
        const val SHORT_TO_FLOAT_SCALE = 32768f

        const val RATE_44100 = 44100
        const val RATE_48000 = 48000
        val PREFERRED_SAMPLE_RATES = intArrayOf(RATE_44100, RATE_48000)
    }
}
