package com.zenvibex.audio.platform

fun createVoiceConverter(kind: VoiceEngineKind): VoiceConverter =
    when (kind) {
        VoiceEngineKind.RVC_ONNX -> OnnxVoiceConverter()
        VoiceEngineKind.SOULX -> FallbackVoiceConverter(
            primary = SoulxVoiceConverter(),
            fallback = OnnxVoiceConverter()
        )
    }
