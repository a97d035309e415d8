/*
 * Holds decoded mono 16-bit samples, so the frame count equals the sample count.
 */
package com.zenvibex.audio.platform

/** 解码后的单声道音频。 */
data class MonoDecodedAudio(
    val samples: ShortArray,
    val sampleRate: Int,
    val durationMs: Long,
) {
    val numFrames: Int get() = samples.size
}
