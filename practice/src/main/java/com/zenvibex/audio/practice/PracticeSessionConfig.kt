/*
 * Carries everything startSession copies into a practice session: song name, sentences, reference
 * audio, pitch and tempo, and the engine snapshot that exitPractice restores.
 */
package com.zenvibex.audio.practice

class PracticeSessionConfig(
    val songName: String,
    val sentences: List<PracticeSentence>,
    val referencePcm44k: FloatArray,
    val pitchSemitones: Float = 0f,
    val tempoRatio: Float = 1f,
    val engineSnapshot: EngineSnapshot = EngineSnapshot(),
)
