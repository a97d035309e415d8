/*
 * Turns an audio file into word-level lyric timings with a Vosk model and reports each stage
 * through one progress flow. prepare() loads the native library and model outside modelLock, then
 * swaps them in under the lock. recognize() decodes and downmixes outside the lock and holds it
 * only during inference, so a swap or release waits only for Vosk itself. A failed load still
 * marks the recognizer ready for that language, in placeholder mode.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.lyric.TemplateLrcGenerator
import com.zenvibex.audio.lyric.WordTiming
import com.zenvibex.core.platform.PlatformLog
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.vosk.Model
import org.vosk.Recognizer

/**
 * 基于 Vosk 的歌词识别引擎（中文 / 英文各一个模型），也是 [SenseVoiceRecognizer] 的基类。
 *
 * 1. [prepare] 准备 libvosk 与对应语言模型（必要时先下载）
 * 2. [recognize] 解码 → 16kHz 单声道 → Vosk 推理 → 带词级时间戳的 [WordTiming]
 * 3. [release] 释放 native 模型
 *
 * 模型或原生库加载失败时进入占位模式：每 5 秒一个 "♪"，与兄弟识别器一致。
 */
open class LyricRecognizer {

    /**
     * Shared by prepare, recognize and release. It returns to Idle after prepare or release, and
     * ends in Done or Error after recognize.
     */
    private val _progress = MutableStateFlow<LyricRecognitionProgress>(LyricRecognitionProgress.Idle)
    open val progress: StateFlow<LyricRecognitionProgress> = _progress.asStateFlow()

    /**
     * These flags are volatile because prepare's early return and recognize's check read them
     * without taking modelLock.
     */
    @Volatile private var ready = false
    @Volatile private var placeholderMode = false
    @Volatile private var loadedLanguage: String? = null
    /**
     * Read and replaced only inside modelLock.
     */
    private var model: Model? = null
    // Model swaps, recognition and release all hold this lock, so a model is never closed while
    // Vosk is still decoding with it.
    private val modelLock = Any()

    /**
     * 准备 [language] 对应的 Vosk 模型；已为同一语言就绪时直接返回，换语言时先释放旧模型。
     */
    open suspend fun prepare(modelDir: String, language: String = "zh") {
        withContext(Dispatchers.IO) {
            // Placeholder mode also counts as ready, so a failed language is not retried until
            // release() or a different language.
            if (ready && loadedLanguage == language) return@withContext
            _progress.value = LyricRecognitionProgress.Running(
                phase = LyricRecognitionPhase.LOADING_MODEL,
                percent = -1,
                message = "正在准备 Vosk 歌词识别模型（$language）...",
            )
            val loaded = try {
                // libvosk 必须在首次触碰 org.vosk.* 之前就位
                VoskNativeLoader.ensureLoaded(File(modelDir, NATIVE_DIR_NAME).absolutePath)
                val modelPath = VoskModelDownloader.ensureModel(modelDir, language) { downloaded, total ->
                    val pct = if (total > 0) (downloaded * 100 / total).toInt() else -1
                    _progress.value = LyricRecognitionProgress.Running(
                        phase = LyricRecognitionPhase.LOADING_MODEL,
                        percent = pct,
                        message = "正在下载模型: ${downloaded / 1024 / 1024}MB（仅首次）",
                    )
                }
                Model(modelPath)
            } catch (t: Throwable) {
                // UnsatisfiedLinkError is an Error, hence Throwable rather than Exception.
                PlatformLog.w(TAG, "Vosk 加载失败，回退占位模式: ${t.message}")
                null
            }
            // Download and loading run outside the lock; only the swap waits for a running
            // recognition to finish.
            synchronized(modelLock) {
                runCatching { model?.close() }
                model = loaded
                // A null model means the load failed, so recognize falls back to placeholder
                // words.
                placeholderMode = loaded == null
                loadedLanguage = language
                ready = true
            }
            _progress.value = LyricRecognitionProgress.Idle
        }
    }

    /**
     * Vosk 没有语种识别：[guess] 是受支持语言时原样采用，否则按文件名判断；随后加载该语言模型。
     */
    open suspend fun detectLanguage(modelDir: String, audioInputPath: String, guess: String): String {
        // Example: guess "en" is kept even for "晴天.mp3". Guess "ja" with that file becomes "zh".
        val language = if (guess in SUPPORTED_LANGUAGES) guess else LanguageDetector.detectFromFilename(audioInputPath)
        prepare(modelDir, language)
        return language
    }

    open suspend fun recognize(audioInputPath: String): List<WordTiming> = withContext(Dispatchers.IO) {
        // This runs before the try, so an unprepared call throws IllegalStateException without
        // setting progress to Error.
        check(ready) { "LyricRecognizer 未 prepare，请先调用 prepare()" }
        try {
            _progress.value = LyricRecognitionProgress.Running(
                phase = LyricRecognitionPhase.DECODING_AUDIO,
                percent = -1,
                message = "正在读取音频: ${File(audioInputPath).name}",
            )
            val (mono, sampleRate, durationMs) = decodeAndDownmix(audioInputPath)
            val words = if (placeholderMode) {
                inferPlaceholder(durationMs)
            } else {
                // The model expects 16 kHz, so audio at any rate is resampled before conversion to
                // 16-bit.
                val pcm = toPcm16(AlbumMixer.resampleMono(mono, sampleRate, MODEL_SAMPLE_RATE))
                synchronized(modelLock) {
                    val current = model ?: throw SeparationException("Vosk 模型未加载")
                    inferWithVosk(current, pcm)
                }
            }
            _progress.value = LyricRecognitionProgress.Done(words)
            words
        } catch (e: Exception) {
            _progress.value = LyricRecognitionProgress.Error(e.message ?: "识别失败")
            throw e
        }
    }

