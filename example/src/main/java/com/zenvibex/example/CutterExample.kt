/*
 * Command-line run that analyzes the input at MEDIUM sensitivity, prints its duration,
 * silent-segment and cut-point counts and each cut, then exports 0 ms to the first cut using
 * samples from a separate CutterAudio.decode call.
 */
package com.zenvibex.example

import com.zenvibex.audio.platform.CutterAudio
import com.zenvibex.core.audio.SilenceDetector
import java.io.File

/**
 * 切歌示例：分析音频文件（WAV / MP3），打印切点，并将第一段导出为 WAV。
 *
 * 用法：CutterExample <音频文件> <输出目录>
 */
fun main(args: Array<String>) {
    // Any other argument count throws IllegalArgumentException with the usage text.
    require(args.size == 2) { "用法：CutterExample <音频文件> <输出目录>" }
    val (input, outDir) = args

    val analysis = CutterAudio.analyze(input, SilenceDetector.Sensitivity.MEDIUM)
    println("时长 ${analysis.durationMs} ms，静音段 ${analysis.silentSegments.size} 个，切点 ${analysis.cutPoints.size} 个")
    analysis.cutPoints.forEachIndexed { i, cut -> println("切点 ${i + 1}: ${cut.positionMs} ms") }

    // 第一段：开头到第一个切点；没有切点时为整首
    val endMs = analysis.cutPoints.firstOrNull()?.positionMs ?: analysis.durationMs
    val out = File(outDir, File(input).nameWithoutExtension + "_1.wav")
    out.parentFile?.mkdirs()
    CutterAudio.exportSegmentToWav(CutterAudio.decode(input), 0L, endMs, out.path)
    println("第一段 0–$endMs ms → ${out.path}")
}
