/*
 * Enumerates the practice session stages: idle, listen loop, recording, scoring and result.
 */
package com.zenvibex.audio.practice

enum class PracticePhase {
    IDLE,
    LISTEN_LOOP,
    RECORDING,
    SCORING,
    RESULT
}
