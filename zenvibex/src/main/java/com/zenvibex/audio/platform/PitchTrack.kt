package com.zenvibex.audio.platform

/**
 * Offline pitch track extracted from a vocals stem. frameHz[i] holds the F0 in
 * Hz for frame i (each frame hopMs long), or 0 for unvoiced / silence / detector
 * rejection.
 */
data class PitchTrack(
    val hopMs: Int,
    val frameHz: FloatArray
) {
    /**
     * A data class compares arrays by reference, so these overrides compare frameHz element by
     * element instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PitchTrack) return false

        return hopMs == other.hopMs &&
            frameHz.contentEquals(other.frameHz)
    }

    override fun hashCode(): Int {
        var result = hopMs
        result = 31 * result + frameHz.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "PitchTrack(hopMs=$hopMs, frameHz=${frameHz.contentToString()})"
    }
}
