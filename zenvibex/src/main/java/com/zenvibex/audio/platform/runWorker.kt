/*
 * Forwards to AssetDownloadCenter.worker, suspending until that call returns.
 */
package com.zenvibex.audio.platform

internal suspend fun runWorker() {
    AssetDownloadCenter.worker()
}
