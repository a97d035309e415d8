/*
 * Wraps two VoiceConverter engines so conversion keeps working when the primary fails. prepare
 * prepares the fallback only if the primary's prepare throws. convert uses the fallback when the
 * primary is not ready or throws ConversionException. The working engine's progress is mirrored
 * into this converter's own flow.
 */
package com.zenvibex.audio.platform

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 带兜底的声音转换器（装饰器）：
 *  - 任一引擎就绪即视为就绪；
 *  - 主引擎 [primary] 准备失败时记录原因并改为准备兜底引擎 [fallback]；
 *  - convert 抛出 [ConversionException] 时记录原因并切到 [fallback]，
 *    保证转换链路不被模型问题阻断。
 */
class FallbackVoiceConverter(
    private val primary: VoiceConverter,
    private val fallback: VoiceConverter,
) : VoiceConverter {

    private val _progress = MutableStateFlow<ConversionProgress>(ConversionProgress.Idle)
    override val progress: StateFlow<ConversionProgress> = _progress.asStateFlow()

    @Volatile
    var lastFallbackReason: String? = null
        private set

    override val isReady: Boolean
        get() = primary.isReady || fallback.isReady

    @Volatile
    private var modelDir: String? = null

    override suspend fun prepare(modelDir: String) {
        // Stored so convert can prepare the fallback later with the same directory.
        this.modelDir = modelDir
        // 主引擎准备失败时记录原因，再准备兜底引擎
        runCatching { primary.prepare(modelDir) }
            .onFailure {
                lastFallbackReason = "主引擎不可用：${it.message}"
                // This call sits outside runCatching, so a fallback failure escapes prepare.
                fallback.prepare(modelDir)
            }
    }

    override suspend fun convert(inputPath: String, pitchShift: Int): ConversionResult {
        // 主引擎准备失败（未就绪）时直接走兜底引擎
        if (!primary.isReady) return relayProgress(fallback) { fallback.convert(inputPath, pitchShift) }
        return try {
            relayProgress(primary) { primary.convert(inputPath, pitchShift) }
        } catch (e: ConversionException) {
            lastFallbackReason = e.message
            // If prepare was never called there is no directory, so the original
            // ConversionException is rethrown.
            if (!fallback.isReady) fallback.prepare(modelDir ?: throw e)
            relayProgress(fallback) { fallback.convert(inputPath, pitchShift) }
        }
    }

    /** 转换期间转发实际工作引擎的进度，结束时停在该引擎的最终进度。 */
    private suspend fun <T> relayProgress(engine: VoiceConverter, block: suspend () -> T): T = coroutineScope {
        // Collecting a StateFlow never completes, so this job must be cancelled or coroutineScope
        // would never return.
        val relay = launch { engine.progress.collect { _progress.value = it } }
        try {
            block()
        } finally {
            relay.cancel()
            // Copying the engine's final value after cancelling keeps an emission the relay missed
            // from being lost.
            _progress.value = engine.progress.value
        }
    }

    override suspend fun convertBatch(inputPaths: List<String>, pitchShift: Int): List<ConversionResult> {
        // Files are converted one after another, and each may fall back on its own.
        return inputPaths.map { convert(it, pitchShift) }
    }

    override fun release() {
        primary.release()
        fallback.release()
        _progress.value = ConversionProgress.Idle
    }
}
