/*
 * Keeps a fixed catalog of downloadable model and voice-engine assets as a StateFlow list, and
 * runs their installs one at a time in the background. enqueue marks items Queued and sends their
 * ids into an unbounded channel. A single lazily started worker drains that channel, running each
 * attempt under a watchdog that cancels the attempt when its progress timestamps go stale. Failed
 * attempts are re-sent to the tail of the channel until three attempts are used up; after that the
 * item is marked Failed and failureListener is called. Voice-engine state is collected separately
 * and mapped onto the engine and base-model entries. Every status change goes through update,
 * which also refreshes the stall timestamps.
 */
package com.zenvibex.audio.platform

import com.zenvibex.core.platform.PlatformLog
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 全局资源下载中心：把 AI 模型 / 语音引擎的下载、解压做成后台任务，
 * UI 订阅 [items] 展示进度与状态。
 *
 * - items 状态流：强类型状态，全局唯一真相源
 * - enqueue：批量排队，内部用 Channel 串行消费 —— 无论排队多少个，
 *   同一时间只会真正执行一个下载
 * - failureListener：所有重试耗尽后触发，由 UI 层处理
 */
object AssetDownloadCenter {

    /**
     * These ids link catalog entries, downloadItem branches and readyStatus branches. An asset
     * needs a matching branch in each of them. An id that is not in the catalog is ignored by
     * update and downloadItem, and readyStatus reports it as NotDownloaded.
     */
    private const val ID_HTD = "htdemucs"
    private const val ID_DFNET = "dfnet"
    private const val ID_VAD = "vad"
    private const val ID_VOSK_ZH = "vosk-zh"
    private const val ID_VOSK_EN = "vosk-en"
    private const val ID_PARAFORMER = "paraformer"
    private const val ID_ENGINE = "voice-engine"
    private const val ID_NC = "nc-base"

    // 强类型状态，UI 直接 .status 分支
    data class AssetItem(
        val id: String,
        val name: String,
        val description: String,
        val approxSize: String,
        val status: AssetStatus,
    )

    /**
     * Each item has exactly one status at a time, replaced as a whole via copy in update.
     */
    sealed class AssetStatus {
        data object Ready : AssetStatus()
        data object NotDownloaded : AssetStatus()
        data object Queued : AssetStatus()
        data class Downloading(val downloaded: Long, val total: Long, val speedBytesPerSec: Long, val etaSeconds: Long) :
            AssetStatus()
        /**
         * Totals of -1 are used by mapEngineState when base-model export has no measurable size.
         */
        data class Extracting(val processed: Long, val total: Long) : AssetStatus()
        data class Failed(val message: String) : AssetStatus()
    }

    // ==================== 目录：id+中文名+模型大小 ====================
    private val _items = MutableStateFlow(catalog())
    /**
     * Read-only view for the UI; all writes go through update on _items.
     */
    val items: StateFlow<List<AssetItem>> = _items.asStateFlow()

    /**
     * Every entry starts as NotDownloaded; init calls refresh right away to replace these with the
     * real on-disk state.
     */
    private fun catalog(): List<AssetItem> = listOf(
        AssetItem(
            ID_HTD, "人声分离模型",
            "伴奏/人声分离（K 歌核心功能）", "158MB",
            AssetStatus.NotDownloaded,
        ),
        AssetItem(
            ID_DFNET, "AI 降噪模型",
            "人声录制实时降噪", "37MB",
            AssetStatus.NotDownloaded,
        ),
        AssetItem(
            ID_VAD, "静音检测模型",
            "录制时自动跳过静音段（体积小，建议勾选）", "2MB",
            AssetStatus.NotDownloaded,
        ),
        AssetItem(
            ID_VOSK_ZH, "歌词识别（中文）",
            "跟唱评分逐字对齐（中文歌）", "42MB",
            AssetStatus.NotDownloaded,
        ),
        AssetItem(
            ID_VOSK_EN, "歌词识别（英文）",
            "跟唱评分逐字对齐（英文歌）", "128MB",
            AssetStatus.NotDownloaded,
        ),
        AssetItem(
            ID_PARAFORMER, "歌词识别（高级）",
            "识别更准的高级模型（解压后约 227MB）", "68MB",
            AssetStatus.NotDownloaded,
        ),
        AssetItem(
            ID_ENGINE, "嗓音训练引擎",
            "「AI 用我的声音唱」训练运行时", "881MB",
            // 状态在 init 里用 readyStatus() 刷新，初始值替换。
            AssetStatus.NotDownloaded,
        ),
        AssetItem(
            ID_NC, "嗓音转换底模",
            "嗓音转换所需的开源底模（依赖训练引擎）", "390MB",
            AssetStatus.NotDownloaded,
        ),
    )

