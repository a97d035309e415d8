/*
 * Keeps a list of voice conversion jobs in a state flow and runs them one at a time on a single
 * worker coroutine that reads job ids from an unlimited channel. enqueue and retry put a job into
 * QUEUED and send its id. runJob drops ids whose job is no longer QUEUED, launches execute as its
 * own Job, records it in activeJobs so cancel can reach it, and waits for it to finish. execute
 * loads the voice profile, drives the pipeline and writes each phase, the result, a cancellation
 * or a failure back through update. Queued jobs only run after start has been called.
 */
package com.zenvibex.audio.svc

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DesktopSvcConversionQueue(
    private val scope: CoroutineScope,
    private val pipeline: SvcCoverPipeline,
    private val profileStore: VoiceProfileStore
) : SvcConversionQueue {
    /**
     * The list is replaced and never mutated, so each value observed through jobs is a stable
     * snapshot.
     */
    private val _jobs = MutableStateFlow<List<SvcConversionJob>>(emptyList())
    override val jobs: StateFlow<List<SvcConversionJob>> = _jobs.asStateFlow()

    private val queue = Channel<String>(Channel.UNLIMITED)
    /**
     * Shared between callers of cancel and the worker thread, so every access locks on the map
     * itself.
     */
    private val activeJobs = HashMap<String, Job>()
    private var worker: Job? = null

    fun start() {
        // A second call keeps the running worker. Once the worker has ended, a new one resumes
        // reading the same channel.
        if (worker?.isActive == true) return
        // Jobs are run one after another until the channel is closed.
        worker = scope.launch(Dispatchers.IO) {
            for (jobId in queue) {
                runJob(jobId)
            }
        }
    }

    override fun enqueue(request: SvcCoverRequest): String {
        val jobId = UUID.randomUUID().toString()
        upsert(SvcConversionJob(id = jobId, request = request))
        // With UNLIMITED capacity, trySend can fail only on a closed channel, and its result is
        // ignored here.
        queue.trySend(jobId)
        return jobId
    }

    override fun cancel(jobId: String) {
        val job = find(jobId) ?: return
        // The id stays in the channel. runJob discards it later because the state is no longer
        // QUEUED.
        if (job.state == SvcJobState.QUEUED) {
            update(jobId) { it.copy(state = SvcJobState.CANCELLED, message = "已取消") }
            return
        }
        if (job.state.isExecuting) {
            // Cancelling the execution Job makes execute record CANCELLED. If no Job is registered
            // yet, nothing happens.
            synchronized(activeJobs) { activeJobs[jobId] }?.cancel()
        }
    }

    override fun retry(jobId: String) {
        val job = find(jobId) ?: return
        if (job.state.isExecuting || job.state == SvcJobState.COMPLETED) return
        // For example, a job at attempt 2 is requeued as attempt 3, while a job whose attempt
        // already equals MAX_ATTEMPTS is refused.
        if (job.attempt >= SvcConversionQueue.MAX_ATTEMPTS) return
        update(jobId) {
            it.copy(
                state = SvcJobState.QUEUED,
                progressPercent = 0,
                message = "排队中（第 ${it.attempt + 1} 次执行）...",
                attempt = it.attempt + 1,
                error = null
            )
        }
        queue.trySend(jobId)
    }

    override fun dismiss(jobId: String) {
        val job = find(jobId) ?: return
        // Only jobs that are neither queued nor executing can be removed from the list.
        if (job.state.isExecuting || job.state == SvcJobState.QUEUED) return
        _jobs.update { jobs -> jobs.filterNot { it.id == jobId } }
    }

    private suspend fun runJob(jobId: String) {
        val job = find(jobId) ?: return
        if (job.state != SvcJobState.QUEUED) return

        // The launched Job is a child of the scope's Job. Cancelling it stops only this run, and
        // join returns normally, so the worker loop goes on to the next id.
        val execution = CoroutineScope(scope.coroutineContext + Dispatchers.IO).launch {
            execute(jobId)
        }
        synchronized(activeJobs) { activeJobs[jobId] = execution }
        try {
            execution.join()
        } finally {
            // The entry is removed even if the worker itself is cancelled while it waits.
            synchronized(activeJobs) { activeJobs.remove(jobId) }
        }
    }

    private suspend fun execute(jobId: String) {
        val job = find(jobId) ?: return
        update(jobId) {
            it.copy(state = SvcJobState.SEPARATING, message = "准备分离产物...")
        }
        try {
            val profile = profileStore.get(job.request.profileId)
                ?: error("音色档案不存在: ${job.request.profileId}")
            val result = pipeline.produce(
                request = job.request,
                profile = profile,
                jobId = jobId,
                listener = object : SvcCoverPipeline.PhaseListener {
                    override suspend fun onPhase(state: SvcJobState, percent: Int, message: String) {
                        update(jobId) {
                            // A phase report that arrives after a cancellation does not overwrite
                            // CANCELLED.
                            if (it.state == SvcJobState.CANCELLED) return@update it
                            it.copy(state = state, progressPercent = percent, message = message)
                        }
                    }
                }
            )
            update(jobId) {
                it.copy(
                    state = SvcJobState.COMPLETED,
                    progressPercent = 100,
                    message = "完成",
                    outputPath = result.outputWavPath,
                    durationMs = result.durationMs,
                    error = null
                )
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation arrives here because the coroutine CancellationException is
            // this same type. It is rethrown so the Job ends as cancelled.
            update(jobId) { it.copy(state = SvcJobState.CANCELLED, message = "已取消") }
            throw e
        } catch (e: Exception) {
            update(jobId) {
                it.copy(
                    state = SvcJobState.FAILED,
                    message = "失败",
                    error = e.message ?: e::class.java.simpleName
                )
            }
        }
    }

    private fun find(jobId: String): SvcConversionJob? {
        return _jobs.value.firstOrNull { it.id == jobId }
    }

    private fun upsert(job: SvcConversionJob) {
        // A job with the same id is replaced and the new one is appended at the end.
        _jobs.update { jobs -> jobs.filterNot { it.id == job.id } + job }
    }

    private fun update(jobId: String, transform: (SvcConversionJob) -> SvcConversionJob) {
        // The flow's update reapplies the change if another thread wrote the list meanwhile, so
        // a job added or cancelled on the caller's thread is not lost to a worker's phase update.
        _jobs.update { jobs ->
            jobs.map { job -> if (job.id == jobId) transform(job) else job }
        }
    }
}

/**
 * 视为"正在执行"的任务状态：分离、转换、混音。
 */
private val EXECUTING_STATES = setOf(
    SvcJobState.SEPARATING,
    SvcJobState.CONVERTING,
    SvcJobState.MIXING,
)

private val SvcJobState.isExecuting: Boolean get() = this in EXECUTING_STATES
