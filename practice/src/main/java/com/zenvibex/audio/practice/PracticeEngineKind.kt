/*
 * Identifies which of two kinds of practice engine applies.
 */
package com.zenvibex.audio.practice

enum class PracticeEngineKind {
    SINGING,
    FLUENCY,
}
