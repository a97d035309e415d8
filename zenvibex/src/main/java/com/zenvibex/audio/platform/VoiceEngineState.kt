package com.zenvibex.audio.platform

/**
 * Cross-platform UI state for the voice-cloning engine installation.
 */
sealed class VoiceEngineState {
    /** Engine availability check is in progress. */
    object Checking : VoiceEngineState()

    /** Engine is not installed. */
    object NotInstalled : VoiceEngineState()

    /** Engine is downloading. */
    data class Downloading(
        val downloadedBytes: Long,
        val totalBytes: Long,
        val speedBytesPerSec: Long,
        val etaSeconds: Long
    ) : VoiceEngineState()

    /** Downloaded engine archive is being extracted. */
    data class Extracting(
        val extractedBytes: Long,
        val totalBytes: Long
    ) : VoiceEngineState()

    /** Required NC models are missing. */
    data class NcModelsMissing(val missingCount: Int) : VoiceEngineState()

    /** NC model files are being downloaded, one file at a time. */
    data class NcDownloading(
        val fileName: String,
        val fileIndex: Int,
        val fileCount: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val speedBytesPerSec: Long,
        val etaSeconds: Long,
    ) : VoiceEngineState()

    /** NC model files are being exported. */
    object NcExporting : VoiceEngineState()

    /** Engine ready to use. */
    object Ready : VoiceEngineState()

    /** Installation encountered an error. */
    data class Error(val message: String) : VoiceEngineState()
}
