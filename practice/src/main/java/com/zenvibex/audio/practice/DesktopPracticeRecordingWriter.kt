/*
 * Saves a practice take as a WAV file and returns its absolute path, writing into the given
 * directory or the recordings folder under the score store's default directory.
 */
package com.zenvibex.audio.practice

import java.io.File

class DesktopPracticeRecordingWriter(
    private val recordingsDir: File? = null,
) : PracticeRecordingWriter {

    override fun save(songName: String, sentenceIndex: Int, pcm: FloatArray, sampleRate: Int): String {
        val dir = recordingsDir
            ?: File(PracticeScoreStore.defaultDir(), RECORDINGS_DIR_NAME)
        val safeName = sanitizePracticeFileName(songName)
        // The millisecond timestamp keeps repeated takes of the same sentence from overwriting one
        // another.
        val fileName = "${safeName}_${sentenceIndex}_${System.currentTimeMillis()}.wav"
        val file = File(dir, fileName)
        PcmWavWriter.write(file.absolutePath, pcm, sampleRate)
        return file.absolutePath
    }

    companion object {
        const val RECORDINGS_DIR_NAME = "recordings"
    }
}
