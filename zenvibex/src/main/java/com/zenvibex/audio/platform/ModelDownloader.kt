/*
 * Fetches one fixed ONNX model file into modelDir, reports progress through a callback and deletes
 * it on request. download returns early when isDownloaded accepts the file already on disk.
 * Otherwise it hands the sources, chunk count and expected hash to EnginePackageDownloader, which
 * writes modelFile. A TrainingException from that step is rethrown as SeparationException.
 * modelFile is rebuilt from modelDir on each access.
 */
package com.zenvibex.audio.platform

import java.io.File

/**
 * 模型下载器：负责模型的下载 / 缓存 / 删除。
 *
 * 优先走自建镜像，Hugging Face 原站作为备用，下载完成后使用固定 SHA-256 校验。
 */
class ModelDownloader(
    private val modelDir: String,
    private val sources: List<String> = DEFAULT_SOURCES,
    private val expectedSha256: String = DEFAULT_SHA256,
    private val chunkCount: Int = DEFAULT_CHUNK_COUNT,
) {

    companion object {
        const val MODEL_FILENAME = "htdemucs_ft_vocals_fp16weights.onnx"

        private val DEFAULT_SOURCES = listOf(
            "https://dl.models-mirror.example/dl/models/$MODEL_FILENAME",
            "https://huggingface.co/StemSplitio/htdemucs-ft-vocals-onnx/resolve/main/$MODEL_FILENAME",
        )
        private const val DEFAULT_SHA256 = "0cbe651f535415c9d26a7bb614f7d322dd5a080fa0298f2e50f478030a994dce"
        private const val DEFAULT_CHUNK_COUNT = 4
        private const val LEGACY_TMP_SUFFIX = ".tmp"
        const val EXPECTED_MODEL_SIZE = 165_612_636L
    }

    val modelFile: File get() = File(modelDir, MODEL_FILENAME)

    /** 模型大小在预期值 ±1% 内认为已下载成功 */
    val isDownloaded: Boolean
        get() {
            if (!modelFile.exists()) return false
            val size = modelFile.length()
            // Integer math gives a window of 163,956,509 to 167,268,762 bytes. Only the size is
            // checked, so a file in this range is accepted without being hashed again.
            return size >= EXPECTED_MODEL_SIZE * 99 / 100 &&
                size <= EXPECTED_MODEL_SIZE * 101 / 100
        }

    /** 下载模型并校验 SHA-256。onProgress(已下载, 总大小, 速度, 剩余秒数) */
    fun download(onProgress: (Long, Long, Long, Long) -> Unit = { _, _, _, _ -> }) {
        // When the model is already present, the callback gets one tick with downloaded equal to
        // total and zero speed and ETA.
        if (isDownloaded) {
            onProgress(modelFile.length(), modelFile.length(), 0L, 0L)
            return
        }

        File(modelDir).mkdirs()
        // This clears a leftover file that uses the legacy .tmp name. If no such file exists,
        // delete just returns false.
        File(modelDir, "$MODEL_FILENAME$LEGACY_TMP_SUFFIX").delete()

        val pkgDownloader = EnginePackageDownloader(
            sources,
            { state ->
                onProgress(state.downloadedBytes, state.totalBytes, state.speedBytesPerSec, state.etaSeconds)
            },
            chunkCount,
        )
        try {
            pkgDownloader.downloadVerified(modelFile, expectedSha256)
        } catch (e: TrainingException) {
            throw SeparationException("模型下载失败: ${e.message}", e)
        }
        // The last tick reports the real size on disk as both downloaded and total, with speed and
        // ETA set to zero.
        onProgress(modelFile.length(), modelFile.length(), 0L, 0L)
    }

    /** 删除模型释放空间 */
    fun delete() {
        modelFile.delete()
        File(modelDir, "$MODEL_FILENAME$LEGACY_TMP_SUFFIX").delete()
    }
}
