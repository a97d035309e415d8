package com.zenvibex.audio.platform

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 克隆引擎包**安装**（ZIP 解压 + zip slip 防护 + 原子替换）与
 * **两状态分轨**（引擎包就绪 / 官方 NC 底模就绪，各自独立）。
 *
 * NC 底模安装/校验由 [NcBaseModelInstaller] 负责，本类只叠加 NcModelsMissing 分支与 [installNcModels] 入口。
 *
 * 安装层：
 * - [install] / [installFromLocalZip] / [installZipInternal]：解压 + zip slip +
 *   SHA-256 校验 + 原子替换
 * - 下载/SHA-256 校验委托 [EnginePackageDownloader]。
 *
 * 引擎目录：
 * - [pythonFile]  ~/.zenvibex/voice-env/python/python.exe
 * - [scriptFile]  ~/.zenvibex/voice-env/train_voice.py
 * - [engineRoot]  ~/.zenvibex/voice-env
 *
 * 引擎包缓存放 **workDir/voice-engine.zip**，缺失时按配置的地址下载
 * （下载+校验由 [EnginePackageDownloader] 负责）。
 */
object VoiceEngineManager {

    /**
     * 官方 v3 引擎包默认地址。SHA-256 由 [fetchExpectedSha256] 取远程声明，下载后校验不过即失败；
     * 可经 -Dvoice.engine.url / 环境变量 VOICE_ENGINE_URL / workDir/config/voice_engine.properties
     * 配置优先的下载源，本地址始终作末位补位。
     */
    private const val DEFAULT_ENGINE_URL =
        "https://files.example/dl/voice-engine/voice-engine-v3.zip"

    /** 引擎包缓存文件名，放 workDir 下。 */
    private const val ZIP_FILE_NAME = "voice-engine.zip"

    private const val BUFFER_SIZE = 128 * 1024

    /** 解压总大小上限，防超大 zip bomb。 */
    private const val MAX_UNCOMPRESSED = 4L * 1024 * 1024 * 1024
    private const val MAX_UPWARD_SEARCH_DEPTH = 8

    /** 安装进行中标记（引擎包与 NC 底模安装互斥）。 */
    private val installing = AtomicBoolean(false)

    val engineRoot: File
        get() = File(File(System.getProperty("user.home"), ".zenvibex"), "voice-env")

    val pythonFile: File
        get() = File(engineRoot, "python/python.exe")

    val scriptFile: File
        get() = File(engineRoot, "train_voice.py")

    /** RVC assets 回退目录（引擎目录下 rvc/assets）。 */
    val assetsFallbackDir: File
        get() = File(engineRoot, "rvc/assets")

    /** 从当前工作目录向上查找开发用 assets 目录。 */
    private fun devAssetsDir(): File? {
        var current: File? = File(System.getProperty("user.dir") ?: ".")
        repeat(MAX_UPWARD_SEARCH_DEPTH) {
            val dir = current ?: return null
            val candidate = File(dir, "experiments/svc-p0/rvc/assets")
            if (candidate.isDirectory) {
                return candidate
            }
            current = dir.parentFile
        }
        return null
    }

    /** HuBERT 候选目录：优先 assets 回退目录下 hubert_base 子目录，
     *  再 assets 回退目录本身，再 dev 模式 assets/hubert_base、assets 根。 */
    fun hubertFallbackDirs(): List<File> = buildList {
        add(File(assetsFallbackDir, "hubert_base"))
        add(assetsFallbackDir)
        devAssetsDir()?.let {
            add(File(it, "hubert_base"))
            add(it)
        }
    }

    /** RMVPE 候选目录：优先 assets 回退目录下 rmvpe 子目录，
     *  再 assets 回退目录本身，再 dev 模式 assets/rmvpe、assets 根。 */
    fun rmvpeFallbackDirs(): List<File> = buildList {
        add(File(assetsFallbackDir, "rmvpe"))
        add(assetsFallbackDir)
        devAssetsDir()?.let {
            add(File(it, "rmvpe"))
            add(it)
        }
    }

