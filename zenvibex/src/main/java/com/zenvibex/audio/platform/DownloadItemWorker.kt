package com.zenvibex.audio.platform

/**
 * 下载单个 item 的 Worker。
 * 输入：item.id；交给 [AssetDownloadCenter.downloadItem] 执行下载。
 */
internal class DownloadItemWorker(private val id: String) {
    suspend operator fun invoke() {
        // The whole download is delegated; this worker holds only the id.
        AssetDownloadCenter.downloadItem(id)
    }
}
