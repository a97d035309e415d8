package com.zenvibex.audio.platform

import kotlinx.coroutines.flow.FlowCollector

/**
 * 把收到的 [VoiceEngineState] 交给 AssetDownloadCenter.mapEngineState，
 * 映射到 AssetDownloadCenter 的共享进度状态。
 */
internal object EngineStateCollector : FlowCollector<VoiceEngineState> {
    /**
     * Each state is mapped before emit returns, so the upstream flow waits for the mapping.
     */
    override suspend fun emit(value: VoiceEngineState) {
        AssetDownloadCenter.mapEngineState(value)
    }
}
