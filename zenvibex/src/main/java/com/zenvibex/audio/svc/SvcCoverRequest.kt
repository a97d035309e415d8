/*
 * Immutable cover input: a song, a profile, and pitch and gain defaulting to zero.
 */
package com.zenvibex.audio.svc

data class SvcCoverRequest(
    val songId: String,
    val songTitle: String,
    val songPath: String,
    val profileId: String,
    val profileName: String,
    val pitchShift: Int = 0,
    val vocalGainDb: Float = 0f
)
