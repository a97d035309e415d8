// Stand-in for the sherpa-onnx Java API (com.k2fsa.sherpa.onnx), which no registry here serves.
// Only the classes and members that SenseVoiceRecognizer and ParaformerRecognizer call. It checks the
// model and tokens files as the engine does and recognizes nothing: empty text, no tokens. For tests, a
// recognizer tells whether it was released, and onDecode runs on each decode.
package com.k2fsa.sherpa.onnx

import java.io.File

class OfflineSenseVoiceModelConfig(val model: String) {
    class Builder {
        private var model = ""
        fun setModel(model: String) = apply { this.model = model }
        fun setLanguage(language: String) = this
        fun setInverseTextNormalization(enabled: Boolean) = this
        fun build() = OfflineSenseVoiceModelConfig(model)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OfflineParaformerModelConfig(val model: String) {
    class Builder {
        private var model = ""
        fun setModel(model: String) = apply { this.model = model }
        fun build() = OfflineParaformerModelConfig(model)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OfflineModelConfig(val model: String, val tokens: String) {
    class Builder {
        private var model = ""
        private var tokens = ""
        fun setSenseVoice(config: OfflineSenseVoiceModelConfig) = apply { model = config.model }
        fun setParaformer(config: OfflineParaformerModelConfig) = apply { model = config.model }
        fun setTokens(tokens: String) = apply { this.tokens = tokens }
        fun setNumThreads(numThreads: Int) = this
        fun setDebug(debug: Boolean) = this
        fun build() = OfflineModelConfig(model, tokens)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig) {
    class Builder {
        private var modelConfig = OfflineModelConfig("", "")
        fun setOfflineModelConfig(config: OfflineModelConfig) = apply { modelConfig = config }
        fun setDecodingMethod(method: String) = this
        fun build() = OfflineRecognizerConfig(modelConfig)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OfflineStream {
    var samples = 0
        private set

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples.size
    }

    fun release() {}
}

class OfflineRecognizerResult(val text: String, val tokens: Array<String>, val timestamps: FloatArray)

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    init {
        val model = File(config.modelConfig.model)
        val tokens = File(config.modelConfig.tokens)
        require(model.isFile) { "Model file not found: ${model.path}" }
        require(tokens.isFile) { "Tokens file not found: ${tokens.path}" }
    }

    var released = false
        private set

    fun createStream() = OfflineStream()

    /**
     * No model runs here: decode only calls onDecode with this recognizer, whereas sherpa-onnx
     * decodes the stream's audio.
     */
    fun decode(stream: OfflineStream) = onDecode(this)

    /**
     * The result is always empty text, tokens and timestamps, whatever the stream received, unlike
     * sherpa-onnx, which returns what it recognized.
     */
    fun getResult(stream: OfflineStream) = OfflineRecognizerResult("", emptyArray(), FloatArray(0))

    fun release() {
        released = true
    }

    companion object {
        @JvmStatic var onDecode: (OfflineRecognizer) -> Unit = {}
    }
}
