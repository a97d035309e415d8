/*
 * Represents conversion state as one of four cases: idle, running at a phase and percent, done
 * with a result, or failed with a message.
 */
package com.zenvibex.audio.platform

sealed class ConversionProgress {
    object Idle : ConversionProgress()
    data class Running(
        val phase: ConversionPhase,
        val percent: Int,         // 0..100
        val message: String,
    ) : ConversionProgress()
    data class Done(val result: ConversionResult) : ConversionProgress()
    data class Error(val message: String) : ConversionProgress()
}