    // 模型目录：跟用户主目录走
    val modelsDir: String
        get() = File(
            File(System.getProperty("user.home"), ".zenvibex"), "models"
        ).absolutePath

    // ==================== 队列 ====================
    // 生产消费 Channel（容量 MAX） + worker 协程串行：enqueue 入队即可立刻返回，
    // UI 上的 item 立刻切成 Queued。
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unbounded capacity means trySend from enqueue and handleFailure never fails for lack of
     * space, since nothing here closes the channel.
     */
    private val queue = Channel<String>(Channel.UNLIMITED)
    /**
     * Guards the worker launch so only one consumer ever drains the queue, which is what makes
     * downloads serial.
     */
    private val workerStarted = AtomicBoolean(false)

    // 已入队未完成的 id：防重复入队
    private val enqueued: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // 各模型最近一次下载尝试的累计次数（含首次），worker 失败后据此决定是排队重试还是最终失败
    private val attempts: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    // 各模型最近一次有进展（状态更新为 Downloading/Extracting）的时间戳（毫秒），0 表示尚无进展；
    // watchdog 据此判定卡死
    internal val lastProgressMs: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    /**
     * Attempts are numbered from 1, so with 3 attempts the first and second failures are re-queued
     * and the third becomes final.
     */
    private const val MAX_ATTEMPTS = 3
    /**
     * Used once an attempt has reported progress. Because the watchdog only wakes every 15 s, a
     * stall is detected between 45 and 60 s after the last progress.
     */
    private const val STALL_TIMEOUT_MS = 45_000L
    /**
     * Used while lastProgressMs is still 0, so an attempt that never reports progress gets ten
     * minutes from attemptStartMs.
     */
    private const val NO_CALLBACK_TIMEOUT_MS = 10 * 60 * 1000L
    private const val WATCHDOG_INTERVAL_MS = 15_000L
    private const val TAG = "AssetDownloadCenter"

    // 当前尝试的开始时间（毫秒）；一直没有进展时 watchdog 据此判定超时
    internal val attemptStartMs: ConcurrentHashMap<String, Long> = ConcurrentHashMap()

    // 重试耗尽后交给 failureListener 的失败详情；
    // stalled 标记此次尝试是否被停滞检测判死，文案里据此区分「卡死检测超时」和「真出错」。
    data class ResourceDownloadFailure(
        val id: String,
        val name: String,
        val attempt: Int,
        val maxAttempts: Int,
        val stalled: Boolean,
        val message: String,
        val stack: String,
    )

    // 待处理任务的入队顺序，供 UI 展示排队位置
    private val queueOrder: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()

    // 重试耗尽后的回调，由 UI 层注册
    var failureListener: ((ResourceDownloadFailure) -> Unit)? = null

    // 启动时后台订阅 VoiceEngineManager 状态、同步到 items
    init {
        // Engine state is refreshed before the catalog-wide refresh, so readyStatus for the engine
        // and base model reads current installation info.
        VoiceEngineManager.refresh()
        refresh()
        // This collector lives for the whole process on the IO scope, and every engine emission
        // rewrites the two engine-related entries.
        scope.launch {
            VoiceEngineManager.state.collect { state -> mapEngineState(state) }
        }
    }

    // 批量入队；同一 id 正在队列中直接跳过（不重复）
    fun enqueue(ids: Collection<String>) {
        // With an empty collection there is no work, so the worker is not started.
        if (ids.isEmpty()) return
        var any = false
        for (id in ids) {
            // add returns false for an id that is already pending, so duplicates never enter the
            // channel twice. The count resets only for new entries.
            if (enqueued.add(id)) {
                // 新任务：先标 Queued 等待状态，并清零尝试计数
                attempts[id] = 0
                update(id) { it.copy(status = AssetStatus.Queued) }
                queue.trySend(id)
                queueOrder.add(id)
                any = true
            }
        }
        // 懒启动 worker：只有确实插入了新任务才启动
        if (any && workerStarted.compareAndSet(false, true)) {
            // Runs only the first time any id is actually queued; later calls reuse the same
            // worker.
            scope.launch { worker() }
        }
    }

