package com.zenvibex.audio.platform

/** Factory functions for platform-specific audio implementations. */
fun createAudioDecoder(): AudioDecoder = DesktopAudioDecoder()

fun createVocalSeparator(): VocalSeparator = OnnxVocalSeparator()

/**
 * Returns a new engine on each call; the caller owns it and must call release().
 */
fun createPlayerEngine(): PlayerEngine = DesktopPlayerEngine()

/** Voice conversion via ONNX. */
fun createVoiceConverter(): VoiceConverter = OnnxVoiceConverter()

/** Voice training. */
fun createVoiceTrainer(): VoiceTrainer = DesktopVoiceTrainer()
