package com.zenvibex.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Checks the update endpoint `GET /api/app/latest`.
 *
 * The caller passes the platform ([PLATFORM_ANDROID] / [PLATFORM_WINDOWS]) so each platform only
 * surfaces its own update.
 *
 * Update checks are throttled to at most once per 6h per platform via an injected
 * [UpdateCheckStore] (small persisted timestamp). "Check now" can force a fresh check
 * immediately (ignores the throttle).
 *
 * This layer only fetches and persists timestamps.
 *
 * The base URL is a constructor param so it's testable and the host is a config edit, not a
 * code change.
 */
class UpdateChecker(
    private val baseUrl: String,
    private val store: UpdateCheckStore? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * Throttle-aware check for the given [platform]. Returns null when throttled
     * (and [force] is false), when offline, or on any error. A successful fetch persists the check
     * time (when a [store] is provided) so the next auto-check within 6h is skipped.
     *
     * [force] = "Check now": bypasses the throttle.
     */
    suspend fun check(
        platform: String,
        currentVersionCode: Int,
        force: Boolean = false,
    ): UpdateInfo? {
        // A forced check skips the store read but still stamps the time on success, restarting the
        // 6h window.
        if (!force && isThrottled(platform)) return null
        val info = fetchLatest(platform, currentVersionCode)
        // Only a non-null result is recorded, so offline or unparseable responses retry on the
        // next call rather than waiting 6h.
        if (info != null) store?.markCheckedAtMillis(platform, clock())
        return info
    }

    private fun isThrottled(platform: String): Boolean {
        // Without a store every call fetches.
        val s = store ?: return false
        val last = s.lastCheckAtMillis(platform)
        // 6h is 21,600,000 ms. A stored time ahead of the clock makes the difference negative, so
        // it stays throttled.
        return clock() - last < THROTTLE_MILLIS
    }

    /** Raw network fetch. Null when the request fails or the body doesn't parse. */
    private suspend fun fetchLatest(platform: String, versionCode: Int): UpdateInfo? =
        withContext(Dispatchers.IO) {
            // Query values are inserted unencoded.
            val url = "$baseUrl/api/app/latest?platform=$platform&versionCode=$versionCode"
            val body = httpGetText(url, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS)
                ?: return@withContext null
            // Parse failures return null, indistinguishable from network failures to the caller.
            runCatching { json.decodeFromString<UpdateInfo>(body) }.getOrNull()
        }

    companion object {
        const val PLATFORM_ANDROID = "android"
        const val PLATFORM_WINDOWS = "windows"

        /** Update server. */
        const val DEFAULT_BASE_URL = "https://update-server.example"

        /** Minimum interval between auto-checks per platform (6h). */
        const val THROTTLE_MILLIS = 6L * 60L * 60L * 1000L
        private const val CONNECT_TIMEOUT_MILLIS = 10_000
        private const val READ_TIMEOUT_MILLIS = 10_000

        // Ignore unknown keys so additive server fields never break parsing.
        private val json = Json { ignoreUnknownKeys = true }
    }
}
