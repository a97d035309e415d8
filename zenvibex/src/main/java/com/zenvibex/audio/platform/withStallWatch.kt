/*
 * Runs one attempt as a supervisorScope child and checks it every 15 s, cancelling it when
 * progress has been silent over 45 s, or after 10 minutes with no progress.
 */
package com.zenvibex.audio.platform

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.supervisorScope

// ─── 单次尝试的停滞/超时看门狗 ───
// 出过进度后，45s 无进度更新判停滞；
// 从未出过进度时，整次尝试超过 10 分钟判停滞。
private const val STALL_CHECK_INTERVAL_MS = 15_000L
private const val STALL_TIMEOUT_MS = 45_000L        // 无进度更新判停滞
private const val ATTEMPT_TIMEOUT_MS = 600_000L     // 从未有进度时的单次尝试上限

/**
 * 跑一次 [block]；有进度时监测停滞（STALL_TIMEOUT_MS 无进度更新），
 * 尚无进度时超过 ATTEMPT_TIMEOUT_MS 判停滞。用 supervisorScope 隔离异常，
 * 取消只作用于本次尝试的子任务。
 */
internal suspend fun withStallWatch(id: String, block: suspend () -> Unit) = supervisorScope {
    val work = async { block() }
    // Without a recorded start time, the 10-minute limit counts from this call.
    val attemptStart = AssetDownloadCenter.attemptStartMs[id] ?: System.currentTimeMillis()
    while (work.isActive) {
        delay(STALL_CHECK_INTERVAL_MS)
        val last = AssetDownloadCenter.lastProgressMs[id] ?: 0L
        val now = System.currentTimeMillis()
        // With last progress at 100000 ms and now at 150000 ms, the 50 s of silence exceeds 45 s,
        // so stalled.
        val stalled = (last > 0L && now - last > STALL_TIMEOUT_MS) ||
                      (last == 0L && now - attemptStart > ATTEMPT_TIMEOUT_MS)
        if (stalled) {
            val reason = if (last > 0L) "进度停止超过 ${STALL_TIMEOUT_MS / 1000} 秒"
                         else "整次尝试超过 ${ATTEMPT_TIMEOUT_MS / 60000} 分钟无响应"
            work.cancel(CancellationException("下载停滞：$reason"))
            break
        }
    }
    // Rethrows the child's failure or the stall cancellation to the caller.
    work.await()
}