    /**
     * Suspends forever on the channel, handling one id at a time. Retries arrive through the same
     * channel, so they wait behind ids queued earlier.
     */
    internal suspend fun worker() {
        for (id in queue) {
            // 每次尝试都由 withStallWatch 监视停滞
            val attempt = (attempts[id] ?: 0) + 1
            attempts[id] = attempt
            attemptStartMs[id] = System.currentTimeMillis()
            // 0 tells the watchdog that no progress has arrived yet, so it should measure from the
            // attempt start.
            lastProgressMs[id] = 0L

            try {
                withStallWatch(id) { downloadItem(id) }
                // 下载 + 解压正常完成；条目此时仍是 Queued/Downloading/Extracting（refresh 会跳过），
                // 直接按本地状态更新
                update(id) { it.copy(status = readyStatus(id)) }
                attempts.remove(id)
                enqueued.remove(id)
                queueOrder.remove(id)
            } catch (e: CancellationException) {
                handleFailure(id, attempt, true, e.message ?: "下载停滞", null)
            } catch (e: Exception) {
                handleFailure(id, attempt, false, e.message ?: e.javaClass.simpleName, e)
            } finally {
                // 无论成败都清掉本次的进度时间戳
                lastProgressMs.remove(id)
                attemptStartMs.remove(id)
            }
        }
    }

    // 在子协程中执行下载，watchdog 定期检查进度；长时间无进展就取消下载，
    // 以 CancellationException 交给 worker 按停滞失败处理
    private suspend fun withStallWatch(id: String, block: suspend () -> Unit) {
        // supervisorScope lets the cancelled download fail without cancelling the watchdog or the
        // outer scope first; await then rethrows that failure to the worker.
        supervisorScope {
            val download = async { block() }
            val watchdog = launch {
                // Example: progress at t=0, checks at 15, 30, 45 and 60 s; only at 60 s is
                // now−last (60000) greater than 45000, so the download is cancelled then.
                while (true) {
                    delay(WATCHDOG_INTERVAL_MS)
                    val now = System.currentTimeMillis()
                    val last = lastProgressMs[id] ?: 0L
                    val start = attemptStartMs[id] ?: now
                    val stalled = if (last > 0L) {
                        now - last > STALL_TIMEOUT_MS
                    } else {
                        now - start > NO_CALLBACK_TIMEOUT_MS
                    }
                    if (stalled) {
                        // This message becomes the stall text that the worker passes to
                        // handleFailure.
                        download.cancel(CancellationException("下载长时间无进展"))
                        break
                    }
                }
            }
            try {
                download.await()
            } finally {
                // The scope waits for all children, so the endless watchdog has to be cancelled or
                // withStallWatch would never return.
                watchdog.cancel()
            }
        }
    }

    /** 失败处理：未到上限则排到队尾重试，否则标记 Failed 并通知 failureListener */
    private fun handleFailure(id: String, attempt: Int, stalled: Boolean, message: String, error: Exception?) {
        // Example: attempt 2 fails, 2 < 3, so the id is re-queued; attempt 3 fails and falls
        // through to the final branch.
        if (attempt < MAX_ATTEMPTS) {
            // 未到重试上限：重新标 Queued 并排到队尾
            PlatformLog.w(
                TAG, "资源下载失败，排到队尾重试 id=$id attempt=$attempt/$MAX_ATTEMPTS " +
                    "stalled=$stalled msg=$message",
            )
            update(id) { it.copy(status = AssetStatus.Queued) }
            // Goes to the channel tail, so any ids queued meanwhile run before this retry.
            queue.trySend(id)
            // Moving the id to the end keeps queueOrder matching the channel order shown in the
            // UI.
            queueOrder.remove(id)
            queueOrder.add(id)
            return
        }

        // 达到上限：标记 Failed 并通知 UI 层
        val name = _items.value.firstOrNull { it.id == id }?.name ?: id
        // Stall failures carry no exception, so their stack is empty; otherwise only the first 30
        // lines are kept.
        val stack = error?.stackTraceToString()?.lineSequence()?.take(30)?.joinToString("\n") ?: ""
        // For a stall on attempt 3 the text says it was auto-retried 2 times, because the first
        // attempt is not a retry.
        update(id) { it.copy(status = AssetStatus.Failed(
            if (stalled) "$message（已自动重试 ${attempt - 1} 次）" else message
        )) }
        PlatformLog.w(TAG, "资源下载最终失败 id=$id attempt=$attempt stalled=$stalled msg=$message")
        failureListener?.invoke(
            ResourceDownloadFailure(id, name, attempt, MAX_ATTEMPTS, stalled, message, stack)
        )
        // 清理状态，之后可重新 enqueue
        attempts.remove(id)
        enqueued.remove(id)
        queueOrder.remove(id)
    }

