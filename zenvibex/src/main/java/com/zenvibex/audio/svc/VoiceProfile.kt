package com.zenvibex.audio.svc

/**
 * One stored voice profile and the training settings of its model.
 */
@kotlinx.serialization.Serializable
data class VoiceProfile(
    val id: String,
    val name: String,
    val createdAtMs: Long,
    /** Training epochs for the profile's model. Defaults to [DEFAULT_EPOCHS]. */
    val epochs: Int = DEFAULT_EPOCHS,
    /** Total seconds of enrolled samples. */
    val sampleSeconds: Int = 0,
    /** Whether this profile is the default one. */
    val isDefault: Boolean = false,
) {
    companion object {
        /**
         * Shared by this constructor and VoiceProfileStore.create, so both default epoch counts
         * always stay equal.
         */
        const val DEFAULT_EPOCHS: Int = 20
    }
}
