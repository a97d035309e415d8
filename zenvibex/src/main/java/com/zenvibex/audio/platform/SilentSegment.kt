/*
 * Silent span in milliseconds with an integer midpoint, e.g. 100 to 205 gives 152.
 */
package com.zenvibex.audio.platform

data class SilentSegment(
    val startMs: Long,
    val endMs: Long
) {
    val midMs: Long get() = (startMs + endMs) / 2
}
