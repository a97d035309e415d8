/*
 * Seven job states: queued, three processing stages, then three outcomes.
 */
package com.zenvibex.audio.svc

enum class SvcJobState {
    QUEUED,
    SEPARATING,
    CONVERTING,
    MIXING,
    COMPLETED,
    FAILED,
    CANCELLED
}
