/*
 * Runs the conversion queue end to end against a real SvcCoverPipeline and a voice profile store
 * with its default root. The queue publishes job snapshots through its jobs flow. The tests wait
 * on that flow through settled, then check state, progress, output path and attempt count. Jobs
 * queued before start wait until start is called. Cancel, dismiss and retry each act according to
 * whether a job is queued or finished.
 */
package com.zenvibex.audio.svc

import com.zenvibex.audio.platform.VocalSeparator
import com.zenvibex.audio.platform.createVoiceConverter
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DesktopSvcConversionQueueTest {

    /**
     * A scope with a plain Job, so the AfterTest hook can cancel the queue's worker. Each test
     * instance gets its own scope, queue and store.
     */
    private val scope = CoroutineScope(Job())
    private val store = DesktopVoiceProfileStore()
    /**
     * The store takes its default root, and the pipeline gets a factory lambda so it builds its
     * own voice converter.
     */
    private val queue = DesktopSvcConversionQueue(scope, SvcCoverPipeline(VocalSeparator.create(), { createVoiceConverter() }), store)

    @AfterTest
    fun stop() = scope.cancel()

    // The pipeline posts COMPLETED itself just before the queue stores the output path: wait for both.
    private suspend fun settled(id: String, attempt: Int = 1): SvcConversionJob = withTimeout(20_000) {
        // The >= check relies on enum declaration order; settled(failing) returns FAILED, so
        // FAILED is declared at or after COMPLETED. Matching the attempt keeps a retry from
        // returning the previous attempt's finished snapshot. The outer first picks the matching
        // list and the inner first picks the job from it. withTimeout turns a job that never
        // settles into a timeout failure after 20 s.
        queue.jobs.first { jobs -> jobs.any { it.id == id && it.attempt == attempt && it.state >= SvcJobState.COMPLETED &&
            (it.state != SvcJobState.COMPLETED || it.outputPath != null) } }.first { it.id == id }
    }

    @Test
    fun `a job queued after start runs to COMPLETED with its output path`() = runBlocking {
        // A profile whose model folder is filled, so conversion can succeed.
        val profile = trainedProfile(store, "queueAlto")
        queue.start()
        val id = queue.enqueue(SvcCoverRequest("queueSongId", "Queue Song", separatedSong("queueSong"), profile.id, profile.name))

        val job = settled(id)
        assertEquals(SvcJobState.COMPLETED to 100, job.state to job.progressPercent)
        // The cover lands at home/.zenvibex/covers/<songId>/<profileId>.wav, so here it is
        // covers/queueSongId/<profile id>.wav.
        assertEquals(File(System.getProperty("user.home"), ".zenvibex/covers/queueSongId/${profile.id}.wav").absolutePath, job.outputPath)
        // 1000 ms matches the one-second vocals that separatedSong writes.
        assertEquals(1000L, job.durationMs)
    }

    @Test
    fun `cancel, retry and dismiss follow the job's state and the attempt limit`() = runBlocking {
        // A fresh profile has no model files, so every run of a job for it ends FAILED with an
        // error naming the profile.
        val untrained = store.create("queueNew")
        val request = SvcCoverRequest("s", "Song", separatedSong("queueRules"), untrained.id, untrained.name)
        // Both jobs are enqueued before start, so cancel and dismiss below act on jobs that are
        // still queued.
        val cancelled = queue.enqueue(request)
        val failing = queue.enqueue(request)
        queue.cancel(cancelled)
        queue.dismiss(failing)  // still queued: kept
        queue.start()

        assertEquals(SvcJobState.FAILED, settled(failing).state)
        // Each retry raises the attempt number, which is why settled is passed 2 and then 3.
        queue.retry(failing)
        assertEquals(SvcJobState.FAILED, settled(failing, 2).state)
        queue.retry(failing)
        assertEquals(SvcJobState.FAILED, settled(failing, 3).state)
        // A retry after three attempts changes nothing: the state stays FAILED and the attempt
        // stays 3.
        queue.retry(failing)  // three attempts used up
        val failed = queue.jobs.value.first { it.id == failing }
        assertEquals(SvcJobState.FAILED to 3, failed.state to failed.attempt)
        assertTrue("queueNew" in failed.error!!)

        // the cancelled job was skipped by the worker; a retry runs it
        assertEquals(SvcJobState.CANCELLED, queue.jobs.value.first { it.id == cancelled }.state)
        // Retrying a cancelled job runs it as attempt 2, and it fails like the other untrained
        // job.
        queue.retry(cancelled)
        assertEquals(SvcJobState.FAILED, settled(cancelled, 2).state)
        // Dismissing a finished job removes it from the list, unlike the earlier dismiss of a
        // queued one.
        queue.dismiss(cancelled)
        assertNull(queue.jobs.value.find { it.id == cancelled })
    }
}