    // 当前排队顺序快照
    fun queueOrderSnapshot(): List<String> = queueOrder.toList()

    // 当前尝试次数（含首次），不在队列中为 0
    fun attemptOf(id: String): Int = attempts[id] ?: 0

    // 按 id 分派到各模型的下载实现
    internal suspend fun downloadItem(id: String) {
        when (id) {
            ID_ENGINE -> {
                // 下载/进度由 VoiceEngineManager.state 流同步到 items
                VoiceEngineManager.install()
                // install 结束后若状态为 Error 则抛出，交给 worker 重试
                val s = VoiceEngineManager.state.value
                // install's outcome is read from the state value afterwards; an Error becomes an
                // exception so the worker counts it as a failed attempt.
                if (s is VoiceEngineState.Error) throw IllegalStateException(s.message)
            }
            // The helper calls run on the IO dispatcher because they do blocking file and network
            // work.
            ID_HTD -> withContext(Dispatchers.IO) { downloadWithProgress(id) }
            ID_VAD -> withContext(Dispatchers.IO) { ensureVadModel() }
            ID_DFNET -> withContext(Dispatchers.IO) { ensureDeepFilterModels() }
            ID_PARAFORMER -> withContext(Dispatchers.IO) { ensureParaformerModel(id) }
            ID_VOSK_EN -> withContext(Dispatchers.IO) { ensureVoskEnModel(id) }
            ID_VOSK_ZH -> withContext(Dispatchers.IO) { ensureVoskZhModel(id) }
            ID_NC -> {
                // 依赖 voice-engine 已安装
                if (!VoiceEngineManager.isInstalled()) VoiceEngineManager.install()
                VoiceEngineManager.installNcModels()
                // installNcModels 结束后二次校验底模是否就绪
                if (!VoiceEngineManager.isNcReady()) {
                    val s = VoiceEngineManager.state.value
                    val err = (s as? VoiceEngineState.Error)?.message ?: "底模安装未完成"
                    throw IllegalStateException(err)
                }
            }
        }
    }

    /** 按本地实际状态刷新条目；ids 为空时刷新全部 */
    fun refresh(ids: Collection<String> = emptyList()) {
        // An empty argument means every catalog id.
        val targets = ids.ifEmpty { _items.value.map { it.id } }
        for (id in targets) {
            val item = _items.value.firstOrNull { it.id == id } ?: continue
            // 正在下载/Queued/解压中的条目不被 refresh 打断状态
            if (item.status is AssetStatus.Queued
                || item.status is AssetStatus.Downloading
                || item.status is AssetStatus.Extracting) continue
            update(id) { it.copy(status = readyStatus(id)) }
        }
    }

