/*
 * Runs a ModelDownloader on the shared models directory and writes every progress callback into
 * the Downloading status of asset id.
 */
package com.zenvibex.audio.platform

/**
 * 包装 ModelDownloader.download，把进度回写到集中状态里。
 */
internal suspend fun downloadWithProgress(id: String) {
    val dl = ModelDownloader(AssetDownloadCenter.modelsDir)
    dl.download { downloaded, total, speed, eta ->
        AssetDownloadCenter.update(id) {
            it.copy(status = AssetDownloadCenter.AssetStatus.Downloading(downloaded, total, speed, eta))
        }
    }
}
