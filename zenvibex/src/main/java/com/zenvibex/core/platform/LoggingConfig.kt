/*
 * Resolves a log level for each tag and decides whether a message at a given level should print.
 * The global level comes from the environment variable, then the properties file, then INFO, and
 * per-tag overrides come only from the file. The result is cached after the first load, and reload
 * clears it so that the next lookup reads everything again. Every query from shouldLog goes
 * through loadConfig.
 */
package com.zenvibex.core.platform

import java.io.File
import java.io.FileInputStream
import java.util.Properties

/**
 * 统一日志配置
 *
 * 支持三级配置优先级：环境变量 > 配置文件 > 默认值
 *
 * 配置文件：~/.zenvibex/config/logging.properties
 *
 * 支持的配置项：
 *   log.level=DEBUG|INFO|WARN|ERROR|OFF          全局日志级别
 *   log.level.<tag>=DEBUG|INFO|WARN|ERROR|OFF    按 tag 覆盖级别（优先级高于全局）
 *
 * 环境变量：
 *   KARAOKE_LOG_LEVEL  - 全局日志级别（优先级最高）
 *
 * 示例配置：
 *   log.level=INFO
 *   log.level.KaraokeScoring=DEBUG    # 评分功能输出详细调试日志
 *   log.level.VocalSeparator=WARN     # 人声分离仅 warn 级别
 *   log.level.Vosk=ERROR              # 语音识别仅 error 级别
 */
object LoggingConfig {

    /**
     * shouldLog compares ordinals, so this declaration order (DEBUG lowest, OFF highest) sets the
     * severity ranking.
     */
    enum class LogLevel {
        DEBUG, INFO, WARN, ERROR, OFF;

        companion object {
            fun parse(value: String?): LogLevel? {
                if (value.isNullOrBlank()) return null
                // Matching ignores case and surrounding spaces, so " warn " gives WARN. Unknown
                // text gives null, which lets the caller fall through to the next source.
                return entries.find { it.name.equals(value.trim(), ignoreCase = true) }
            }
        }
    }

    private const val CONFIG_RELATIVE_PATH = ".zenvibex/config/logging.properties"
    const val PROP_GLOBAL_LEVEL = "log.level"
    const val PROP_TAG_PREFIX = "log.level."
    const val ENV_LOG_LEVEL = "KARAOKE_LOG_LEVEL"
    val DEFAULT_LEVEL = LogLevel.INFO

    /**
     * Volatile so that a value set or cleared by one thread is visible to other threads.
     */
    @Volatile
    private var cached: Config? = null

    data class Config(
        val globalLevel: LogLevel,
        val tagLevels: Map<String, LogLevel>
    ) {
        fun levelFor(tag: String): LogLevel {
            // Only an exact, case-sensitive tag match overrides the global level.
            return tagLevels[tag] ?: globalLevel
        }
    }

    /**
     * 加载配置（首次调用时加载，后续使用缓存）
     */
    fun loadConfig(): Config = cached ?: doLoadConfig().also { cached = it }

    /**
     * 重新加载配置（清空缓存）
     */
    fun reload() {
        // The next loadConfig call reads the environment variable and the file again.
        cached = null
    }

    /**
     * 获取指定 tag 的日志级别
     */
    fun levelFor(tag: String): LogLevel = loadConfig().levelFor(tag)

    /**
     * 判断是否应该输出日志
     */
    fun shouldLog(tag: String, level: LogLevel): Boolean {
        val effective = levelFor(tag)
        // With WARN in effect, INFO (1) is below WARN (2) and is dropped, while ERROR (3) passes.
        // The OFF check also stops a call made at level OFF, which would otherwise pass the
        // ordinal test.
        return level.ordinal >= effective.ordinal && effective != LogLevel.OFF
    }

    /**
     * 创建默认配置文件模板
     */
    fun createConfigTemplate(): File {
        val configFile = configFilePath()
        // An existing file is never overwritten, and its path is returned either way.
        if (!configFile.exists()) {
            configFile.parentFile?.mkdirs()
            configFile.writeText(
                """
                # ZenviBex 日志配置
                #
                # 配置优先级：环境变量 KARAOKE_LOG_LEVEL > 本文件 > 默认(INFO)
                #
                # 全局日志级别：DEBUG / INFO / WARN / ERROR / OFF
                #   DEBUG: 开发调试，输出所有日志（含详细性能数据）
                #   INFO:  生产推荐，输出关键流程和阶段耗时
                #   WARN:  仅警告和错误
                #   ERROR: 仅错误
                #   OFF:   关闭所有日志
                #
                # 环境变量：KARAOKE_LOG_LEVEL
                log.level=INFO

                # 按 tag 覆盖（可选，优先级高于全局级别）
                # 格式：log.level.<tag>=<level>
                #
                # 常用 tag：
                #   KaraokeScoring   - 卡拉OK 评分（解码、音高检测、评分计算）
                #   VocalSeparator  - 人声分离（ONNX 推理）
                #   Vosk            - 歌词识别（Vosk ASR）
                #   Paraformer      - 歌词识别（Paraformer ASR）
                #   MusicRecognizer - 音乐识别
                #   Cutter          - 歌曲分割
                #
                # 示例：评分功能输出 DEBUG 级别详细日志（排查性能瓶颈）
                # log.level.KaraokeScoring=DEBUG
                #
                # 示例：Vosk 日志降噪到 WARN
                # log.level.Vosk=WARN
                """.trimIndent()
            )
        }
        return configFile
    }

    /**
     * 配置文件路径
     */
    fun configFilePath(): File {
        // Falls back to the current directory when user.home is unset.
        val homeDir = System.getProperty("user.home") ?: "."
        return File(File(homeDir), CONFIG_RELATIVE_PATH)
    }

    private fun doLoadConfig(): Config {
        // 最高优先级：环境变量；次优先级：配置文件（仅在环境变量未设置时读取）；最后为默认级别
        val globalLevel = LogLevel.parse(System.getenv(ENV_LOG_LEVEL))
            ?: loadProperties()?.let { LogLevel.parse(it.getProperty(PROP_GLOBAL_LEVEL)) }
            ?: DEFAULT_LEVEL

        val tagLevels = mutableMapOf<String, LogLevel>()
        // Tag overrides are read from the file even when the environment variable sets the global
        // level, so the file is loaded a second time here.
        loadProperties()?.forEach { key, value ->
            val keyStr = key.toString()
            if (keyStr.startsWith(PROP_TAG_PREFIX) && keyStr != PROP_GLOBAL_LEVEL) {
                // "log.level.Vosk" yields the tag "Vosk".
                val tag = keyStr.removePrefix(PROP_TAG_PREFIX)
                // Entries whose value does not parse are skipped without any message.
                LogLevel.parse(value.toString())?.let { level ->
                    tagLevels[tag] = level
                }
            }
        }

        return Config(globalLevel, tagLevels)
    }

    private fun loadProperties(): Properties? {
        val file = configFilePath()
        // A missing file silently means no file settings, so the defaults apply.
        if (!file.exists()) return null

        return try {
            val props = Properties()
            FileInputStream(file).use { props.load(it) }
            props
        } catch (e: Exception) {
            println("[LoggingConfig] 警告：读取日志配置文件失败：${file.path}（${e.message}）")
            null
        }
    }
}
