package com.zenvibex.audio.platform

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Platform-agnostic audio player engine.
 */
interface PlayerEngine {
    /**
     * state, position and duration always hold a current value for new collectors. events delivers
     * one-off notifications instead.
     */
    val state: StateFlow<PlaybackState>
    val position: StateFlow<Long>       // milliseconds
    val duration: StateFlow<Long>       // milliseconds
    /**
     * 当前播放源的声道数（1=单声道, 2=立体声）。
     */
    val channelCount: StateFlow<Int>
    val events: SharedFlow<PlaybackEvent>

    /**
     * Prepare to play the given audio file. Does not start playing.
     * @param filePath path of the audio file
     */
    fun prepare(filePath: String)

    /**
     * Prepare dual-track playback with separate vocals and accompaniment files.
     * Default implementation does nothing.
     */
    fun prepareDualTrack(vocalsPath: String, accompPath: String) {
    }

    /** Start or resume playback */
    fun play()

    /** Pause playback */
    fun pause()

    /** Seek to a position. @param positionMs target position in milliseconds */
    fun seekTo(positionMs: Long)

    /**
     * 当前播放源的文件绝对路径。默认 null。
     */
    val currentSourcePath: String? get() = null

    /**
     * 是否支持循环段播放（[playLooping]）。默认 false。
     */
    val isLoopingSupported: Boolean get() = false

    /**
     * Enter loop mode over [startMs, endMs]. Default fallback: a single seek + play.
     */
    fun playLooping(filePath: String, startMs: Long, endMs: Long) {
        // This fallback plays once from startMs. endMs is ignored, so playback runs past the loop
        // end and never repeats.
        seekTo(startMs); play()
    }

    /** Leave loop mode, resuming normal playback. No-op outside loop mode. */
    fun stopLooping() {}

    /**
     * 查询当前是否处于 loopStart/loopEnd 区间循环模式（[playLooping] 进入，
     * [stopLooping] 退出）。默认 false。
     */
    val isLoopingActive: Boolean get() = false

    /** Set pitch shift in semitones. */
    fun setPitchSemitones(semitones: Float)

    /** Set playback tempo scale. */
    fun setTempoRatio(ratio: Float)

    /** Set playback volume */
    fun setVolume(volume: Float)

    /** Scale the vocals leg independently. Default: no-op. */
    fun setVocalGain(gain: Float) {}

    /** Scale the accompaniment leg independently. Default: no-op. */
    fun setAccompGain(gain: Float) {}

    /** Release all resources */
    fun release()
}
