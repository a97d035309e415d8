/*
 * Lists the two voice-conversion engines with their display label and hint text, and maps each to
 * a converter: RVC_ONNX gets a plain OnnxVoiceConverter, and SOULX gets a SoulxVoiceConverter
 * wrapped in FallbackVoiceConverter with an OnnxVoiceConverter as its fallback.
 */
package com.zenvibex.audio.platform

/**
 * 变声引擎类型
 *
 * 两条管线都提供 [VoiceConverter.convert] / [VoiceConverter.convertBatch] 能力，
 * 但在质量/耗时上不同。
 *
 * - [RVC_ONNX]：ONNX 推理，速度优先。
 * - [SOULX]：质量优先，失败时回落到 [RVC_ONNX]。
 */
enum class VoiceEngineKind(val label: String, val hint: String) {
    RVC_ONNX(
        label = "RVC 实时档",
        hint = "ONNX 推理，30s 音频约 15-30s；试听/批量转换首选"
    ),
    SOULX(
        label = "SoulX 质量档",
        hint = "离线高质量渲染，30s 音频 GPU 约 7 分钟；失败自动回落 RVC"
    ),
}

fun createVoiceConverter(kind: VoiceEngineKind): VoiceConverter =
    when (kind) {
        VoiceEngineKind.RVC_ONNX -> OnnxVoiceConverter()
        VoiceEngineKind.SOULX -> FallbackVoiceConverter(
            primary = SoulxVoiceConverter(),
            fallback = OnnxVoiceConverter()
        )
    }
