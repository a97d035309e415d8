/*
 * Finds the WAV recorded for a practice attempt. It first tries the attempt's stored path, then
 * scans the recordings directory for files named song_index_timestamp.wav. Among files for the
 * same sanitized song and sentence index, the one whose timestamp is nearest the attempt wins, but
 * only within 10 seconds. Any file found is read and rejected if it is empty or silent.
 */
package com.zenvibex.audio.practice

import java.io.File
import kotlin.math.abs

object PracticeRecordingLocator {
    private const val PEAK_SILENCE_THRESHOLD = 0.01f
    private val FILE_NAME_REGEX = Regex("""^(.*)_(\d+)_(\d{13})\.wav$""")
    private const val RECORDINGS_DIR_NAME = "recordings"
    private const val TIMESTAMP_TOLERANCE_MS = 10_000L

    fun resolve(
        songName: String,
        attempt: PracticeAttempt,
        referencePcm: FloatArray,
        recordingsDir: File? = null
    ): PcmWavReader.WavPcm? {
        val recordingPath = attempt.recordingPath
        if (recordingPath != null) {
            val exact = File(recordingPath)
            if (exact.exists()) {
                val wav = PcmWavReader.read(recordingPath)
                // An existing exact path is final: an invalid file there returns null rather than
                // falling back to the directory scan.
                return if (isValid(wav, referencePcm)) wav else null
            }
        }

        val dir = recordingsDir ?: File(PracticeScoreStore.defaultDir(), RECORDINGS_DIR_NAME)
        val files = dir.listFiles() ?: return null

        val safeSong = sanitizePracticeFileName(songName)
        val candidate = files
            .mapNotNull { file ->
                val m = FILE_NAME_REGEX.matchEntire(file.name) ?: return@mapNotNull null
                val (song, index, ts) = m.destructured
                if (song == safeSong && index.toInt() == attempt.sentenceIndex) {
                    file to ts.toLong()
                } else null
            }
            .minByOrNull { (_, ts) -> abs(ts - attempt.timestampMs) }
            ?: return null

        if (abs(candidate.second - attempt.timestampMs) > TIMESTAMP_TOLERANCE_MS) return null
        val wav = PcmWavReader.read(candidate.first.absolutePath)
        return if (isValid(wav, referencePcm)) wav else null
    }

    private fun isValid(wav: PcmWavReader.WavPcm?, referencePcm: FloatArray): Boolean {
        if (wav == null || wav.monoPcm.isEmpty()) return false
        // Silence check
        val peak = wav.monoPcm.maxOf { abs(it) }
        // A peak amplitude at or below 0.01 is treated as silence.
        if (peak <= PEAK_SILENCE_THRESHOLD) return false
        return true
    }
}
