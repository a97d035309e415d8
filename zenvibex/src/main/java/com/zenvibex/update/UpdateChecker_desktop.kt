/*
 * Performs a blocking HTTP GET and returns the body as text, or null on any non-2xx status or any
 * exception.
 */
package com.zenvibex.update

import java.net.HttpURLConnection
import java.net.URL

private const val HTTP_SUCCESS_MIN = 200
private const val HTTP_SUCCESS_MAX = 299

internal fun httpGetText(url: String, connectTimeoutMillis: Int, readTimeoutMillis: Int): String? {
    return try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = connectTimeoutMillis
        conn.readTimeout = readTimeoutMillis
        conn.requestMethod = "GET"
        conn.instanceFollowRedirects = true
        val code = conn.responseCode
        // The range is inclusive, so a 299 still reads the body, while a 304 or 404 returns null.
        val body = if (code in HTTP_SUCCESS_MIN..HTTP_SUCCESS_MAX) {
            conn.inputStream.bufferedReader().use { it.readText() }
        } else null
        conn.disconnect()
        body
    } catch (_: Exception) {
        null
    }
}
