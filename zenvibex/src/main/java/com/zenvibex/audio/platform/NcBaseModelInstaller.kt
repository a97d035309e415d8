/*
 * Prepares the base models that voice conversion needs under an engine root. Each listed file is
 * downloaded to a temporary file, checked against its SHA-256 digest and then renamed into place.
 * After that, a bundled Python script runs once to produce an ONNX output. isReady and
 * missingCount only test whether files exist, while install also replaces files whose digest does
 * not match. Progress is reported through a callback as VoiceEngineState values.
 */
package com.zenvibex.audio.platform

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * RVC 转换所依赖的底座模型：下载 HuBERT 与 v2 预训练权重，并按需导出 hubert onnx。
 */
object NcBaseModelInstaller {

    /**
     * Each entry pairs a path relative to the engine root with its expected hex SHA-256 digest;
     * list order sets the index reported in progress.
     */
    private val FILES = listOf(
        NcModelFile(
            "rvc/assets/hubert_base/config.json",
            "0346950779dfb7f9316fa74ed846e2b8a22a08eedfdc5387b73f327cb1a4a7cf",
        ),
        NcModelFile(
            "rvc/assets/hubert_base/preprocessor_config.json",
            "7c1976a680fb7acc757cd36fb08eef878fa36c70b4c9d2d595df9c608bbbbf0e",
        ),
        NcModelFile(
            "rvc/assets/hubert_base/pytorch_model.bin",
            "cc8c20f4b90a520757260197a3ff2505705a7adbd20ad9eeaa4e1a9b38442ef5",
        ),
        NcModelFile(
            "rvc/assets/pretrained_v2/f0G48k.pth",
            "b5d51f589cc3632d4eae36a315b4179397695042edc01d15312e1bddc2b764a4",
        ),
        NcModelFile(
            "rvc/assets/pretrained_v2/f0D48k.pth",
            "2269b73c7a4cf34da09aea99274dabf99b2ddb8a42cbfb065fb3c0aa9a2fc748",
        ),
    )

    private const val SOURCE_MIRROR = "https://hf-mirror.com/lj1995/VoiceConversionWebUI/resolve/main/"
    private const val SOURCE_HF = "https://huggingface.co/lj1995/VoiceConversionWebUI/resolve/main/"

    private const val EXPORT_SCRIPT = "export_hubert_onnx.py"
    private const val EXPORT_OUTPUT = "rvc/assets/hubert_base/hubert_v2.onnx"

    private const val EXPORT_TIMEOUT_MIN = 15L
    private const val EXPORT_LOG_TAIL_LINES = 3
    private const val EXPORT_LOG = "nc-export.log"

    /** 底座模型文件，摘要供校验。 */
    data class NcModelFile(val relPath: String, val sha256: String)

    /**
     * Digests are not checked here, only presence; downloadFiles is where contents are verified.
     */
    fun isReady(engineRoot: File): Boolean =
        FILES.all { File(engineRoot, it.relPath).isFile } &&
            File(engineRoot, EXPORT_OUTPUT).isFile

    /**
     * Counts the five listed files plus the export output, so the result ranges from 0 to 6; a
     * fresh root yields 6.
     */
    fun missingCount(engineRoot: File): Int =
        FILES.count { !File(engineRoot, it.relPath).isFile } +
            (if (File(engineRoot, EXPORT_OUTPUT).isFile) 0 else 1)

    /** 镜像优先，HuggingFace 官方兜底。 */
    fun sourcesFor(relPath: String): List<String> = listOf(
        SOURCE_MIRROR + relPath,
        SOURCE_HF + relPath,
    )

    /** 下载缺失底座模型 + 导出 onnx。 */
    suspend fun install(engineRoot: File, progress: (VoiceEngineState) -> Unit) {
        withContext(Dispatchers.IO) {
            downloadFiles(engineRoot, progress)
            // The export runs only when its output is absent, so an existing ONNX file is kept
            // even if downloads just replaced source files.
            if (!File(engineRoot, EXPORT_OUTPUT).isFile) {
                progress(VoiceEngineState.NcExporting)
                runExport(engineRoot)
            }
        }
    }

