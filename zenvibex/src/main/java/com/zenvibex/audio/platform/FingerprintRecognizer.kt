/*
 * Identifies a song from a time range of an audio file by fingerprinting that range and looking
 * the fingerprint up with AcoustID. recognizeSegment resolves an API key, locates fpcalc and
 * ffmpeg, cuts the middle of the range into a temporary mono 16-bit 44.1 kHz WAV, fingerprints it,
 * posts the fingerprint and parses the JSON reply into a TrackInfo. Each failure on that path is
 * logged and yields null instead of throwing. The companion reads and writes the key in one
 * properties file on every call with no caching, so a key saved by saveApiKey is used by the next
 * lookup unless the environment variable overrides it.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 基于音频指纹（Chromaprint + AcoustID API）的歌曲识别。
 *
 * 工作原理：
 *   1. 用 FFmpeg 从源文件中提取 WAV 音频片段（取中段，最长 30s）。
 *   2. 用 fpcalc（Chromaprint）对 WAV 计算音频指纹字符串。
 *   3. 将指纹提交到 AcoustID API（https://api.acoustid.org/v2/lookup），
 *      返回最匹配录音的 title + artist + album 元数据。
 *
 * 环境要求：
 *   - fpcalc（Chromaprint）
 *   - ffmpeg
 *   - AcoustID API key（未由用户配置时使用内置默认 key）
 *
 * AcoustID API key 配置方法（任选其一，优先于内置 key）：
 *   1. 环境变量：ACOUSTID_API_KEY=your_key
 *   2. 配置文件：{user.home}/.zenvibex/config/music_recognizer.properties
 *      内容：acoustid.api_key=your_key
 *
 * 当 API key 不可用或 fpcalc / ffmpeg 不可用时，返回 null。
 */
class FingerprintRecognizer {

    /**
     * One client per recognizer instance; each phase of the lookup request gives up after 30 s,
     * and the resulting exception is caught in recognizeSegment.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * album stays empty when the matched recording has no release group; artist is empty when it
     * lists no named artist.
     */
    data class TrackInfo(
        val title: String,
        val artist: String,
        val album: String = ""
    )

    /**
     * 从 [sourcePath] 的 [startMs]~[endMs] 区间提取中段片段（最长 30s）并指纹识别，
     * 返回 [TrackInfo]；API key 不可用、工具缺失或出错时返回 null。
     */
    fun recognizeSegment(sourcePath: String, startMs: Long, endMs: Long): TrackInfo? {
        val apiKey = loadApiKey()
        if (apiKey == null) {
            println("[FingerprintRecognizer] 警告：未配置 AcoustID API key，跳过指纹识别。")
            println("[FingerprintRecognizer] 配置方法：环境变量 ACOUSTID_API_KEY，或 ${configFilePath().path} 中的 acoustid.api_key")
            return null
        }
        // The range check comes after the key check, so a missing key is reported even for an
        // empty or reversed range.
        if (startMs < 0 || endMs <= startMs) return null

        val fpcalc = FpcalcResolver.find() ?: run {
            println("[FingerprintRecognizer] 警告：fpcalc 不可用（内嵌缺失且系统 PATH 无），跳过指纹识别。")
            return null
        }
        val ffmpeg = FFmpegResolver.find() ?: run {
            println("[FingerprintRecognizer] 警告：ffmpeg 不可用，无法提取片段中段，跳过指纹识别。")
            return null
        }

        // 取片段中段 clip（最长 CLIP_DURATION_SEC 秒）
        val segDuration = endMs - startMs
        val clipDuration = minOf(CLIP_DURATION_SEC * 1000L, segDuration)
        // The clip is centred in the range: for startMs 10000 and endMs 100000, segDuration is
        // 90000, clipDuration is capped at 30000 and clipStart is 10000 + 30000 = 40000, giving
        // ffmpeg -ss 40.0 -t 30.0. A 12000 ms range is used whole, with no offset.
        val clipStart = startMs + (segDuration - clipDuration) / 2

        val tempWav = File.createTempFile("kbx-fingerprint-", ".wav")
        try {
            // 步骤 1：ffmpeg 提取片段 WAV
            val ffmpegOk = runCatching {
                val pb = ProcessBuilder(
                    ffmpeg, "-y",
                    "-ss", (clipStart / 1000.0).toString(),
                    "-t", (clipDuration / 1000.0).toString(),
                    "-i", sourcePath,
                    "-ac", "1", "-ar", "44100", "-acodec", "pcm_s16le",
                    tempWav.absolutePath
                ).redirectErrorStream(true)
                    // 控制台输出无人读取，丢弃，免得管道写满后 ffmpeg 卡住直到超时
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                val proc = pb.start()
                // On timeout the process is killed and && short-circuits, so exitValue is never
                // called on a still-running process, which would throw.
                proc.waitFor(30, TimeUnit.SECONDS).also { if (!it) proc.destroyForcibly() } && proc.exitValue() == 0
            }.getOrDefault(false)

            // createTempFile leaves an empty file, so zero length means ffmpeg wrote no audio even
            // if it exited 0.
            if (!ffmpegOk || tempWav.length() == 0L) {
                println("[FingerprintRecognizer] ffmpeg 提取片段中段失败，跳过指纹识别。")
                return null
            }

            // 步骤 2：fpcalc 计算指纹
            val fingerprint = computeFingerprint(fpcalc, tempWav, clipDuration)
                ?: return null

            // 步骤 3：查询 AcoustID
            val durationSec = (clipDuration / 1000).toString()
            // duration is sent as whole seconds by integer division, so a 12500 ms clip is sent as
            // 12.
            val formBody = FormBody.Builder()
                .add("client", apiKey)
                .add("duration", durationSec)
                .add("fingerprint", fingerprint)
                .addEncoded("meta", "recordings+releasegroups+compress")
                .add("format", "json")
                .build()

            val request = Request.Builder()
                .url(ACOUSTID_URL)
                .post(formBody)
                .build()

            val response = client.newCall(request).execute()

            // use closes the response on every path, including the early return null inside the
            // block, which leaves recognizeSegment itself.
            return response.use {
                if (!it.isSuccessful) {
                    println("[FingerprintRecognizer] AcoustID 查询失败：HTTP ${it.code}")
                    return null
                }
                val body = it.body?.string() ?: return null
                parseAcoustIdResponse(body).also { info ->
                    if (info == null) {
                        println("[FingerprintRecognizer] AcoustID 无匹配结果（live 版收录率偏低属正常）。")
                    }
                }
            }
        } catch (e: Exception) {
            println("[FingerprintRecognizer] 识别失败：${e.message}")
            return null
        } finally {
            // Runs after every exit once the temp file exists, including the early returns above.
            runCatching { tempWav.delete() }
        }
    }

