/*
 * Converts a float audio clip into a ten-second, 16 kHz, 16-bit PCM sample, Base64-encodes it, and
 * posts it to ACRCloud first and AudD second, returning the first match parsed into MusicInfo.
 * Credentials are looked up again on every recognize or isConfigured call: each value comes from
 * its environment variable, or else from a properties file under the user's home directory, whose
 * template the companion can write. Missing credentials, unusable audio, HTTP errors, thrown
 * exceptions and unexpected JSON are all logged with println and turned into null rather than
 * thrown. The only state kept between calls is the OkHttp client and the Json parser.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Base64
import java.util.Properties
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 音乐识别服务 —— 将音频片段通过 HTTP API 提交给第三方音乐识别服务（ACRCloud/AudD）。
 *
 * ## 技术方案说明
 *
 * **识别 API 选择**: 优先使用 ACRCloud，备选 AudD。
 *
 * **API Key 配置（降级处理）**:
 * 1. 环境变量: ACRCLOUD_ACCESS_KEY / ACRCLOUD_ACCESS_SECRET / AUDD_API_TOKEN
 * 2. 配置文件: ~/.zenvibex/config/music_recognizer.properties
 *
 * 若环境变量和配置文件均未设置，打印警告并返回 null（不抛异常、不阻塞）。
 *
 * ACRCloud HTTP API POST /v1/identify，Body FormData:
 * access_key, data_version, signature, signature_version, timestamp, type, sample_bytes, sample
 *
 * 备选方案: AudD — POST https://api.audd.io/，Body: api_token + audio（base64）
 */
class MusicRecognizer {

    /** OkHttp 客户端 */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Shared parser for both providers' response bodies, which are read as untyped JSON trees
     * through the str/obj/arr helpers near the end of the class.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    /** 识别结果 */
    data class MusicInfo(
        val title: String,
        val artist: String,
        val album: String = "",
        /** 识别到的时长（毫秒） */
        val durationMs: Long = 0L,
        /** 识别来源 */
        val provider: String,
    )

    /**
     * 识别音频片段。
     *
     * @param samples 采样数组，归一化到 [-1, 1]
     * @param sampleRate 采样率（Hz）
     * @param durationMs 音频片段总时长（毫秒）
     * @return MusicInfo 或 null（识别失败时返回 null，不抛异常）
     */
    fun recognize(samples: FloatArray, sampleRate: Int, durationMs: Long): MusicInfo? {
        /**
         * Config is rebuilt on each call, so edits to the properties file take effect on the next
         * recognition; loadConfig also prints its per-provider warnings every time.
         */
        val config = loadConfig()
        /**
         * Only the key and the token are checked here. An ACRCloud key without its secret passes
         * this test, but the ACRCloud branch below is then skipped, and with no AudD token the
         * method ends at the final null.
         */
        if (config.acrAccessKey == null && config.auddToken == null) {
            println("[MusicRecognizer] 警告：未配置任何音乐识别 API 凭证，跳过识别。")
            println("[MusicRecognizer] 配置文件路径：${configFilePath().path}")
            return null
        }

        // 1. 将 FloatArray 转为 PCM 16-bit mono 16000Hz 字节（取中间 SAMPLE_DURATION_SEC 秒）
        val sampleBytes = extractSampleBytes(samples, sampleRate) ?: run {
            // extractSampleBytes returns null only for an empty array or a non-positive sample
            // rate.
            println("[MusicRecognizer] 警告：音频数据无效或采样率为 0，无法识别。")
            return null
        }
        /**
         * Encoded once and reused by both providers. sampleBytes.size is the raw byte count before
         * encoding, e.g. 160000 samples give 320000 bytes.
         */
        val base64Sample = Base64.getEncoder().encodeToString(sampleBytes)

        // 2. 调用 ACRCloud 识别（主服务）
        if (config.acrAccessKey != null && config.acrAccessSecret != null) {
            val acrResult = recognizeByAcrCloud(config.acrAccessKey, config.acrAccessSecret, base64Sample, sampleBytes.size)
            // A null from ACRCloud (HTTP error, no match or exception) falls through to AudD
            // instead of ending the call.
            if (acrResult != null) return acrResult
        }

        // 3. 调用 AudD 识别（备选）
        if (config.auddToken != null) {
            val auddResult = recognizeByAudd(config.auddToken, base64Sample)
            if (auddResult != null) return auddResult
        }

        /**
         * Reached when every configured provider failed or found nothing.
         */
        return null
    }

