/*
 * Immutable bundle of two gains, volume, pitch shift in semitones and tempo ratio.
 */
package com.zenvibex.audio.practice

data class EngineSnapshot(
    val vocalGain: Float = 1f,
    val accompGain: Float = 1f,
    val volume: Float = 1f,
    val pitchSemitones: Float = 0f,
    val tempoRatio: Float = 1f,
)
