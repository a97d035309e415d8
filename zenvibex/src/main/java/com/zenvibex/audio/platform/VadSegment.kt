package com.zenvibex.audio.platform

/**
 * Segmento de voz detectado: `startMs`/`endMs` en milisegundos.
 */
data class VadSegment(val startMs: Long, val endMs: Long)
