package com.zenvibex.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Fetches promotional posters. GETs `{baseUrl}/api/app/promotions` and
 * decodes the response into a list of [PromotionInfo]. Returns an empty list
 * on any failure or bad payload.
 */
object PromotionFetcher {
    // Lenient decoder: the payload is mapped straight onto [PromotionInfo], so
    // tolerate additive fields rather than fail the whole list.
    private val json = Json { ignoreUnknownKeys = true }

    // Bound the call so an unresponsive server cannot hang the caller.
    private const val CONNECT_TIMEOUT_MILLIS = 10000
    private const val READ_TIMEOUT_MILLIS = 10000

    suspend fun fetch(baseUrl: String): List<PromotionInfo> = withContext(Dispatchers.IO) {
        // A null body ends the fetch with an empty list.
        val body = httpGetText(
            "$baseUrl/api/app/promotions",
            CONNECT_TIMEOUT_MILLIS,
            READ_TIMEOUT_MILLIS
        ) ?: return@withContext emptyList()

        // Malformed JSON or a shape mismatch also yields an empty list, so callers never see a
        // decode exception.
        runCatching {
            json.decodeFromString(ListSerializer(PromotionInfo.serializer()), body)
        }.getOrElse { emptyList() }
    }
}
