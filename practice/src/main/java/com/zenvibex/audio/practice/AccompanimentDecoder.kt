/*
 * Declares a suspending decode from a file path to nullable accompaniment audio.
 */
package com.zenvibex.audio.practice

/** 解码伴奏为 [AccompanimentAudio]。 */
interface AccompanimentDecoder {
    suspend fun decode(path: String): AccompanimentAudio?
}
