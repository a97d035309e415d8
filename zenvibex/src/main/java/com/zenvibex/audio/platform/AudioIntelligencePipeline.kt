/*
 * Turns one audio file into a transcription, voice segments and music information. The file is
 * decoded and mixed down to mono, then denoised. Voice detection and speech recognition both read
 * the denoised signal at the suppressor's rate, while music recognition reads the original mono
 * signal at its decoded rate. Each component is created lazily on first use and reused by later
 * calls. close releases only the components that were created, and process refuses to run
 * afterwards.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.lyric.WordTiming
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 音频智能处理流水线，负责整合多个音频识别模块，实现从原始音频中提取转录和音乐信息的完整流程。它封装了音频解码、降噪、语音检测、语音转文字和音乐识别等步骤，提供一个统一的接口供调用方使用。
 *
 * @param modelsDir 模型文件存放目录路径
 * @param useParaformer 是否使用 Paraformer 进行语音识别（默认为 true），如果为 false 则使用 LyricRecognizer
 * @param language 语言代码（仅在使用 LyricRecognizer 时有效，"auto" 表示根据文件名检测）
 * @param useSenseVoice 是否使用 SenseVoice 进行语音识别（默认为 true），如果为 true 则优先使用 SenseVoice
 */
class AudioIntelligencePipeline(
    private val modelsDir: String,
    private val useParaformer: Boolean = true,
    private val language: String = "auto",
    private val useSenseVoice: Boolean = true
) : AutoCloseable {

    private val noiseSuppressorLazy = lazy {
        val dir = DeepFilterNetSuppressor.ensureModels(modelsDir)
        DeepFilterNetSuppressor(dir)
    }
    private val voiceActivityDetectorLazy = lazy {
        val modelPath = VoiceActivityDetector.ensureModel(modelsDir)
        VoiceActivityDetector(modelPath)
    }
    private val musicRecognizerLazy = lazy { MusicRecognizer() }
    private val lyricRecognizerLazy = lazy { LyricRecognizer() }
    private val paraformerRecognizerLazy = lazy { ParaformerRecognizer() }
    private val senseVoiceRecognizerLazy = lazy { SenseVoiceRecognizer() }

    /**
     * Keeping the Lazy objects separate from these delegates lets close ask isInitialized without
     * forcing a model to load only to release it.
     */
    private val noiseSuppressor by noiseSuppressorLazy
    private val voiceActivityDetector by voiceActivityDetectorLazy
    private val musicRecognizer by musicRecognizerLazy
    private val lyricRecognizer by lyricRecognizerLazy
    private val paraformerRecognizer by paraformerRecognizerLazy
    private val senseVoiceRecognizer by senseVoiceRecognizerLazy

    /**
     * Volatile so that a close on another thread is seen by the check at the start of process.
     */
    @Volatile private var closed = false

    /** 处理单个音频文件，返回完整的音频智能识别结果
     *
     * @param audioPath 音频文件路径
     * @param onProgress 进度回调函数，参数为当前步骤名称和进度（0.0~1.0）
     */
    suspend fun process(
        audioPath: String,
        onProgress: (step: String, progress: Float) -> Unit
    ): AudioIntelligenceResult {
        // Throws IllegalStateException once close has run; an instance is not reusable after
        // closing.
        check(!closed) { "AudioIntelligencePipeline 已关闭，请重新实例化" }
        val start = System.currentTimeMillis()
        // Model loading, decoding, denoising and temporary file IO all block, so the whole body
        // runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // 1. 准备语音识别模块
            if (useSenseVoice) {
                senseVoiceRecognizer.prepare(modelsDir)
            } else if (useParaformer) {
                paraformerRecognizer.prepare(modelsDir)
            }
            // 2. 解码音频
            onProgress("解码音频", 0.1f)
            val (originalMono, sampleRate, durationMs) = decodeAndDownmix(audioPath)
            onProgress("降噪处理", 0.3f)
            val denoisedMono = noiseSuppressor.process(originalMono, sampleRate)
            // 降噪输出为模型采样率（48kHz），VAD 与识别按此采样率读取
            val denoisedRate = noiseSuppressor.sr
            onProgress("语音检测", 0.4f)
            val vadSegments = voiceActivityDetector.detect(
                denoisedMono,
                denoisedRate
            )
            onProgress("语音识别", 0.7f)
            // The engine is picked in the same order as in step 1: SenseVoice wins whenever
            // useSenseVoice is true, whatever useParaformer says. With useSenseVoice=false and
            // useParaformer=true, Paraformer is used. Only the lyric recognizer is prepared here,
            // because it needs a language.
            val transcription = if (useSenseVoice) {
                recognizeWithDenoisedAudio(
                    denoisedMono,
                    denoisedRate
                ) { senseVoiceRecognizer.recognize(it) }
            } else if (useParaformer) {
                recognizeWithDenoisedAudio(
                    denoisedMono,
                    denoisedRate
                ) { paraformerRecognizer.recognize(it) }
            } else {
                // With "auto", the language comes from the file name; any other value is passed
                // through unchanged.
                val lang = if (language == "auto") LanguageDetector.detectFromFilename(audioPath) else language
                lyricRecognizer.prepare(modelsDir, lang)
                recognizeWithDenoisedAudio(denoisedMono, denoisedRate) { lyricRecognizer.recognize(it) }
            }
            onProgress("音乐识别", 0.9f)
            // This step gets the undenoised mono signal, its original sample rate and the
            // decoder's duration, not the 48 kHz denoised output.
            val musicInfo = musicRecognizer.recognize(
                originalMono,
                sampleRate,
                durationMs
            )
            onProgress("完成", 1.0f)
            // processingTimeMs also covers model preparation, not just decoding and recognition.
            AudioIntelligenceResult(
                transcription = transcription,
                musicInfo = musicInfo,
                vadSegments = vadSegments,
                processingTimeMs = System.currentTimeMillis() - start
            )
        }
    }

    /**
     * A second call returns early. Each release is wrapped in runCatching, so a failure in one
     * component does not stop the others from being released.
     */
    override fun close() {
        if (closed) return
        closed = true
        if (noiseSuppressorLazy.isInitialized()) runCatching { noiseSuppressor.close() }
        if (voiceActivityDetectorLazy.isInitialized()) runCatching { voiceActivityDetector.close() }
        if (lyricRecognizerLazy.isInitialized()) runCatching { lyricRecognizer.release() }
        if (paraformerRecognizerLazy.isInitialized()) runCatching { paraformerRecognizer.release() }
        if (senseVoiceRecognizerLazy.isInitialized()) runCatching { senseVoiceRecognizer.release() }
    }

    /**
     * 语音识别接口使用"音频文件路径"，
     * 为复用降噪后的音频，先把降噪音频写入临时 WAV，再交给识别模块。
     */
    private suspend fun recognizeWithDenoisedAudio(
        denoisedMono: FloatArray,
        sampleRate: Int,
        recognize: suspend (String) -> List<WordTiming>
    ): List<WordTiming> {
        // The recognizers take paths, so the samples go through a temporary WAV file. The finally
        // block removes it even if writing or recognition throws, and deleteOnExit still applies
        // if that delete fails.
        val tempWav = File.createTempFile("kbx-denoised-", ".wav")
        tempWav.deleteOnExit()
        return try {
            WavWriter.write(tempWav.absolutePath, denoisedMono, sampleRate, channels = 1)
            recognize(tempWav.absolutePath)
        } finally {
            runCatching { tempWav.delete() }
        }
    }

    /** 解码音频文件并转换为单声道，返回 (单声道音频样本, 采样率, 时长毫秒) */
    private fun decodeAndDownmix(path: String): Triple<FloatArray, Int, Long> {
        // Only the text after the last dot counts, in lower case, so "Song.KBX" goes to KbxFormat.
        // A path with no dot gives an empty extension and goes to AudioFileDecoder.
        val ext = path.substringAfterLast('.', "").lowercase()
        val samples: FloatArray
        val sampleRate: Int
        val channels: Int
        val durationMs: Long
        if (ext == "kbx") {
            val kbx = KbxFormat.read(path)
            samples = kbx.samples
            sampleRate = kbx.sampleRate
            channels = kbx.channels
            durationMs = kbx.durationMs
        } else {
            val d = AudioFileDecoder.decode(path)
            samples = d.samples
            sampleRate = d.sampleRate
            channels = d.channels
            durationMs = d.durationMs
        }
        val mono = downmixToMono(samples, channels)
        return Triple(mono, sampleRate, durationMs)
    }

    /** 将多声道音频样本转换为单声道，通过对每帧的所有声道样本求平均值实现 */
    private fun downmixToMono(samples: FloatArray, channels: Int): FloatArray {
        // Mono input, and a channel count of zero or less, returns the same array without copying.
        if (channels <= 1) return samples
        // Integer division drops a trailing partial frame: 7 samples at 2 channels give 3 frames,
        // and the last sample is ignored. A stereo frame of 0.2 and 0.6 becomes 0.4.
        val frames = samples.size / channels
        val mono = FloatArray(frames)
        for (f in 0 until frames) {
            var sum = 0f
            for (c in 0 until channels) sum += samples[f * channels + c]
            mono[f] = sum / channels
        }
        return mono
    }
}