    internal val workDir: File
        get() = engineRoot.parentFile

    private val _state = MutableStateFlow<VoiceEngineState>(VoiceEngineState.Checking)
    val state: StateFlow<VoiceEngineState> = _state.asStateFlow()

    /**
     * 引擎包下载源：系统属性 / 环境变量 / 配置文件中第一个非空的配置（可含多个地址），
     * 末尾补上默认地址并去重。
     */
    fun resolveEngineUrls(): List<String> {
        val raw = System.getProperty("voice.engine.url")?.takeIf { it.isNotBlank() }
            ?: System.getenv("VOICE_ENGINE_URL")?.takeIf { it.isNotBlank() }
            ?: readEngineUrlConfig()
        val configured = raw?.let(::parseEngineUrlList) ?: emptyList()
        return (configured + DEFAULT_ENGINE_URL).distinct()
    }

    /** 读取 workDir/config/voice_engine.properties 中的 engine.url；缺失、为空或读取失败返回 null。 */
    private fun readEngineUrlConfig(): String? = try {
        val props = File(workDir, "config/voice_engine.properties")
        if (props.isFile) {
            props.readLines()
                .firstOrNull { it.trimStart().startsWith("engine.url") }
                ?.substringAfter("=")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }

    /** 派生当前真实状态并发布到 [state]。
     *  正在安装中跳过，避免覆盖 Downloading/Extracting 进度。 */
    fun refresh() {
        if (installing.get()) return
        _state.value = deriveState()
    }

    /**
     * 引擎包安装标识：scriptFile、pythonFile 与 engine.json 齐全。
     * 注：NC 底模另见 [isNcReady]（两分轨）。
     */
    fun isInstalled(): Boolean = scriptFile.isFile && pythonFile.isFile &&
        File(engineRoot, "engine.json").isFile

    /** 官方 NC 底模是否就绪（由 [NcBaseModelInstaller] 判定）。 */
    fun isNcReady(): Boolean = NcBaseModelInstaller.isReady(engineRoot)

    /**
     * 由磁盘标识 + [isNcReady] **两分轨**派生状态：
     * - 引擎包标识缺 → [VoiceEngineState.NotInstalled]（安装引擎包）。
     * - 引擎包标识齐但官方 NC 底模不齐 → [VoiceEngineState.NcModelsMissing]（装 NC 底模，
     *   独立分支，非"引擎包未装"）。
     * - 两轨都齐 → [VoiceEngineState.Ready]。
     */
    internal fun deriveState(): VoiceEngineState = when {
        !isInstalled() -> VoiceEngineState.NotInstalled
        !isNcReady() -> VoiceEngineState.NcModelsMissing(NcBaseModelInstaller.missingCount(engineRoot))
        else -> VoiceEngineState.Ready
    }

    /**
     * 一键安装：缓存缺则下载并按远程声明的 SHA-256 校验（[EnginePackageDownloader.downloadVerified]）→
     * zip slip + 解压 → 原子替换 → 发布状态。缓存已存在则直接按本地 ZIP 校验安装。
     */
    suspend fun install() = withContext(Dispatchers.IO) {
        val zip = File(workDir, ZIP_FILE_NAME)
        if (!zip.isFile) {
            // 取远程声明的 SHA-256，下载后核对。
            val sources = resolveEngineUrls()
            val expected = fetchExpectedSha256(sources)
            // 首次安装时 workDir 可能还不存在，分块文件落在 zip 旁边。
            workDir.mkdirs()
            val downloader = EnginePackageDownloader(sources, { _state.value = it })
            val verified = downloader.downloadVerified(zip, expected)
            installZipInternal(verified, verifiedSha256 = expected)
        } else {
            installZipInternal(zip)
        }
    }

    /**
     * 从本地 ZIP 安装：与 [install] 共用 [installZipInternal]（校验 + 解压 + 原子替换 + 磁盘复核）。
     * 失败同样发布 Error(message) 供 UI 展示。
     */
    suspend fun installFromLocalZip(zipFile: File) = withContext(Dispatchers.IO) {
        installZipInternal(zipFile)
    }

    /**
     * 安装官方 NC 底模（由 [NcBaseModelInstaller] 完成），期间经 [state] 发布进度，失败发布 Error。
     */
    suspend fun installNcModels() = withContext(Dispatchers.IO) {
        if (!installing.compareAndSet(false, true)) {
            throw IllegalStateException("引擎安装已在进行中")
        }
        try {
            NcBaseModelInstaller.install(engineRoot) { _state.value = it }
            _state.value = deriveState()
        } catch (e: Exception) {
            _state.value = VoiceEngineState.Error(e.message ?: "未知错误")
            throw e
        } finally {
            installing.set(false)
        }
    }

    /**
     * 装机核心：**校验（未传 [verifiedSha256] 时对本地 ZIP 再校）→ zip slip + 解压 →
     * 替换 `voice-env/`(temp→real) → 删 zip → 发布状态**。[installFromLocalZip] 与
     * [install] 共用此处。
     */
    private fun installZipInternal(zipFile: File, verifiedSha256: String? = null) {
        if (!installing.compareAndSet(false, true)) {
            throw IllegalStateException("引擎安装已在进行中")
        }
        try {
            if (verifiedSha256 == null && !verifyLocalZip(zipFile)) {
                // 下载路径已在 install() 校验过（传 verifiedSha256 跳过）；此处只校验本地 ZIP。
                throw TrainingException(
                    "本地引擎包 SHA-256 校验失败：${zipFile.name} 与官方发布不一致或已损坏，请重新获取",
                    null,
                )
            }
            extract(zipFile)

            // 替换：解压到 temp → 删旧 real → temp rename 为 real。
            val tmp = File(workDir, "voice-env.tmp")
            if (engineRoot.exists()) engineRoot.deleteRecursively()
            if (!tmp.renameTo(engineRoot)) {
                throw IllegalStateException("引擎目录替换失败")
            }

            // 已解压并替换完成，删除 zip。
            zipFile.delete()

            check(isInstalled()) { "引擎安装后校验失败：入口文件缺失" }
            _state.value = deriveState()
        } catch (e: Exception) {
            _state.value = VoiceEngineState.Error(e.message ?: "未知错误")
            throw e
        } finally {
            installing.set(false)
        }
    }

    /**
     * 本地 ZIP 核对远程声明的 SHA-256。
     * 不匹配返回 false；无声明或获取失败返回 true（fail-open）。
     */
    private fun verifyLocalZip(zipFile: File): Boolean {
        val expected = runCatching { fetchExpectedSha256(resolveEngineUrls()) }.getOrNull()
            ?: return true   // 无声明 / 远程不可达 → 信任本地 ZIP（fail-open）
        return sha256OfFile(zipFile).equals(expected, ignoreCase = true)
    }

    /** 解压到 temp 目录（zip slip 防护 + 总大小上限 + 进度）。 */
    private fun extract(zipFile: File) {
        val tmp = File(workDir, "voice-env.tmp").also {
            if (it.exists()) it.deleteRecursively()
            it.mkdirs()
        }

        ZipFile(zipFile).use { zip ->
            val entries = java.util.Collections.list(zip.entries())
            val totalBytes = entries.filter { !it.isDirectory }.sumOf { it.size }
            var done = 0L

            for (entry in entries) {
                if (entry.isDirectory) continue

                // zip slip 防护
                val outFile = File(tmp, entry.name).normalize()
                check(outFile.absoluteFile.startsWith(tmp.absoluteFile)) {
                    "zip slip 检测：${entry.name} 越界"
                }
                // 总大小上限（防超大 zip bomb）
                check(done + entry.size <= MAX_UNCOMPRESSED) { "解压总大小超上限" }

                outFile.parentFile?.mkdirs()

                zip.getInputStream(entry).use { input ->
                    outFile.outputStream().use { output ->
                        val buf = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            output.write(buf, 0, n)
                            done += n
                        }
                    }
                }

                _state.value = VoiceEngineState.Extracting(done, totalBytes)
            }
        }
    }

}