    /**
     * Clears the loaded language as well, so the next prepare reloads even the same language,
     * including one that previously failed into placeholder mode.
     */
    open fun release() {
        synchronized(modelLock) {
            runCatching { model?.close() }
            model = null
            ready = false
            placeholderMode = false
            loadedLanguage = null
        }
        _progress.value = LyricRecognitionProgress.Idle
    }

    /** 按块送入 Vosk；每句结束（acceptWaveForm 返回 true）时收集该句词表，最后收 finalResult。 */
    private fun inferWithVosk(model: Model, pcm: ShortArray): List<WordTiming> {
        val words = mutableListOf<WordTiming>()
        Recognizer(model, MODEL_SAMPLE_RATE.toFloat()).use { rec ->
            rec.setWords(true)
            var pos = 0
            while (pos < pcm.size) {
                val len = min(CHUNK_SAMPLES, pcm.size - pos)
                // Vosk reads from index 0, so each chunk is copied out before it is passed in.
                if (rec.acceptWaveForm(pcm.copyOfRange(pos, pos + len), len)) words += parseWords(rec.result)
                pos += len
                _progress.value = LyricRecognitionProgress.Running(
                    phase = LyricRecognitionPhase.INFERRING,
                    percent = (pos.toLong() * 99 / pcm.size).toInt(),
                    message = "正在 ASR 推理（Vosk）: ${pos.toLong() * 1000 / MODEL_SAMPLE_RATE}ms",
                )
            }
            // finalResult supplies the words of the last utterance, which acceptWaveForm never
            // closed.
            words += parseWords(rec.finalResult)
        }
        return words
    }

    /** 解析 Vosk 结果 JSON 中的 "result": [{"word","start","end"}]（秒 → 毫秒）。 */
    private fun parseWords(json: String): List<WordTiming> {
        // A result object without a "result" key adds no words.
        val result = Json.parseToJsonElement(json).jsonObject["result"] ?: return emptyList()
        return result.jsonArray.map { element ->
            val item = element.jsonObject
            WordTiming(
                item.getValue("word").jsonPrimitive.content,
                (item.getValue("start").jsonPrimitive.double * 1000).toLong(),
                (item.getValue("end").jsonPrimitive.double * 1000).toLong(),
            )
        }
    }

    /** 占位模式：每 5s 生成一个 ♪ 占位词。 */
    private fun inferPlaceholder(durationMs: Long): List<WordTiming> {
        val words = mutableListOf<WordTiming>()
        var cursor = 0L
        // Example with a 5000 ms interval: 12000 ms gives 0–5000, 5000–10000 and 10000–12000. A
        // duration of 0 gives no words.
        while (cursor < durationMs) {
            val end = min(cursor + TemplateLrcGenerator.LINE_INTERVAL_MS, durationMs)
            words += WordTiming(TemplateLrcGenerator.PLACEHOLDER_TEXT, cursor, end)
            cursor = end
        }
        return words
    }

    /** 解码任意支持的音频文件（含 .kbx）→ (单声道 float, 采样率, 时长)。 */
    private fun decodeAndDownmix(path: String): Triple<FloatArray, Int, Long> {
        // Extension matching ignores case. A path without a dot goes to AudioFileDecoder.
        val ext = path.substringAfterLast('.', "").lowercase()
        return if (ext == "kbx") {
            val kbx = KbxFormat.read(path)
            Triple(downmixToMono(kbx.samples, kbx.channels), kbx.sampleRate, kbx.durationMs)
        } else {
            val decoded = AudioFileDecoder.decode(path)
            Triple(downmixToMono(decoded.samples, decoded.channels), decoded.sampleRate, decoded.durationMs)
        }
    }

    private fun downmixToMono(samples: FloatArray, channels: Int): FloatArray {
        if (channels <= 1) return samples
        // A trailing partial frame is dropped: 5 stereo samples give 2 frames.
        val frameCount = samples.size / channels
        return FloatArray(frameCount) { frame ->
            var sum = 0f
            for (ch in 0 until channels) sum += samples[frame * channels + ch]
            // Channels are averaged, so a stereo pair of 0.8 and 0.2 becomes 0.5.
            sum / channels
        }
    }

    /** float [-1, 1] → 16-bit PCM，Vosk 的 short 接口按此量程解读。 */
    private fun toPcm16(samples: FloatArray): ShortArray =
        ShortArray(samples.size) { (samples[it] * 32767f).coerceIn(-32768f, 32767f).toInt().toShort() }

    private companion object {
        const val TAG = "LyricRecognizer"
        const val MODEL_SAMPLE_RATE = 16000
        // 每次送入 0.5 秒
        const val CHUNK_SAMPLES = MODEL_SAMPLE_RATE / 2
        const val NATIVE_DIR_NAME = "vosk-native"
        val SUPPORTED_LANGUAGES = setOf("zh", "en")
    }
}
