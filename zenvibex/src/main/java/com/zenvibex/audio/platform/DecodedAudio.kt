/*
 * Holds decoded samples interleaved per frame, with rate, channel count and duration; frames are
 * counted as sample pairs, so 4800 floats give 2400 frames.
 */
package com.zenvibex.audio.platform

data class DecodedAudio(
    val samples: FloatArray,   // 交错 [L,R,L,R,...]
    val sampleRate: Int,
    val channels: Int,
    val durationMs: Long,
) {
    val numFrames: Int get() = samples.size / 2
}