    // ==================== 音频提取 ====================

    /**
     * 从采样数组中提取中间 [SAMPLE_DURATION_SEC] 秒的 PCM 16-bit 音频字节。
     * 如果采样不超过目标时长，则全部使用。
     *
     * 输出格式为 PCM 16-bit mono 16000Hz，
     * 输入统一做线性插值重采样。
     */
    private fun extractSampleBytes(samples: FloatArray, sampleRate: Int): ByteArray? {
        // This guard also prevents the division by zero in ratio below.
        if (samples.isEmpty() || sampleRate <= 0) return null
        // Window length in input samples, e.g. 44100 Hz gives 441000.
        val targetSamples = SAMPLE_DURATION_SEC * sampleRate
        // Centres the window: for 1,000,000 samples at 44100 Hz, start = (1,000,000 − 441,000) / 2
        // = 279,500 and end = 720,500.
        val startSample = if (samples.size > targetSamples) {
            // 取中间部分，避免前后静音
            (samples.size - targetSamples) / 2
        } else 0
        // minOf keeps the end inside the array when the clip is shorter than the window.
        val endSample = minOf(startSample + targetSamples, samples.size)

        val rawSamples = samples.copyOfRange(startSample, endSample)

        // 重采样到 16000Hz
        val ratio = TARGET_SAMPLE_RATE.toDouble() / sampleRate
        // At 44100 Hz the ratio is about 0.3628, so 441000 input samples become about 160000.
        // coerceAtLeast(1) keeps one output sample when the product truncates to 0, e.g. one input
        // sample at 48000 Hz.
        val outputSize = (rawSamples.size * ratio).toInt().coerceAtLeast(1)
        val resampled = FloatArray(outputSize)
        for (i in 0 until outputSize) {
            // Maps each output index back to a fractional input position. At 44100 Hz, i = 1 maps
            // to 2.75625, which blends input 2 and input 3 with weight 0.75625 on input 3.
            val srcIdx = i / ratio
            val srcIdxInt = srcIdx.toInt()
            val srcIdxFrac = (srcIdx - srcIdxInt).toFloat()
            val v1 = rawSamples[srcIdxInt]
            // At the last input sample there is no right neighbour, so the value is held instead
            // of reading past the array.
            val v2 = if (srcIdxInt + 1 < rawSamples.size) rawSamples[srcIdxInt + 1] else v1
            // Clamping keeps out-of-range input from overflowing the 16-bit scaling below.
            resampled[i] = (v1 + (v2 - v1) * srcIdxFrac).coerceIn(-1f, 1f)
        }

        // FloatArray → 16-bit PCM bytes (little-endian)
        val byteArray = ByteArray(resampled.size * 2)
        for (i in resampled.indices) {
            // Scales by 32767 and truncates toward zero, e.g. 0.5 becomes 16383 and −1.0 becomes
            // −32767.
            val sample = (resampled[i] * Short.MAX_VALUE.toFloat()).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            // Little-endian: the low byte is written first, so 16383 (0x3FFF) is stored as 0xFF,
            // 0x3F.
            byteArray[i * 2] = (sample and 0xFF).toByte()
            byteArray[i * 2 + 1] = ((sample shr 8) and 0xFF).toByte()
        }
        // Two bytes per resampled sample, mono.
        return byteArray
    }

    // ==================== ACRCloud ====================

