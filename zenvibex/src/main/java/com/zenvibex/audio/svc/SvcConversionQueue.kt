/*
 * Conversion queue contract: jobs are observed through a StateFlow, and cancel, retry and dismiss
 * address one by id.
 */
package com.zenvibex.audio.svc

import kotlinx.coroutines.flow.StateFlow

interface SvcConversionQueue {
    val jobs: StateFlow<List<SvcConversionJob>>
    fun enqueue(request: SvcCoverRequest): String
    fun cancel(jobId: String)
    fun retry(jobId: String)
    fun dismiss(jobId: String)

    companion object {
        const val MAX_ATTEMPTS = 3
    }
}
