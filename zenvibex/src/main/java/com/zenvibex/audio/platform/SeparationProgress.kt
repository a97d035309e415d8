/*
 * Models a separation job's state: idle, running with phase, percent and message, done with a file
 * result, or failed with a message.
 */
package com.zenvibex.audio.platform

sealed class SeparationProgress {
    object Idle : SeparationProgress()

    data class Running(
        val phase: SeparationPhase,
        val percent: Int,
        val message: String
    ) : SeparationProgress()

    data class Done(val result: SeparationFileResult) : SeparationProgress()

    data class Error(val message: String) : SeparationProgress()
}