    /**
     * ACRCloud 识别。
     * POST https://identify-us-west-2.acrcloud.com/v1/identify
     */
    private fun recognizeByAcrCloud(accessKey: String, accessSecret: String, base64Sample: String, sampleLength: Int): MusicInfo? {
        // Any exception from signing, building or executing the request becomes null. The return
        // null inside the inline use block returns from this method and still closes the response.
        return try {
            // Unix seconds. The same string is both signed and sent as the timestamp field, so the
            // two must come from this one value.
            val timestamp = (System.currentTimeMillis() / 1000).toString()
            // Key, timestamp and Base64 sample are joined with no separators, then signed with the
            // secret by HMAC-SHA1.
            val stringToSign = "$accessKey$timestamp$base64Sample"
            val signature = sign(stringToSign, accessSecret)

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("access_key", accessKey)
                .addFormDataPart("data_version", ACR_DATA_VERSION)
                .addFormDataPart("signature", signature)
                .addFormDataPart("signature_version", ACR_SIGNATURE_VERSION)
                .addFormDataPart("timestamp", timestamp)
                .addFormDataPart("type", ACR_TYPE)
                .addFormDataPart("sample_bytes", sampleLength.toString())
                .addFormDataPart("sample", base64Sample)
                .build()

            val request = Request.Builder()
                .url(ACR_URL)
                .post(requestBody)
                .build()

            // execute is synchronous and blocks the calling thread, up to the 30-second connect,
            // write and read timeouts.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    println("[MusicRecognizer] ACRCloud HTTP 错误：${response.code}")
                    return null
                }
                // A missing body is treated as no match.
                val body = response.body?.string() ?: return null
                parseAcrCloudResponse(body)
            }
        } catch (e: Exception) {
            println("[MusicRecognizer] ACRCloud 识别失败：${e.message}")
            null
        }
    }

    /**
     * Each required piece (object root, status, code, metadata.music, first entry, title)
     * short-circuits to null when absent or of the wrong JSON type.
     */
    private fun parseAcrCloudResponse(body: String): MusicInfo? {
        return try {
            val parsed = json.parseToJsonElement(body).asJsonObjectOrNull() ?: return null

            // 检查 status.code
            val status = parsed.obj("status") ?: return null
            // content yields the text of either a JSON number or a string, so a code of 0 or "0"
            // both parse; any non-zero code means no result.
            val code = status.str("code")?.toIntOrNull() ?: return null
            if (code != 0) return null

            // 解析 music 结果
            val metadata = parsed.obj("metadata")
            val musicArray = metadata?.arr("music") ?: return null
            // Only the first candidate in the music array is used.
            val first = musicArray.firstOrNull()?.asJsonObjectOrNull() ?: return null

            val title = first.str("title") ?: return null
            val artists = first.arr("artists")
            // Artist is the name of the first entry in artists, or empty when any step is missing.
            val artist = artists?.firstOrNull()?.asJsonObjectOrNull()?.str("name") ?: ""
            val album = first.obj("album")?.str("name") ?: ""
            // A numeric duration_ms such as 215000 becomes 215000L; an absent or non-numeric value
            // becomes 0.
            val durationMs = first.str("duration_ms")?.toLongOrNull() ?: 0L

            MusicInfo(title, artist, album, durationMs, "ACRCloud")
        } catch (e: SerializationException) {
            println("[MusicRecognizer] ACRCloud 响应解析失败：${e.message}")
            null
        }
    }

    // ==================== AudD ====================

    /**
     * AudD 识别。POST https://api.audd.io/
     */
    private fun recognizeByAudd(apiToken: String, base64Sample: String): MusicInfo? {
        // Same flow as the ACRCloud call, but sends a URL-encoded form with only the token and the
        // Base64 audio.
        return try {
            val formBody = FormBody.Builder()
                .add("api_token", apiToken)
                .add("audio", base64Sample)
                .build()

            val request = Request.Builder()
                .url(AUDD_URL)
                .post(formBody)
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    println("[MusicRecognizer] AudD HTTP 错误：${response.code}")
                    return null
                }
                val body = response.body?.string() ?: return null
                // A non-success HTTP status or an empty body returns null before parsing.
                parseAuddResponse(body)
            }
        } catch (e: Exception) {
            println("[MusicRecognizer] AudD 识别失败：${e.message}")
            null
        }
    }

    private fun parseAuddResponse(body: String): MusicInfo? {
        return try {
            val parsed = json.parseToJsonElement(body).asJsonObjectOrNull() ?: return null
            val status = parsed.str("status")
            // Only the exact status string "success" continues.
            if (status != "success") return null

            // A JSON null result is a JsonNull, not a JsonObject, so obj returns null and no match
            // is reported.
            val result = parsed.obj("result") ?: return null
            val title = result.str("title") ?: return null
            val artist = result.str("artist") ?: ""
            val album = result.str("album") ?: ""

            // Duration is not read from AudD, so it is always 0 for this provider.
            MusicInfo(title, artist, album, 0L, "AudD")
        } catch (e: SerializationException) {
            println("[MusicRecognizer] AudD 响应解析失败：${e.message}")
            null
        }
    }

    // ==================== 配置加载 ====================

    private data class Config(
        /** ACRCloud Access Key */
        val acrAccessKey: String?,
        /** ACRCloud Access Secret */
        val acrAccessSecret: String?,
        /** AudD API Token */
        val auddToken: String?,
    )

    /**
     * 从环境变量或配置文件加载 API Key。
     *
     * 查找优先级:
     * 1. 环境变量 `ACRCLOUD_ACCESS_KEY` / `ACRCLOUD_ACCESS_SECRET` / `AUDD_API_TOKEN`
     * 2. 配置文件 `~/.zenvibex/config/music_recognizer.properties`
     * 3. 若都未设置，返回空 Config（各字段为 null），不抛异常；
     *    recognize() 检测到全空时打印警告并返回 null。
     *
     * 配置文件格式（参见 [createConfigTemplate] 生成的模板）：
     * ```
     * acrcloud.access_key=your_key
     * acrcloud.access_secret=your_secret
     * audd.api_token=your_token
     * ```
     */
    private fun loadConfig(): Config {
        /**
         * Each readConfigValue call may reopen the properties file, so one load can read the file
         * up to three times.
         */
        val acrKey = readConfigValue(ENV_ACRCLOUD_ACCESS_KEY, PROP_ACRCLOUD_ACCESS_KEY)
        val acrSecret = readConfigValue(ENV_ACRCLOUD_ACCESS_SECRET, PROP_ACRCLOUD_ACCESS_SECRET)
        val auddToken = readConfigValue(ENV_AUDD_API_TOKEN, PROP_AUDD_API_TOKEN)

        /**
         * Warnings only; the Config is still returned with null fields.
         */
        if (acrKey == null || acrSecret == null) {
            println("[MusicRecognizer] 警告：ACRCloud 凭证未配置，将跳过 ACRCloud 识别。")
            println("[MusicRecognizer] 需配置环境变量 $ENV_ACRCLOUD_ACCESS_KEY/$ENV_ACRCLOUD_ACCESS_SECRET，或配置文件 ${configFilePath().path}")
        }
        if (auddToken == null) {
            println("[MusicRecognizer] 警告：AudD api_token 未配置，将跳过 AudD 识别。")
            println("[MusicRecognizer] 需配置环境变量 $ENV_AUDD_API_TOKEN，或配置文件 ${configFilePath().path}")
        }

        return Config(acrKey, acrSecret, auddToken)
    }

    /**
     * 读取单个配置值：优先环境变量，其次配置文件；均未配置时返回 null。
     */
    private fun readConfigValue(envVar: String, propertyKey: String): String? {
        // 1. 环境变量
        val fromEnv = System.getenv(envVar)
        // A blank environment variable counts as unset and falls through to the file.
        if (!fromEnv.isNullOrBlank()) return fromEnv

        // 2. 配置文件 properties
        val props = loadConfigProperties() ?: return null
        val fromProps = props.getProperty(propertyKey)
        // Blank property values are normalised to null, so "key=" in the file means not
        // configured.
        return if (fromProps.isNullOrBlank()) null else fromProps
    }

    /** 读取配置文件 properties；文件不存在或读取失败均返回 null。 */
    private fun loadConfigProperties(): Properties? {
        val file = configFilePath()
        // A missing file means no file-based values, with no warning.
        if (!file.exists()) return null
        return try {
            Properties().also { props -> FileInputStream(file).use { props.load(it) } }
        } catch (e: IOException) {
            println("[MusicRecognizer] 警告：读取配置文件失败：${file.path}（${e.message}）")
            null
        } catch (e: IllegalArgumentException) {
            println("[MusicRecognizer] 警告：读取配置文件失败：${file.path}（${e.message}）")
            null
        }
    }

    // ==================== 辅助方法 ====================

    /** 检查是否配置了任何非空的 API Key */
    fun isConfigured(): Boolean {
        val config = loadConfig()
        // Stricter than recognize's entry check: ACRCloud counts only when both key and secret are
        // present. This also prints loadConfig's warnings.
        return (config.acrAccessKey != null && config.acrAccessSecret != null) || config.auddToken != null
    }

    /** HmacSHA1 签名 */
    private fun sign(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        // String.toByteArray uses UTF-8 for both key and data. The 20-byte HMAC-SHA1 result is
        // Base64-encoded to 28 characters.
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
        return Base64.getEncoder().encodeToString(mac.doFinal(data.toByteArray()))
    }

    // ==================== kotlinx.serialization JsonObject 辅助 ====================

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content
    /**
     * Along with str, these return null instead of throwing when a key is absent or holds a
     * different JSON type, which lets callers chain with ?: return null.
     */
    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
    private fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
    private fun JsonElement.asJsonObjectOrNull(): JsonObject? = this as? JsonObject

    /**
     * SAMPLE_DURATION_SEC and the environment and property key names are public; the URLs and form
     * constants stay private.
     */
    companion object {
        /** 目标采样率 */
        private const val TARGET_SAMPLE_RATE = 16000
        /** 10 秒片段 */
        const val SAMPLE_DURATION_SEC = 10

        /**
         * Endpoint and fixed form values sent with every ACRCloud request.
         */
        private const val ACR_URL = "https://identify-us-west-2.acrcloud.com/v1/identify"
        private const val ACR_DATA_VERSION = "1"
        private const val ACR_SIGNATURE_VERSION = "1"
        private const val ACR_TYPE = "audio"

        private const val AUDD_URL = "https://api.audd.io/"

        /** 环境变量读取键 */
        const val ENV_ACRCLOUD_ACCESS_KEY = "ACRCLOUD_ACCESS_KEY"
        const val ENV_ACRCLOUD_ACCESS_SECRET = "ACRCLOUD_ACCESS_SECRET"
        const val ENV_AUDD_API_TOKEN = "AUDD_API_TOKEN"

        /** 配置文件中的 key */
        const val PROP_ACRCLOUD_ACCESS_KEY = "acrcloud.access_key"
        const val PROP_ACRCLOUD_ACCESS_SECRET = "acrcloud.access_secret"
        const val PROP_AUDD_API_TOKEN = "audd.api_token"

        /**
         * 配置文件相对路径（相对于用户主目录）。
         * 完整路径：~/.zenvibex/config/music_recognizer.properties
         */
        private const val CONFIG_RELATIVE_PATH = ".zenvibex/config/music_recognizer.properties"

        /**
         * 生成 API Key 配置模板文件（~/.zenvibex/config/music_recognizer.properties）。
         * 若文件已存在则不覆盖。
         *
         * @return 配置文件路径
         */
        fun createConfigTemplate(): File {
            val file = configFilePath()
            // An existing file is returned untouched, so user-entered credentials are never
            // overwritten.
            if (file.exists()) return file
            // Creates the parent directories so that writeText can create the file.
            file.parentFile?.mkdirs()
            // Every key line starts with #, so Properties ignores them and readConfigValue yields
            // null until the lines are uncommented.
            file.writeText(
                """
                # ZenviBex 音乐识别 API 凭证配置
                #
                # 获取 API Key:
                #   ACRCloud: https://console.acrcloud.com/ → 注册 → Projects → Audio & Video Recognition
                #   AudD:     https://audd.io/ → 注册 → API Tokens
                #   AcoustID: https://acoustid.org/ → 注册 → 申请 API key（合集片段指纹识别歌名用）
                #
                # 填写后去掉前面的 # 注释并重启应用。也可用环境变量替代：
                #   ACRCLOUD_ACCESS_KEY / ACRCLOUD_ACCESS_SECRET / AUDD_API_TOKEN / ACOUSTID_API_KEY

                #acrcloud.access_key=
                #acrcloud.access_secret=
                #audd.api_token=
                #acoustid.api_key=
                """.trimIndent(),
            )
            return file
        }

        /**
         * 展开后的完整配置文件路径：~/.zenvibex/config/music_recognizer.properties
         */
        fun configFilePath(): File {
            // When user.home is unset, the path resolves against the current working directory.
            val home = System.getProperty("user.home") ?: "."
            return File(File(home), CONFIG_RELATIVE_PATH)
        }
    }
}