    /** 逐个下载缺失或校验不通过的底座模型：先写入 .download 临时文件，校验通过后改名落盘。 */
    internal suspend fun downloadFiles(
        engineRoot: File,
        progress: (VoiceEngineState) -> Unit,
        sourceUrls: (String) -> List<String> = ::sourcesFor,
        files: List<NcModelFile> = FILES,
    ) {
        withContext(Dispatchers.IO) {
            files.forEachIndexed { index, file ->
                val dest = File(engineRoot, file.relPath)
                val remoteSha = file.sha256
                // A present file whose digest matches, compared case-insensitively, is skipped
                // without any progress event, so reported indexes can jump, for example from 1 to
                // 3.
                if (dest.isFile && sha256OfFile(dest).equals(remoteSha, ignoreCase = true)) return@forEachIndexed
                val name = dest.name
                // Emits an initial event with zero bytes and -1 for total size and ETA before the
                // downloader reports real figures.
                progress(
                    VoiceEngineState.NcDownloading(name, index + 1, files.size, 0, -1, 0, -1),
                )
                dest.parentFile?.mkdirs()
                // The download goes to the target name plus ".download" in the same directory; the
                // returned file is what gets renamed.
                val downloaded = EnginePackageDownloader(sourceUrls(file.relPath), { p ->
                    progress(
                        VoiceEngineState.NcDownloading(
                            name,
                            index + 1,
                            files.size,
                            p.downloadedBytes,
                            p.totalBytes,
                            p.speedBytesPerSec,
                            p.etaSeconds,
                        ),
                    )
                }).downloadVerified(File(dest.parentFile, dest.name + ".download"), remoteSha)
                // A stale or mismatched target is removed first because renameTo can fail when the
                // destination already exists.
                if (dest.isFile) dest.delete()
                check(downloaded.renameTo(dest)) { "底座模型落盘失败: ${file.relPath}" }
            }
        }
    }

    /**
     * 跑 export_hubert_onnx.py：前置存在性检查 + 日志落盘 + 15 分钟硬超时。
     */
    private fun runExport(engineRoot: File) {
        // 前置检查：脚本或 python.exe 缺失时明确提示重装引擎包。
        val script = File(engineRoot, EXPORT_SCRIPT)
        // Expects the bundled interpreter at this fixed relative path.
        val pythonExe = File(engineRoot, "python/python.exe")
        check(script.isFile && pythonExe.isFile) {
            "引擎入口缺失（export_hubert_onnx.py / python.exe），无法生成转换模型；请重装引擎包"
        }
        val logFile = File(engineRoot.parentFile, EXPORT_LOG)
        // Stderr is merged into stdout and both go to the log file, replacing any earlier log.
        val process = ProcessBuilder(listOf(pythonExe.absolutePath, script.absolutePath))
            .redirectErrorStream(true)
            .redirectOutput(logFile)
            .start()
        // Blocks the current thread for up to 15 minutes.
        val finished = process.waitFor(EXPORT_TIMEOUT_MIN, java.util.concurrent.TimeUnit.MINUTES)
        if (!finished) {
            // A timeout kills the process and raises TrainingException, unlike the other failures,
            // which raise IllegalStateException.
            process.destroyForcibly()
            throw TrainingException("转换模型导出超时（15 分钟），请重试", null)
        }
        val code = process.exitValue()
        if (code != 0) {
            val tail = exportErrorTail(logFile)
            throw IllegalStateException("转换模型导出失败（exit=$code）：$tail")
        }
        // Exit code 0 alone does not count as success; the output file must also exist.
        check(File(engineRoot, EXPORT_OUTPUT).isFile) { "导出产物缺失: $EXPORT_OUTPUT" }
        // 成功后删除日志，失败时保留供排查。
        logFile.delete()
    }

    /** 日志尾部摘要（供错误信息展示）；读不到时指向完整日志路径。 */
    private fun exportErrorTail(logFile: File): String =
        runCatching {
            // For a 10-line log, this returns the last three lines joined by " | ".
            logFile.readLines().takeLast(EXPORT_LOG_TAIL_LINES).joinToString(" | ")
        }.getOrElse { "详见 ${logFile.absolutePath}" }
}
