/*
 * Resolves three integer settings for karaoke scoring (parallelism, frame size and hop size) from
 * environment variables first, then a properties file under the user's home directory, then
 * built-in defaults. loadConfig asks readIntConfig for each setting. If the environment value is
 * missing, blank or not an integer, readIntConfig reads the file afresh through
 * loadConfigProperties, so one load can open the file up to three times. Non-positive results are
 * replaced by defaults before the Config is built. createConfigTemplate writes a starter file at
 * the same configFilePath location that the readers use.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.io.IOException
import java.util.Properties

/**
 * 卡拉OK评分引擎配置中心。
 *
 * ## 用法
 *
 * ### 方式1：配置文件
 * 在用户主目录下创建配置文件：
 * ```
 * ~/.zenvibex/config/karaoke_scoring.properties
 * ```
 *
 * 配置文件内容示例：
 * ```
 * # 并行线程数（0=自动检测 CPU 核心数，1=串行）
 * scoring.parallelism=8
 *
 * # 帧大小（样本数，默认 2048）
 * scoring.frame_size=2048
 *
 * # 帧移（样本数，默认 1024）
 * scoring.hop_size=1024
 * ```
 *
 * ### 方式2：环境变量
 * ```bash
 * export KARAOKE_SCORING_PARALLELISM=8
 * ```
 *
 * 优先级：环境变量 > 配置文件 > 默认值
 */
object KaraokeScoringConfig {

    // ── 默认值 ──────────────────────────────────────────────

    /** 默认并行线程数（= 自动检测 CPU 核心数） */
    val DEFAULT_PARALLELISM = Runtime.getRuntime().availableProcessors()

    /** 默认帧大小（样本数） */
    const val DEFAULT_FRAME_SIZE = 2048

    /** 默认帧移（样本数） */
    const val DEFAULT_HOP_SIZE = 1024

    // ── 配置项名称 ──────────────────────────────────────────

    /** 配置文件路径（用户主目录下） */
    private const val CONFIG_RELATIVE_PATH = ".zenvibex/config/karaoke_scoring.properties"

    /** 属性名：并行线程数 */
    const val PROP_PARALLELISM = "scoring.parallelism"

    /** 属性名：帧大小 */
    const val PROP_FRAME_SIZE = "scoring.frame_size"

    /** 属性名：帧移 */
    const val PROP_HOP_SIZE = "scoring.hop_size"

    /** 环境变量名：并行线程数 */
    const val ENV_PARALLELISM = "KARAOKE_SCORING_PARALLELISM"

    /** 环境变量名：帧大小 */
    const val ENV_FRAME_SIZE = "KARAOKE_SCORING_FRAME_SIZE"

    /** 环境变量名：帧移 */
    const val ENV_HOP_SIZE = "KARAOKE_SCORING_HOP_SIZE"

    // ── 数据类 ──────────────────────────────────────────────

    /**
     * 卡拉OK评分引擎配置。
     *
     * @param parallelism 并行线程数
     * @param frameSize 帧大小（样本数）
     * @param hopSize 帧移（样本数）
     */
    data class Config(
        val parallelism: Int,
        val frameSize: Int,
        val hopSize: Int
    ) {
        override fun toString(): String =
            "KaraokeScoringConfig(parallelism=$parallelism, frameSize=$frameSize, hopSize=$hopSize)"
    }

    // ── 配置加载 ────────────────────────────────────────────

