/*
 * Hands VAD model setup to VoiceActivityDetector with the shared models directory.
 */
package com.zenvibex.audio.platform

internal suspend fun ensureVadModel(): String =
    VoiceActivityDetector.ensureModel(AssetDownloadCenter.modelsDir)
