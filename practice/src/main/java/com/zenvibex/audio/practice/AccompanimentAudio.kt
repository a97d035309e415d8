package com.zenvibex.audio.practice

/** Decoded accompaniment audio with its channel count and sample rate. */
class AccompanimentAudio(
    val samples: FloatArray,
    val channels: Int,
    val sampleRate: Int,
)
