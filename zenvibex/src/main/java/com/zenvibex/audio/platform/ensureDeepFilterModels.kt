package com.zenvibex.audio.platform

/** DeepFilterNet 降噪模型。 */
internal suspend fun ensureDeepFilterModels(): String =
    DeepFilterNetSuppressor.ensureModels(AssetDownloadCenter.modelsDir)
