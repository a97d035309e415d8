package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.KbxFormat

/**
 * Desktop implementation of [AccompanimentDecoder] that reads audio with [KbxFormat].
 * Returns null if reading fails.
 */
object DesktopAccompanimentDecoder : AccompanimentDecoder {
    override suspend fun decode(path: String): AccompanimentAudio? = runCatching {
        // runCatching also turns exceptions thrown while building AccompanimentAudio into null,
        // not only failures from reading.
        KbxFormat.read(path).let { audio ->
            AccompanimentAudio(
                samples = audio.samples,
                channels = audio.channels,
                sampleRate = audio.sampleRate,
            )
        }
    }.getOrNull()
}
