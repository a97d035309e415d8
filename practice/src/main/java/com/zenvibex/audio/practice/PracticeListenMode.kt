/*
 * Each listen mode sets vocal and accompaniment gains; sing-along mutes the vocal track.
 */
package com.zenvibex.audio.practice

enum class PracticeListenMode(val vocalGain: Float, val accompGain: Float) {
    LISTEN_ORIGINAL(1.0f, 1.0f),
    SING_ALONG(0.0f, 1.0f),
    GUIDE_VOCAL(0.15f, 1.0f)
}
