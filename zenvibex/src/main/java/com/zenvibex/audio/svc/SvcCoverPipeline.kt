/*
 * Turns a song into a cover sung in a trained voice and writes the result as a WAV. produce runs
 * on the IO dispatcher and goes through three steps: it gets the vocal and accompaniment tracks
 * (reusing existing separation output when findExisting returns it), converts the vocals with a
 * per-profile converter, then mixes them back with an automatic vocal level. The converter is
 * cached in two mutable fields keyed by profile id, and release clears them.
 */
package com.zenvibex.audio.svc

import com.zenvibex.audio.platform.AlbumMixer
import com.zenvibex.audio.platform.KbxFormat
import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.platform.VocalSeparator
import com.zenvibex.audio.platform.VoiceConverter

import java.io.File
import kotlin.math.log10
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 统一翻唱管线。
 *
 * 链路：人声/伴奏分离（复用缓存）→ AI 嗓音转换 → 与伴奏自动电平平衡 → WAV 混音。
 *
 * 各环节由可注入的 [VocalSeparator] / [VoiceConverter] 适配。
 * 分离出的人声先导出为 `converted/` 下的临时 WAV 供转换器读取，用后即删；
 * 混音直接输出 WAV。
 */
class SvcCoverPipeline(
    private val separator: VocalSeparator,
    private val converterFactory: () -> VoiceConverter,
    private val zenviBexDir: File =
        File(System.getProperty("user.home") ?: ".", ".zenvibex"),
) {

    /** 进度回调：阶段 + 0-100 进度 + 说明文案。 */
    interface PhaseListener {
        /**
         * produce sends the percents 5, 25, 30, 88 and 100 in that order, and each call suspends
         * the pipeline until the listener returns.
         */
        suspend fun onPhase(state: SvcJobState, percent: Int, message: String)
    }

    data class ProduceResult(
        val outputWavPath: String,
        val durationMs: Long,
        val sampleRate: Int,
    )

    // 延迟单例：换音色才重建（key = 音色档案 id）
    private var cachedProfileId: String? = null
    /**
     * Set together with cachedProfileId, and only after prepare succeeds.
     */
    private var cachedConverter: VoiceConverter? = null

    /**
     * 生成一首翻唱：分离 → 转换 → 混音，在 IO 调度器上执行。
     *
     * @param request 翻唱请求（歌曲路径、变调、人声增益偏移）
     * @param profile 音色档案（必须已训练完成）
     */
    suspend fun produce(
        request: SvcCoverRequest,
        profile: VoiceProfile,
        jobId: String,
        listener: PhaseListener,
    ): ProduceResult = withContext(Dispatchers.IO) {
        // ── 1. 分离（缓存命中秒过）──
        listener.onPhase(SvcJobState.SEPARATING, PERCENT_SEPARATING, "检查人声/伴奏分离产物...")
        // The first value is the vocals path and the second is the accompaniment path.
        val (vocalsKbx, accompKbx) = ensureSeparated(request.songPath)

        // ── 2. 转换 ──
        listener.onPhase(SvcJobState.CONVERTING, PERCENT_CONVERT_PREPARE, "准备嗓音转换...")
        val converter = ensureConverter(profile)
        val tmpWav = File(File(zenviBexDir, CONVERTED_DIR), "$jobId.wav")
        // The finally block deletes the temporary WAV even when the export or the conversion
        // throws. The value kept here is the converter's result, whose outputPath is read later.
        val convertedKbx = try {
            AlbumMixer.exportToWav(vocalsKbx, tmpWav.absolutePath)
            listener.onPhase(SvcJobState.CONVERTING, PERCENT_CONVERTING, "AI 嗓音转换中（约数分钟）...")
            converter.convert(tmpWav.absolutePath, request.pitchShift)
        } finally {
            tmpWav.delete()  // 临时件用后即删（转换结果已在 .kbx）
        }

        // ── 3. 混音（自动电平平衡 + 用户偏移）──
        listener.onPhase(SvcJobState.MIXING, PERCENT_MIXING, "与伴奏混音中（自动平衡人声）...")
        // The level is measured on the converted vocals, not on the separated original.
        val autoGainDb = autoVocalGainDb(convertedKbx.outputPath, accompKbx)
        val outputWav = outputWavFile(request.songId, profile.id)
        // Only the automatic part is clamped. The user offset is added afterwards, so an auto gain
        // of 30 plus a user offset of 5 mixes at 35 dB.
        val mix = AlbumMixer.mix(
            vocalsKbxPath = convertedKbx.outputPath,
            accompKbxPath = accompKbx,
            outputPath = outputWav.absolutePath,
            vocalGainDb = autoGainDb + request.vocalGainDb,
        )
        listener.onPhase(SvcJobState.COMPLETED, PERCENT_COMPLETED, "完成：${outputWav.name}")
        ProduceResult(mix.outputPath, mix.durationMs, mix.sampleRate)
    }

    /** 释放缓存的转换器；下次 ensureConverter 时重建。 */
    fun release() {
        cachedConverter?.release()
        cachedConverter = null
        cachedProfileId = null
    }

    private suspend fun ensureConverter(profile: VoiceProfile): VoiceConverter {
        // A cached converter is reused only when the id matches and a converter is actually held.
        if (cachedProfileId == profile.id) {
            cachedConverter?.let { return it }
        }
        // The old converter is released before the model check. If require then throws,
        // cachedConverter stays null, so the next call rebuilds it whatever id is still cached.
        cachedConverter?.release()
        cachedConverter = null
        val converter = converterFactory()
        val acousticDir = File(File(zenviBexDir, VOICE_MODELS_DIR), profile.id)
        require(File(acousticDir, MODEL_FILE).isFile) {
            "音色档案「${profile.name}」尚未完成模型训练（缺 $MODEL_FILE）"
        }
        converter.prepare(acousticDir.absolutePath)
        cachedConverter = converter
        cachedProfileId = profile.id
        return converter
    }

    /** 复用分离缓存：两产物都在即跳过模型准备与分离。 */
    suspend fun ensureSeparated(songPath: String): Pair<String, String> {
        SeparationFileResult.findExisting(songPath)?.let { return it }
        val modelsDir = File(zenviBexDir, MODELS_DIR).absolutePath
        separator.prepare(modelsDir)
        val sep = separator.separate(songPath)
        return sep.vocalsPath to sep.accompanimentPath
    }

    /**
     * The path is covers/<songId>/<profileId>.wav, so the same song and profile always map to the
     * same file.
     */
    private fun outputWavFile(songId: String, profileId: String): File =
        File(File(zenviBexDir, COVERS_DIR).resolve(songId), "$profileId.wav")

    /**
     * 自动电平：使转换后人声的 RMS 比伴奏高 [TARGET_VOCAL_REL_DB]，
     * 结果限制在 [MIN_GAIN_DB]..[MAX_GAIN_DB]；任一路静音则返回 0。
     */
    private fun autoVocalGainDb(convertedKbxPath: String, accompKbxPath: String): Float {
        val vocal = KbxFormat.read(convertedKbxPath)
        val accomp = KbxFormat.read(accompKbxPath)
        val vocalRmsDb = rmsDb(vocal.samples)
        val accompRmsDb = rmsDb(accomp.samples)
        // An empty track, or one whose RMS is at or below the floor, gives negative infinity,
        // which also lands here.
        if (vocalRmsDb <= SILENCE_DB || accompRmsDb <= SILENCE_DB) return 0f  // 静音不加偏移
        // For example, accompaniment at -20 dB and vocals at -30 dB give -20 + 8 + 30 = 18 dB.
        // Vocals at -5 dB give -7 dB, which is clamped to -6.
        val gain = (accompRmsDb + TARGET_VOCAL_REL_DB - vocalRmsDb).toFloat()
        return gain.coerceIn(MIN_GAIN_DB, MAX_GAIN_DB)
    }

    private fun rmsDb(samples: FloatArray): Double {
        // Negative infinity is below SILENCE_DB, so autoVocalGainDb returns 0 for an empty track.
        if (samples.isEmpty()) return Double.NEGATIVE_INFINITY
        var sum = 0.0
        for (s in samples) sum += s.toDouble() * s.toDouble()
        val rms = sqrt(sum / samples.size)
        // The 1e-6 floor equals -120 dB, which keeps log10 away from zero. Anything that quiet is
        // already treated as silence by the -80 dB threshold.
        return if (rms <= RMS_FLOOR) Double.NEGATIVE_INFINITY else DB_SCALE * log10(rms)
    }

    companion object {
        private const val MODELS_DIR = "models"
        private const val VOICE_MODELS_DIR = "voice-models"
        private const val CONVERTED_DIR = "converted"
        private const val COVERS_DIR = "covers"
        private const val MODEL_FILE = "voice_model.onnx"

        // 进度档
        private const val PERCENT_SEPARATING = 5         // 检查/执行分离
        private const val PERCENT_CONVERT_PREPARE = 25   // 分离完成 → 准备模型
        private const val PERCENT_CONVERTING = 30        // 模型就绪 → 转换（约数分钟）
        private const val PERCENT_MIXING = 88            // 转换完成 → 混音中
        private const val PERCENT_COMPLETED = 100

        // 自动电平：人声目标 = 伴奏 + 8 dB
        private const val TARGET_VOCAL_REL_DB = 8.0
        /**
         * A track at or below this RMS level counts as silent, and no automatic gain is applied.
         */
        private const val SILENCE_DB = -80.0
        private const val MIN_GAIN_DB = -6f
        private const val MAX_GAIN_DB = 30f

        private const val DB_SCALE = 20.0
        private const val RMS_FLOOR = 1e-6
    }
}
