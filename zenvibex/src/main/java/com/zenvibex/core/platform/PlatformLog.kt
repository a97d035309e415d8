package com.zenvibex.core.platform

/**
 * 平台日志抽象（JVM/Desktop 实现）
 *
 * 基于 LoggingConfig 的 tag 级日志开关，支持按 tag 单独配置日志级别。
 *
 * 用法示例：
 * ```
 * PlatformLog.d("KaraokeScoring", "AudioDecoder: 解码开始")
 * PlatformLog.i("VocalSeparator", "ORT Session created")
 * PlatformLog.w("Vosk", "模型未加载", e)
 * PlatformLog.e("MusicRecognizer", "识别失败", e)
 * ```
 *
 * 配置方式详见 [LoggingConfig]。
 */
object PlatformLog {
    /**
     * Every call consults LoggingConfig, which reads the file only on first use or after reload.
     * Messages go to stdout, and stack traces go to stderr.
     */
    fun d(tag: String, msg: String) {
        if (LoggingConfig.shouldLog(tag, LoggingConfig.LogLevel.DEBUG)) {
            println("[$tag] D: $msg")
        }
    }

    fun i(tag: String, msg: String) {
        if (LoggingConfig.shouldLog(tag, LoggingConfig.LogLevel.INFO)) {
            println("[$tag] I: $msg")
        }
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        if (LoggingConfig.shouldLog(tag, LoggingConfig.LogLevel.WARN)) {
            println("[$tag] W: $msg")
            t?.printStackTrace()
        }
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        if (LoggingConfig.shouldLog(tag, LoggingConfig.LogLevel.ERROR)) {
            println("[$tag] E: $msg")
            t?.printStackTrace()
        }
    }
}
