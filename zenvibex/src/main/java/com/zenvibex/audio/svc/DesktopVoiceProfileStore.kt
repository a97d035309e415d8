/*
 * Keeps voice profiles on disk, one directory per profile id under root, each holding JSON
 * metadata and optionally a model file. Reads scan those directories and decode the metadata,
 * skipping any that cannot be read. All metadata writes go through writeProfile, which writes a
 * temp file and renames it over the old one. Suspending methods do their file work on the IO
 * dispatcher.
 */
package com.zenvibex.audio.svc

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * 桌面版：默认在 `~/.zenvibex/voice-models` 下持久化多 profile 模型档案库。
 * 每个 profile 一个子目录，元数据 `profile.json`，ONNX 模型 `voice_model.onnx`。
 */
class DesktopVoiceProfileStore(
    private val root: File = File(File(System.getProperty("user.home") ?: ".", ".zenvibex"), "voice-models"),
) : VoiceProfileStore {
    /**
     * ignoreUnknownKeys lets metadata with extra fields still decode, rather than readProfile
     * returning null for it.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    private fun profileDir(profileId: String): File = File(root, profileId)

    override suspend fun list(): List<VoiceProfile> = withContext(Dispatchers.IO) {
        // listFiles gives null when root is missing, which yields an empty list; the result is
        // sorted oldest first.
        root.listFiles()?.filter { it.isDirectory }
            ?.mapNotNull { readProfile(it) }
            ?.sortedBy { it.createdAtMs }
            ?: emptyList()
    }

    override suspend fun get(profileId: String): VoiceProfile? = withContext(Dispatchers.IO) {
        readProfile(profileDir(profileId))
    }

    override suspend fun create(name: String, epochs: Int, sampleSeconds: Int): VoiceProfile = withContext(Dispatchers.IO) {
        val profile = VoiceProfile(
            id = UUID.randomUUID().toString(),
            name = name,
            createdAtMs = System.currentTimeMillis(),
            epochs = epochs,
            sampleSeconds = sampleSeconds,
            isDefault = false,
        )
        val dir = profileDir(profile.id)
        dir.mkdirs()
        writeProfile(profile)
        profile
    }

    override suspend fun update(profile: VoiceProfile): Unit = withContext(Dispatchers.IO) {
        val dir = profileDir(profile.id)
        // Throws IllegalStateException for an unknown id, so update never creates a profile.
        check(dir.isDirectory) { "档案不存在: ${profile.id}" }
        if (profile.isDefault) {
            // For example, if A and B are default and C is saved as default, A and B are first
            // rewritten with isDefault false.
            list().filter { it.id != profile.id && it.isDefault }
                .forEach { writeProfile(it.copy(isDefault = false)) }
        }
        writeProfile(profile)
    }

    override suspend fun delete(profileId: String): Unit = withContext(Dispatchers.IO) {
        val dir = profileDir(profileId)
        check(dir.isDirectory) { "档案不存在: $profileId" }
        // Removes the metadata and the model file together.
        dir.deleteRecursively()
    }

    /** profile 模型目录绝对路径。 */
    override fun modelDir(profileId: String): String = profileDir(profileId).absolutePath

    override suspend fun hasModel(profileId: String): Boolean = withContext(Dispatchers.IO) {
        File(profileDir(profileId), MODEL_FILE_NAME).isFile
    }

    /** 多个默认档案时取 createdAtMs 最早者。 */
    override suspend fun defaultProfile(): VoiceProfile? = list().filter { it.isDefault }.minByOrNull { it.createdAtMs }

    /**
     * A missing file and any read or decode exception both give null, so a corrupt profile looks
     * absent.
     */
    private fun readProfile(dir: File): VoiceProfile? {
        val file = File(dir, PROFILE_FILE_NAME)
        if (!file.isFile) return null
        return try {
            json.decodeFromString(VoiceProfile.serializer(), file.readText())
        } catch (t: Exception) {
            null
        }
    }

    private fun writeProfile(profile: VoiceProfile) {
        val dir = profileDir(profile.id)
        dir.mkdirs()
        val tmp = File(dir, "$PROFILE_FILE_NAME.tmp")
        tmp.writeText(json.encodeToString(VoiceProfile.serializer(), profile))
        val target = File(dir, PROFILE_FILE_NAME)
        // File.renameTo over an existing file behaves differently across platforms, so the old
        // file is removed first; a failed rename throws.
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) error("档案元数据写入失败: ${profile.id}")
    }

    companion object {
        const val PROFILE_FILE_NAME = "profile.json"
        const val MODEL_FILE_NAME = "voice_model.onnx"
    }
}