    /**
     * Checks local files or installation state on every call; nothing is cached.
     */
    private fun readyStatus(id: String): AssetStatus = when (id) {
        ID_ENGINE -> if (VoiceEngineManager.isInstalled()) AssetStatus.Ready else AssetStatus.NotDownloaded
        ID_HTD -> if (ModelDownloader(modelsDir).isDownloaded) AssetStatus.Ready else AssetStatus.NotDownloaded
        ID_VAD -> if (VoiceActivityDetector.isReady(modelsDir)) AssetStatus.Ready else AssetStatus.NotDownloaded
        ID_DFNET -> if (DeepFilterNetSuppressor.findLocalModels(modelsDir) != null) AssetStatus.Ready else AssetStatus.NotDownloaded
        ID_PARAFORMER -> if (ParaformerModelDownloader.isReady(modelsDir)) AssetStatus.Ready else AssetStatus.NotDownloaded
        ID_VOSK_EN -> if (VoskModelDownloader.isReady(modelsDir, "en")) AssetStatus.Ready else AssetStatus.NotDownloaded
        ID_VOSK_ZH -> if (VoskModelDownloader.isReady(modelsDir, "zh")) AssetStatus.Ready else AssetStatus.NotDownloaded
        ID_NC -> if (VoiceEngineManager.isNcReady()) AssetStatus.Ready else AssetStatus.NotDownloaded
        else -> AssetStatus.NotDownloaded
    }

    /**
     * Splits one engine state into a pair of statuses, one for the engine entry and one for the
     * base-model entry.
     */
    internal fun mapEngineState(state: VoiceEngineState) {
        // 检测中不改动条目
        if (state is VoiceEngineState.Checking) return
        // 把引擎状态拆成「训练引擎」与「底模」两个条目的状态
        val (engineStatus: AssetStatus, ncStatus: AssetStatus) = when (state) {
            is VoiceEngineState.Checking -> return
            VoiceEngineState.NotInstalled ->
                AssetStatus.NotDownloaded to AssetStatus.NotDownloaded
            is VoiceEngineState.Downloading ->
                AssetStatus.Downloading(state.downloadedBytes, state.totalBytes,
                    state.speedBytesPerSec, state.etaSeconds) to AssetStatus.NotDownloaded
            is VoiceEngineState.Extracting ->
                AssetStatus.Extracting(state.extractedBytes, state.totalBytes) to AssetStatus.NotDownloaded
            is VoiceEngineState.NcModelsMissing ->
                AssetStatus.Ready to AssetStatus.NotDownloaded
            is VoiceEngineState.NcDownloading ->
                AssetStatus.Ready to AssetStatus.Downloading(state.downloadedBytes,
                    state.totalBytes, state.speedBytesPerSec, state.etaSeconds)
            VoiceEngineState.NcExporting ->
                AssetStatus.Ready to AssetStatus.Extracting(-1, -1)
            VoiceEngineState.Ready ->
                AssetStatus.Ready to AssetStatus.Ready
            is VoiceEngineState.Error ->
                if (VoiceEngineManager.isInstalled()) {
                    // 引擎已安装：失败归到底模
                    AssetStatus.Ready to AssetStatus.Failed(state.message)
                } else {
                    // 未安装过的安装失败，底模一起置 NotDownloaded
                    AssetStatus.Failed(state.message) to AssetStatus.NotDownloaded
                }
        }
        // 底模的尝试里先装引擎时，引擎的下载/解压进度也算底模有进展，免得 watchdog 把底模判为停滞
        if (engineStatus is AssetStatus.Downloading || engineStatus is AssetStatus.Extracting) {
            // computeIfPresent only touches the key while a base-model attempt is running, because
            // the worker sets it at the start and removes it at the end.
            lastProgressMs.computeIfPresent(ID_NC) { _, _ -> System.currentTimeMillis() }
        }
        // Each non-Checking emission overwrites both entries, whatever status they held before.
        update(ID_ENGINE) { it.copy(status = engineStatus) }
        update(ID_NC) { it.copy(status = ncStatus) }
    }

    /**
     * An id that is not in the list leaves the list unchanged.
     */
    internal fun update(id: String, transform: (AssetItem) -> AssetItem) {
        // 原子地读改写：进度回调、引擎状态收集与 enqueue 可能并发更新
        _items.update { items -> items.map { existing ->
            if (existing.id == id) {
                val next = transform(existing)
                // Downloading/Extracting 状态更新视为任务有进展，刷新停滞检测时间戳
                if (next.status is AssetStatus.Downloading || next.status is AssetStatus.Extracting) {
                    // Any progress status, whether it comes from a download helper or from
                    // mapEngineState, counts as progress for that id's watchdog.
                    lastProgressMs[id] = System.currentTimeMillis()
                }
                next
            } else existing
        } }
    }
}
