/*
 * Builds a placeholder LRC whose lines repeat a fixed symbol every five seconds across an audio
 * file's length. generate reads the duration through Java Sound's AudioSystem, then
 * buildLrcTemplate writes a header tag and one line per interval, each stamped by formatTimestamp.
 * A non-positive or unreadable duration yields an empty string.
 */
package com.zenvibex.audio.lyric

import java.io.File
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException

/**
 * 模板 LRC 生成器：输出固定时间轴占位歌词。
 *
 * 行为约定：
 * 1) 仅当能读取到有效音频时长时才生成占位轴；
 * 2) 行间隔固定为 5s；
 * 3) 文案统一为 `♪`；
 * 4) 输出时间戳格式：`[mm:ss.cc]`。
 */
class TemplateLrcGenerator {

    companion object {
        /** 每行占位歌词间隔，固定 5 秒。 */
        const val LINE_INTERVAL_MS = 5_000L

        /** 占位歌词文案。 */
        const val PLACEHOLDER_TEXT = "♪"
    }

    /**
     * 根据音频文件生成占位 LRC 文本；无法读取时长时返回空串。
     */
    fun generate(audioFilePath: String): String {
        val durationMs = readAudioDurationMs(audioFilePath)
        if (durationMs <= 0) return ""
        return buildLrcTemplate(durationMs)
    }

    /**
     * 由音频时长直接构造模板 LRC 文本。
     */
    internal fun buildLrcTemplate(durationMs: Long): String {
        if (durationMs <= 0) return ""
        val output = StringBuilder()
        output.append("[re:ZenviBex]\n")
        var t = 0L
        // Lines start at 0 and stop before durationMs: 12_000 ms gives 0, 5 and 10 s, while
        // exactly 10_000 ms gives only 0 and 5 s.
        while (t < durationMs) {
            output.append(formatTimestamp(t))
                .append(PLACEHOLDER_TEXT)
                .append('\n')
            t += LINE_INTERVAL_MS
        }
        return output.toString()
    }

    /**
     * 格式化为 `[mm:ss.cc]`。
     */
    internal fun formatTimestamp(ms: Long): String {
        // Minutes never wrap into hours and centiseconds truncate: 65_437 ms gives [01:05.43],
        // 3_600_000 ms gives [60:00.00].
        val totalSeconds = ms / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        val centis = (ms % 1000) / 10
        return String.format("[%02d:%02d.%02d]", minutes, seconds, centis)
    }

    /**
     * 使用 JDK 原生 AudioSystem 获取音频总时长（毫秒）。
     *
     * - 能识别格式且 frameLength / frameRate 有效 → 返回时长；
     * - 任何失败（格式不识别、文件不可读等）→ 返回 -1。
     */
    internal fun readAudioDurationMs(audioFilePath: String): Long {
        return try {
            val file = File(audioFilePath)
            AudioSystem.getAudioInputStream(file).use { stream ->
                val frames = stream.frameLength
                val rate = stream.format.frameRate
                // An unknown frame count or rate (AudioSystem.NOT_SPECIFIED, -1) falls to -1;
                // 441_000 frames at 44100 Hz gives 10_000 ms.
                if (frames > 0 && rate > 0f) ((frames / rate.toDouble()) * 1000).toLong() else -1L
            }
        } catch (e: UnsupportedAudioFileException) {
            -1L
        } catch (e: Exception) {
            -1L
        }
    }
}
