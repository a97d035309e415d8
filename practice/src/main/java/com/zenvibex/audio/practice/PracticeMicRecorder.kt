/*
 * Microphone capture contract: start, then either stop to get PCM or cancel.
 */
package com.zenvibex.audio.practice

interface PracticeMicRecorder {
    fun start()

    fun stop(): PracticeRecording

    fun cancel()

    val isRecording: Boolean
}
