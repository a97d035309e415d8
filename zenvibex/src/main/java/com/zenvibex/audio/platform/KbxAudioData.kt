/*
 * Holds decoded audio samples with sample rate, channel count, duration and an optional watermark,
 * whose presence alone marks the audio as AI generated.
 */
package com.zenvibex.audio.platform

data class KbxAudioData(
    val samples: FloatArray,
    val sampleRate: Int,
    val channels: Int,
    val durationMs: Long,
    val watermark: KbxWatermark? = null,
) {
    val isAiGenerated: Boolean get() = watermark != null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KbxAudioData) return false
        // Data classes compare arrays by reference, so samples are compared element by element
        // here, and hashCode below mirrors the same fields so that equal objects hash alike.
        return samples.contentEquals(other.samples) &&
                sampleRate == other.sampleRate &&
                channels == other.channels &&
                durationMs == other.durationMs &&
                watermark == other.watermark
    }

    override fun hashCode(): Int {
        var result = samples.contentHashCode()
        result = 31 * result + sampleRate
        result = 31 * result + channels
        result = 31 * result + durationMs.hashCode()
        result = 31 * result + (watermark?.hashCode() ?: 0)
        return result
    }
}
