/*
 * Immutable snapshot of one conversion job, which by default starts QUEUED at zero progress on
 * attempt one.
 */
package com.zenvibex.audio.svc

data class SvcConversionJob(
    val id: String,
    val request: SvcCoverRequest,
    val state: SvcJobState = SvcJobState.QUEUED,
    val progressPercent: Int = 0,
    val message: String = "排队中...",
    val attempt: Int = 1,
    val outputPath: String? = null,
    val durationMs: Long = 0L,
    val error: String? = null
)
