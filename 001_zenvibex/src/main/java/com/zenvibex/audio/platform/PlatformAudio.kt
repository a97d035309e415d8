package com.zenvibex.audio.platform

/** Factory functions for platform-specific audio implementations. */
actual fun createAudioDecoder(): AudioDecoder = DesktopAudioDecoder()

actual fun createVocalSeparator(): VocalSeparator = OnnxVocalSeparator()

/**
 * Returns a new engine on each call; the caller owns it and must call release().
 */
actual fun createPlayerEngine(): PlayerEngine = DesktopPlayerEngine()

/** Voice conversion via ONNX. */
actual fun createVoiceConverter(): VoiceConverter = OnnxVoiceConverter()

/** Voice training. */
actual fun createVoiceTrainer(): VoiceTrainer = DesktopVoiceTrainer()
