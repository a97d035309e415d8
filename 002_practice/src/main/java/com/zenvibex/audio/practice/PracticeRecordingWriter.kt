package com.zenvibex.audio.practice

/**
 * One call stores one sentence's PCM for a song.
 */
interface PracticeRecordingWriter {
    /**
     * @return 写入的文件路径
     */
    fun save(songName: String, sentenceIndex: Int, pcm: FloatArray, sampleRate: Int): String
}
