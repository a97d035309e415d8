/*
 * Pairs captured float PCM samples with their sample rate.
 */
package com.zenvibex.audio.practice

data class PracticeRecording(
    val pcm: FloatArray,
    val sampleRate: Int
)