    /**
     * 加载卡拉OK评分引擎配置。
     *
     * 加载顺序（优先级从高到低）：
     * 1. 环境变量
     * 2. 配置文件 `~/.zenvibex/config/karaoke_scoring.properties`
     * 3. 默认值
     *
     * @return 合并后的配置对象
     */
    fun loadConfig(): Config {
        // 并行线程数：环境变量 → 配置文件 → 默认（0=自动检测）
        val rawParallelism = readIntConfig(ENV_PARALLELISM, PROP_PARALLELISM, DEFAULT_PARALLELISM)
        // readIntConfig returns a file value of 0 as is, so this check is what turns the
        // template's 0 into auto-detection: for example, with no environment variable and a file
        // value of 0, raw becomes 0 and is then replaced by the processor count.
        val parallelism = if (rawParallelism <= 0) DEFAULT_PARALLELISM else rawParallelism

        // Same rule as for parallelism: a value such as -5 from the environment or the file falls
        // back to 2048, while a value that is not a number never reaches here because
        // readIntConfig already skipped it.
        val frameSize = readIntConfig(ENV_FRAME_SIZE, PROP_FRAME_SIZE, DEFAULT_FRAME_SIZE)
            .let { if (it <= 0) DEFAULT_FRAME_SIZE else it }

        // Non-positive hop sizes fall back to 1024, independently of the frame size chosen above.
        val hopSize = readIntConfig(ENV_HOP_SIZE, PROP_HOP_SIZE, DEFAULT_HOP_SIZE)
            .let { if (it <= 0) DEFAULT_HOP_SIZE else it }

        return Config(
            parallelism = parallelism,
            frameSize = frameSize,
            hopSize = hopSize
        )
    }

    // ── 配置文件创建 ────────────────────────────────────────

    /**
     * 生成默认配置文件模板（如果不存在）。
     *
     * @return 配置文件路径
     */
    fun createConfigTemplate(): File {
        val configFile = configFilePath()
        // An existing file is left untouched, so user edits survive repeated calls and the same
        // path is returned either way.
        if (!configFile.exists()) {
            // Creates the config directory under the home directory so that writeText has a place
            // to write.
            configFile.parentFile?.mkdirs()
            // The template writes parallelism as 0, which loadConfig maps to the processor count
            // rather than to serial mode.
            configFile.writeText(
                """
                # ZenviBex 卡拉OK 评分配置
                #
                # 配置优先级：环境变量 > 本文件 > 默认值
                #
                # parallelism: 帧检测并行线程数
                #   0 或留空 = 自动检测（使用全部 CPU 核心，推荐桌面端）
                #   1        = 串行模式（最低延迟，适合流式逐帧评分）
                #   2~N      = 指定并行度（N ≤ CPU核心数）
                #   高并发场景建议：并发数 × parallelism ≤ CPU核心数
                #
                # 环境变量：KARAOKE_SCORING_PARALLELISM
                scoring.parallelism=0

                # frame_size: 分析帧大小（样本数，默认 2048，一般无需修改）
                # 环境变量：KARAOKE_SCORING_FRAME_SIZE
                scoring.frame_size=2048

                # hop_size: 帧移（样本数，默认 1024，一般无需修改）
                # 环境变量：KARAOKE_SCORING_HOP_SIZE
                scoring.hop_size=1024
                """.trimIndent()
            )
        }
        return configFile
    }

    // ── 私有方法 ────────────────────────────────────────────

    /** 配置文件路径 */
    fun configFilePath(): File = File(
        File(System.getProperty("user.home") ?: "."),
        CONFIG_RELATIVE_PATH
    )

    /**
     * 合并读取整数配置：环境变量 → 配置文件 → 默认值。
     */
    private fun readIntConfig(envVar: String, propertyKey: String, defaultValue: Int): Int {
        // 1. 环境变量（最高优先级）
        System.getenv(envVar)?.takeIf { it.isNotBlank() }?.let { raw ->
            raw.toIntOrNull()?.let { return it }
        }

        // 2. 配置文件
        loadConfigProperties()?.getProperty(propertyKey)
            ?.takeIf { it.isNotBlank() }
            ?.toIntOrNull()?.let { return it }

        // 3. 默认值
        return defaultValue
    }

    /**
     * 从配置文件加载属性。
     */
    private fun loadConfigProperties(): Properties? {
        val configFile = configFilePath()
        // A missing file is not an error: readIntConfig then falls through to the default without
        // logging.
        if (!configFile.exists()) return null

        return try {
            Properties().apply {
                // use closes the stream even when load throws, before the catch blocks run.
                configFile.inputStream().use { load(it) }
            }
        } catch (e: IOException) {
            // A read failure is reported and turned into null, so loading falls back to defaults
            // instead of failing.
            println("[KaraokeScoringConfig] 警告：读取配置文件失败：${configFile.path}（${e.message}）")
            null
        } catch (e: IllegalArgumentException) {
            println("[KaraokeScoringConfig] 警告：读取配置文件失败：${configFile.path}（${e.message}）")
            null
        }
    }
}
