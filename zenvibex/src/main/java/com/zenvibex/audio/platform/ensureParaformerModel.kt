/*
 * Ensures the Paraformer model under the shared models directory, returns ensureModel's String,
 * and writes each downloaded/total callback into id's Downloading status.
 */
package com.zenvibex.audio.platform

/** 确保 Paraformer 模型就绪，下载进度回写到集中状态里。 */
internal suspend fun ensureParaformerModel(id: String): String {
    val dir = AssetDownloadCenter.modelsDir
    return ParaformerModelDownloader.ensureModel(dir) { downloaded, total ->
        AssetDownloadCenter.update(id) {
            it.copy(status = AssetDownloadCenter.AssetStatus.Downloading(downloaded, total, -1L, -1L))
        }
    }
}
