/*
 * Converts KBX audio files to WAV after a license check, reporting each outcome as a sealed result
 * rather than throwing. exportToWav validates the file, reads it through KbxFormat and writes it
 * with WavWriter, while exportSongToWav applies it to a vocals file and an accompaniment file.
 */
package com.zenvibex.audio.platform

import com.zenvibex.kit.license.DesktopLicenseManager
import java.io.File

object KbxExporter {

    sealed class ExportResult {
        data class Success(val outputPath: String) : ExportResult()
        data class Error(val message: String) : ExportResult()
        data class Denied(val reason: String) : ExportResult()
    }

    fun exportToWav(kbxPath: String, outputDir: String, outputName: String? = null): ExportResult {
        if (!DesktopLicenseManager.canExport()) {
            // Used as an expression, this when must be exhaustive, so any new LicenseState needs a
            // message here and in exportSongToWav.
            val reason = when (DesktopLicenseManager.getLicenseState()) {
                DesktopLicenseManager.LicenseState.TRIAL -> "试用版不支持导出功能，请升级为正式会员后使用"
                DesktopLicenseManager.LicenseState.UNKNOWN -> "请先激活会员许可后使用导出功能"
                DesktopLicenseManager.LicenseState.UNLOCKED -> "会员已过期，请续费后使用导出功能"
            }
            return ExportResult.Denied(reason)
        }

        val kbxFile = File(kbxPath)
        if (!kbxFile.exists()) return ExportResult.Error("KBX 文件不存在: $kbxPath")
        if (!KbxFormat.isKbxFile(kbxPath)) return ExportResult.Error("不是有效的 KBX 文件: $kbxPath")

        return try {
            val audio = KbxFormat.read(kbxPath)
            // Without outputName the source base name is reused, so /a/song.kbx becomes song.wav
            // inside outputDir.
            val name = outputName ?: kbxFile.nameWithoutExtension
            val wavFile = File(outputDir, "$name.wav")
            wavFile.parentFile?.mkdirs()
            WavWriter.write(
                wavFile.absolutePath,
                audio.samples,
                audio.sampleRate,
                audio.channels
            )
            ExportResult.Success(wavFile.absolutePath)
        } catch (e: SeparationException) {
            ExportResult.Error(e.message ?: "KBX 解密失败")
        } catch (e: Exception) {
            ExportResult.Error("导出失败: ${e.message}")
        }
    }

    fun exportSongToWav(vocalsKbxPath: String, accompKbxPath: String, outputDir: String, songName: String): List<ExportResult> {
        if (!DesktopLicenseManager.canExport()) {
            val reason = when (DesktopLicenseManager.getLicenseState()) {
                DesktopLicenseManager.LicenseState.TRIAL -> "试用版不支持导出功能，请升级为正式会员后使用"
                DesktopLicenseManager.LicenseState.UNKNOWN -> "请先激活会员许可后使用导出功能"
                DesktopLicenseManager.LicenseState.UNLOCKED -> "会员已过期，请续费后使用导出功能"
            }
            // Both slots are denied so that callers still get one result per file, with vocals
            // first.
            return listOf(ExportResult.Denied(reason), ExportResult.Denied(reason))
        }

        // Each call repeats the license check, and the second export runs even if the first fails.
        val vocalsResult = exportToWav(vocalsKbxPath, outputDir, "${songName}_vocals")
        val accompResult = exportToWav(accompKbxPath, outputDir, "${songName}_accomp")

        return listOf(vocalsResult, accompResult)
    }
}
