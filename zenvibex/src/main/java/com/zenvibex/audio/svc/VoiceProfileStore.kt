package com.zenvibex.audio.svc

/**
 * Persistence for voice profiles and access to their model directories.
 */
interface VoiceProfileStore {
    suspend fun list(): List<VoiceProfile>
    /**
     * A null result leaves callers to handle an id with no stored profile.
     */
    suspend fun get(profileId: String): VoiceProfile?
    /**
     * Creates a new profile and returns it.
     */
    suspend fun create(name: String, epochs: Int = VoiceProfile.DEFAULT_EPOCHS, sampleSeconds: Int = 0): VoiceProfile
    suspend fun update(profile: VoiceProfile)
    suspend fun delete(profileId: String)
    /** The directory holding the profile's model files. */
    fun modelDir(profileId: String): String
    /** Whether a model exists for the profile. */
    suspend fun hasModel(profileId: String): Boolean
    /**
     * Nullable, since isDefault starts false, so stored profiles may have none marked default.
     */
    suspend fun defaultProfile(): VoiceProfile?
}
