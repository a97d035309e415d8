/*
 * Holds the practice engine choice, defaulting to the singing engine.
 */
package com.zenvibex.audio.practice

data class PracticeEngineOptions(
    val engine: PracticeEngineKind = PracticeEngineKind.SINGING
)
