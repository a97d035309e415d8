package com.zenvibex.audio.svc

/**
 * 视为"正在执行"的任务状态：分离、转换、混音。
 */
private val EXECUTING_STATES = setOf(
    SvcJobState.SEPARATING,
    SvcJobState.CONVERTING,
    SvcJobState.MIXING,
)

/**
 * Only separating, converting and mixing count; every other state returns false.
 */
private fun SvcJobState.isExecuting(): Boolean = this in EXECUTING_STATES
