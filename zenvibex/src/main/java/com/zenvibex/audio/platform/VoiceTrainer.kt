package com.zenvibex.audio.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * Cross-platform voice trainer: records reference audio and trains a speaker model from it.
 */
interface VoiceTrainer {
    /**
     * As a StateFlow it always holds a value, so a new collector gets the latest training progress
     * at once.
     */
    val trainingProgress: StateFlow<TrainingProgress>
    /**
     * These are plain values, not flows, so changes are not pushed to observers; read them when
     * needed.
     */
    val isRecording: Boolean
    val isTraining: Boolean

    /**
     * Record audio from microphone.
     * @param outputPath   Path to write the recorded file.
     */
    fun startRecording(outputPath: String)

    /** Stop recording and return the recorded file path. */
    fun stopRecording(): String

    /**
     * Train a model with the given reference audio.
     * @param audioPath      Path to recorded audio
     * @param speakerName    Human-readable name for the speaker
     * @param modelDir       Directory to save model files
     * @param epochs         Number of training epochs
     */
    suspend fun train(
        audioPath: String,
        speakerName: String,
        modelDir: String,
        epochs: Int = 20
    )

    fun release()

    companion object {
        /** Factory that returns the platform-specific implementation. */
        fun create(): VoiceTrainer = createVoiceTrainer()
    }
}
