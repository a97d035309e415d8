/*
 * Bundles word timings, optional music-recognition info (null allowed), voice-activity segments
 * and elapsed processing time into one immutable result.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.lyric.WordTiming

data class AudioIntelligenceResult(
    val transcription: List<WordTiming>,
    val musicInfo: MusicRecognizer.MusicInfo?,
    val vadSegments: List<VadSegment>,
    val processingTimeMs: Long,
)
