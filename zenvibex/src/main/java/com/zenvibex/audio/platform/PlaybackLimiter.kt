package com.zenvibex.audio.platform

/**
 * Output limiter for 16-bit PCM playback.
 *
 * Two stages, in order:
 *  1. Fixed makeup gain applied to every sample.
 *  2. Gain reduction — a fast-attack (instant) / slow-release envelope: when a sample would
 *     exceed [ceiling], the gain drops at once to ceiling / |sample|, then recovers toward
 *     1.0 by [releaseCoef] per sample.
 *
 * The envelope is kept across calls; [reset] restores it to unity.
 *
 * @param makeupGain    linear gain applied first (1.995 ≈ +6dB)
 * @param ceiling       absolute PCM level the output is held under (0.95 FS → 31128.65)
 * @param releaseCoef   envelope recovery fraction per sample
 */
internal class PlaybackLimiter(
    private val makeupGain: Float = 1.995f,
    private val ceiling: Float = 31128.65f,
    private val releaseCoef: Float = 0.0002f,
) {
    private var envelope = 1.0f

    fun reset() { envelope = 1.0f }

    /** In-place processing of little-endian 16-bit PCM. @param length bytes to process (even). */
    fun process(buffer: ByteArray, length: Int) {
        if (makeupGain == 1.0f && envelope == 1.0f) return
        var env = envelope
        var i = 0
        // The length - 1 bound leaves a trailing odd byte untouched.
        while (i < length - 1) {
            // The low byte is masked and the high byte carries the sign; toShort() keeps the value
            // in the signed 16-bit range.
            val sample = ((buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)).toShort().toInt()
            var v = sample * makeupGain
            val av = if (v < 0) -v else v
            val target = if (av > ceiling) ceiling / av else 1.0f
            // Attack is instant: a lower target replaces env. Otherwise env closes 0.02% of its
            // gap to 1.0 per sample and never exceeds 1.0.
            env = if (target < env) target else env + (1.0f - env) * releaseCoef
            v *= env
            // Truncates toward zero. The envelope already holds |v| at or below ceiling.
            val out = v.toInt().coerceIn(-32768, 32767)
            buffer[i] = (out and 0xFF).toByte()
            buffer[i + 1] = ((out shr 8) and 0xFF).toByte()
            i += 2
        }
        // Saved so the release carries on smoothly into the next buffer.
        envelope = env
    }
}