    /** 是否具备指纹识别能力（API key 可用 + fpcalc + ffmpeg 可用）。 */
    fun isReady(): Boolean {
        // Checks the same three prerequisites that recognizeSegment needs, without starting any
        // process.
        val key = loadApiKey()
        return key != null && FpcalcResolver.isAvailable() && FFmpegResolver.isAvailable()
    }

    private fun computeFingerprint(fpcalc: String, wav: File, clipDurationMs: Long): String? {
        return runCatching {
            val pb = ProcessBuilder(
                fpcalc,
                "-length", (clipDurationMs / 1000 + 5).toString(),
                wav.absolutePath
            ).redirectErrorStream(true)
            val proc = pb.start()
            // This return leaves computeFingerprint itself with null when fpcalc times out. Its exit
            // code is not read: fpcalc 1.5.1 on FFmpeg 5 exits 3 ("Error decoding audio frame (End of
            // file)") after a complete fingerprint whenever it reads to the end of the file.
            val output = proc.waitFor(60, TimeUnit.SECONDS).let { ok ->
                if (!ok) {
                    proc.destroyForcibly()
                    return null
                }
                // stderr is merged into stdout, so the text may hold diagnostics besides the
                // FINGERPRINT= line.
                proc.inputStream.bufferedReader().readText()
            }
            // 取输出中以 FINGERPRINT= 开头的行
            output.lineSequence()
                .firstOrNull { it.startsWith("FINGERPRINT=") }
                ?.removePrefix("FINGERPRINT=")
                ?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    companion object {
        private const val ACOUSTID_URL = "https://api.acoustid.org/v2/lookup"
        const val CLIP_DURATION_SEC = 30

        const val ENV_ACOUSTID_API_KEY = "ACOUSTID_API_KEY"
        const val PROP_ACOUSTID_API_KEY = "acoustid.api_key"

        /** 内置默认 AcoustID 应用 API key。
         *  环境变量 ACOUSTID_API_KEY 或配置文件 acoustid.api_key 优先级更高；
         *  置空则视为未配置。 */
        private const val BUNDLED_APP_API_KEY = "YOUR_ACOUSTID_APP_KEY"

        /** 指纹识别配置文件：{user.home}/.zenvibex/config/music_recognizer.properties */
        fun configFilePath(): File {
            // Falls back to the current directory when user.home is unset.
            val home = System.getProperty("user.home") ?: "."
            return File(File(home), ".zenvibex/config/music_recognizer.properties")
        }

        /** 是否有可用的 AcoustID key（环境变量、配置文件或内置默认 key）。 */
        fun isConfigured(): Boolean = loadApiKey() != null

        /** 当前是否在用内置默认 key（未被用户/环境变量覆盖）。 */
        fun isUsingBundledKey(): Boolean =
            BUNDLED_APP_API_KEY.isNotBlank() &&
                System.getenv(ENV_ACOUSTID_API_KEY).isNullOrBlank() &&
                readApiKeyFromFile().isNullOrEmpty()

        /** 把 AcoustID API KEY 写入共享配置 music_recognizer.properties（保留其他键）。 */
        fun saveApiKey(apiKey: String): Boolean {
            val key = apiKey.trim()
            // A blank key after trimming is rejected without touching the file.
            if (key.isEmpty()) return false
            return try {
                val file = configFilePath()
                file.parentFile?.mkdirs()
                val props = Properties()
                // Existing keys are loaded first so store rewrites the file with them kept and
                // only acoustid.api_key replaced.
                if (file.isFile) file.inputStream().use { props.load(it) }
                props.setProperty(PROP_ACOUSTID_API_KEY, key)
                file.outputStream().use { props.store(it, "ZenviBex 音乐识别 API 凭证配置") }
                true
            } catch (e: Exception) {
                // Any I/O or permission failure while creating folders, reading or writing is
                // reported only as false.
                false
            }
        }

        private fun loadApiKey(): String? {
            // Precedence is environment variable, then file, then bundled key; a blank environment
            // value counts as unset.
            System.getenv(ENV_ACOUSTID_API_KEY)?.takeIf { it.isNotBlank() }?.let { return it }
            readApiKeyFromFile()?.let { return it }
            // 最后兜底：内置默认 AcoustID key；覆盖优先级 用户/环境变量 > 内置。
            return BUNDLED_APP_API_KEY.takeIf { it.isNotBlank() }
        }

        private fun readApiKeyFromFile(): String? {
            val file = configFilePath()
            // A missing or unreadable file, or a blank value in it, gives null, so lookup falls
            // through to the bundled key.
            if (!file.exists()) return null
            return try {
                val props = Properties().apply { file.inputStream().use { load(it) } }
                props.getProperty(PROP_ACOUSTID_API_KEY)?.takeIf { it.isNotBlank() }
            } catch (e: Exception) {
                null
            }
        }

        internal fun parseAcoustIdResponse(respBody: String): TrackInfo? {
            return try {
                val json = Json { ignoreUnknownKeys = true }
                val root = json.parseToJsonElement(respBody) as? JsonObject ?: return null
                val status = str(root, "status")
                // Only an exact status of ok is accepted; error replies yield null.
                if (status != "ok") return null
                val results = root["results"] as? JsonArray ?: return null
                // Results are tried in API order and the first one that yields a titled recording
                // wins; later results are ignored.
                for (resultEl in results) {
                    val result = resultEl as? JsonObject ?: continue
                    val recordings = result["recordings"] as? JsonArray ?: continue
                    // 选 releasegroups 最多的 recording
                    val best = recordings
                        .mapNotNull { it as? JsonObject }
                        .sortedByDescending { (it["releasegroups"] as? JsonArray)?.size ?: 0 }
                        .firstOrNull { str(it, "title")?.isNotBlank() == true }
                        ?: continue
                    val title = str(best, "title") ?: continue
                    // Multiple artists are joined as "X & Y"; entries without a name are dropped.
                    val artists = (best["artists"] as? JsonArray)
                        ?.mapNotNull { (it as? JsonObject)?.let { a -> str(a, "name") } }
                        ?.filter { it.isNotBlank() }
                        ?.joinToString(" & ")
                        ?: ""
                    // The album is the title of the first release group listed for the chosen
                    // recording.
                    val album = (best["releasegroups"] as? JsonArray)
                        ?.firstOrNull()?.let { (it as? JsonObject)?.let { a -> str(a, "title") } }
                        ?: ""
                    return TrackInfo(title = title, artist = artists, album = album)
                }
                null
            } catch (e: Exception) {
                // Malformed JSON or an unexpected shape yields null rather than an exception.
                null
            }
        }

        /**
         * Returns null when the key is absent or holds an object or array instead of a primitive.
         */
        private fun str(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.content
    }
}
