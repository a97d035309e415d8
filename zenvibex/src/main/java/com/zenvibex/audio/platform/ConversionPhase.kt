package com.zenvibex.audio.platform

/**
 * Stage tag carried by ConversionProgress.Running to say which step a conversion is in.
 */
enum class ConversionPhase {
    LOADING_MODEL,        // 模型加载
    DECODING_AUDIO,       // 音频解码 → DecodedAudio
    EXTRACTING_FEATURES,  // 特征计算
    EXTRACTING_PITCH,     // 音高提取
    SYNTHESIZING,         // 推理合成
    POST_PROCESSING,      // 后处理
    COMPLETED,
}
