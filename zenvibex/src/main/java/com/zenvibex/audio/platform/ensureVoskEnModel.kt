/*
 * Ensures the "en" Vosk model under the shared models directory, writing each downloaded/total
 * callback into id's Downloading status.
 */
package com.zenvibex.audio.platform

/** 确保 Vosk 英文模型就绪，下载进度回写到集中状态里。 */
internal suspend fun ensureVoskEnModel(id: String): String {
    val dir = AssetDownloadCenter.modelsDir
    return VoskModelDownloader.ensureModel(dir, "en") { downloaded, total ->
        AssetDownloadCenter.update(id) {
            it.copy(status = AssetDownloadCenter.AssetStatus.Downloading(downloaded, total, -1L, -1L))
        }
    }
}
