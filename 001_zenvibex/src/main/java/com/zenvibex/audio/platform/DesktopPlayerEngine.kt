package com.zenvibex.audio.platform

import javax.sound.sampled.AudioInputStream

/**
 * 从当前位置读取并丢弃数据，使流前进到 [positionMs] 毫秒处。
 *
 * 按 PCM 帧数跳过，不做逐样本 DSP，耗时与 positionMs 成正比。
 *
 * 遇到 -1（EOF）或连续超过 [ZERO_READ_LIMIT] 次零字节读取则返回 false；
 * 成功到达目标位置返回 true。
 */
fun AudioInputStream.discardToPosition(positionMs: Long): Boolean {
    val fmt = format
    val frameSize = fmt.frameSize.coerceAtLeast(1)
    // 使用 Long 避免 positionMs * sampleRate 在长音频（>~4.5h @48k）下整型溢出；
    // 先换算为帧数再乘帧大小，保证目标字节数按帧对齐
    val targetBytes = positionMs.coerceAtLeast(0L) *
            fmt.sampleRate.toLong() / 1000 * frameSize
    val buffer = ByteArray(DISCARD_BUFFER_SIZE)
    var skipped = 0L
    var zeroReads = 0
    // Example: 1500 ms at 48000 Hz with 2-byte frames targets 1500 * 48000 / 1000 * 2 = 144000
    // bytes.
    while (skipped < targetBytes) {
        val need = minOf(buffer.size.toLong(), targetBytes - skipped).toInt()
        val got = read(buffer, 0, need)
        when {
            got < 0 -> return false   // EOF：position 超过总时长
            got == 0 -> {
                zeroReads++
                if (zeroReads > ZERO_READ_LIMIT) return false  // 防止卡死
            }
            else -> {
                // Only consecutive empty reads count toward the limit; any progress resets it. On
                // false the stream is left partly advanced.
                zeroReads = 0
                skipped += got.toLong()
            }
        }
    }
    return true
}

/** seek 丢弃帧用的读缓冲区大小（约 683ms @ 48kHz*16bit*mono）。 */
private const val DISCARD_BUFFER_SIZE = 65536

/** 丢弃阶段允许的连续零字节读取次数。 */
private const val ZERO_READ_LIMIT = 100
