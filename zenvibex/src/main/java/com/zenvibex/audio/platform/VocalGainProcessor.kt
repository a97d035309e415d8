package com.zenvibex.audio.platform

/**
 * Mezcla vocales/acompañamiento al vuelo sobre audio estéreo 16-bit.
 *
 * Algoritmo: un mezclador por separación de canales mid/side, donde
 * mid = (L+R)/2 lleva la voz y side = (L-R)/2 lleva el acompañamiento.
 * La voz se extrae como "mid pasa-alto" (mid menos un low-pass de un polo),
 * de modo que los graves centrados no se escalan con `vocalGain`.
 * `vocalGain`/`accompGain` son ganancias independientes sobre cada parte,
 * recombinadas en L/R. Ganancia 1.0 en ambos = paso directo (no toca el buffer).
 */
class VocalGainProcessor {
    private var lowPassState = 0f
    private var needsPrime = true

    /**
     * Mezcla `read` bytes (PCM 16-bit estéreo intercalado) de [buffer] in-place
     * según las ganancias actuales. Con `channels != 2` no se modifica nada.
     * Resetea el estado del low-pass si se vuelve a paso directo para que el
     * siguiente bloque procesado re-siembre el filtro.
     */
    fun applyVocalGain(buffer: ByteArray, read: Int, channels: Int, vocalGain: Float, accompGain: Float) {
        if (channels != 2) return
        if (vocalGain == 1f && accompGain == 1f) {
            // Sin modificación: paso directo (no toca el buffer). Resetea el
            // seed para que volver a cambiar la ganancia más adelante no use el
            // nivel medio del último bloque procesado como punto de partida.
            if (lowPassState != 0f) lowPassState = 0f
            needsPrime = true
            return
        }
        // Coeficiente del low-pass de un polo cuyo resultado se resta de mid
        // para obtener la parte aguda sobre la que se aplica vocalGain.
        val alpha = LOW_PASS_ALPHA
        // Each stereo frame is 4 bytes. A trailing partial frame is left untouched: read = 10
        // gives 2 frames and leaves 2 bytes unchanged.
        val numFrames = read / 4
        var midLp = lowPassState
        for (i in 0 until numFrames) {
            val offset = i * 4
            // Samples are little-endian. The low byte is masked to 0..255, and toShort restores
            // the sign from the high byte.
            val left = (((buffer[offset].toInt() and 0xFF) or (buffer[offset + 1].toInt() shl 8)).toShort()).toFloat()
            val right = (((buffer[offset + 2].toInt() and 0xFF) or (buffer[offset + 3].toInt() shl 8)).toShort()).toFloat()
            val mid = (left + right) * 0.5f
            val dif = (left - right) * 0.5f
            // Primer frame tras un reset: siembra midLp con mid en vez de
            // arrancar el filtro desde 0.
            midLp = if (needsPrime) mid else midLp + alpha * (mid - midLp)
            needsPrime = false
            val midHi = mid - midLp
            // Only the part above the low-pass is scaled, so centred bass keeps unity gain.
            val voiceAdj = midLp + midHi * vocalGain
            // With both gains at 1 this rebuilds the input: L=1000, R=200 gives mid 600, dif 400,
            // outL 1000. Clamping stops louder mixes from wrapping around.
            val outL = (voiceAdj + dif * accompGain).toInt().coerceIn(-32768, 32767).toShort()
            val outR = (voiceAdj - dif * accompGain).toInt().coerceIn(-32768, 32767).toShort()
            val outLInt = outL.toInt()
            val outRInt = outR.toInt()
            buffer[offset] = (outLInt and 0xFF).toByte()
            buffer[offset + 1] = ((outLInt shr 8) and 0xFF).toByte()
            buffer[offset + 2] = (outRInt and 0xFF).toByte()
            buffer[offset + 3] = ((outRInt shr 8) and 0xFF).toByte()
        }
        // The filter state carries into the next call, so block boundaries don't restart it.
        lowPassState = midLp
    }

    /** Descarta el estado del filtro low-pass. */
    fun reset() {
        lowPassState = 0f
        needsPrime = true
    }

    companion object {
        // Coeficiente fijo del low-pass de un polo.
        private const val LOW_PASS_ALPHA = 0.0277f
    }
}
