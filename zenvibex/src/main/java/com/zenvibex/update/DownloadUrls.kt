package com.zenvibex.update

import java.net.URLEncoder

/**
 * Percent-encodes a download URL so it can be written verbatim in an HTTP
 * request line.
 */
object DownloadUrls {

    fun sanitize(url: String): String {
        // URLs with only legal characters come back unchanged, so existing %-escapes are never
        // encoded twice.
        if (url.isBlank() || !needsEncoding(url)) return url
        val schemeEnd = url.indexOf("://")
        // With no scheme, or an empty one, the URL is returned as is.
        if (schemeEnd <= 0) return url
        val scheme = url.substring(0, schemeEnd)
        var rest = url.substring(schemeEnd + 3)

        // Split off the fragment first so a '?' inside it is not treated as a query.
        var fragment = ""
        val fragIdx = rest.indexOf('#')
        if (fragIdx >= 0) {
            fragment = rest.substring(fragIdx)
            rest = rest.substring(0, fragIdx)
        }

        var query = ""
        val queryIdx = rest.indexOf('?')
        if (queryIdx >= 0) {
            query = rest.substring(queryIdx + 1)
            rest = rest.substring(0, queryIdx)
        }

        // Keep the authority (host[:port]) untouched; it should already be a valid host.
        val pathStart = rest.indexOf('/')
        val authority = if (pathStart >= 0) rest.substring(0, pathStart) else rest
        val path = if (pathStart >= 0) rest.substring(pathStart) else ""

        // Encode each path segment individually so '/' separators survive while
        // characters such as '+', ' ', '%' and non-ASCII bytes get proper escapes.
        val encodedPath = path.split('/').joinToString("/") { segment ->
            if (segment.isEmpty()) segment else encodeSegment(segment)
        }

        val encodedQuery = if (query.isEmpty()) {
            ""
        } else {
            "?" + query.split('&').joinToString("&") { pair ->
                val eq = pair.indexOf('=')
                // Only the first '=' splits key from value; any later '=' is encoded into the
                // value.
                if (eq >= 0) {
                    "${encodeSegment(pair.substring(0, eq))}=${encodeSegment(pair.substring(eq + 1))}"
                } else {
                    encodeSegment(pair)
                }
            }
        }

        return "$scheme://$authority$encodedPath$encodedQuery$fragment"
    }

    /** True when [url] contains characters that are illegal in a request target. */
    private fun needsEncoding(url: String): Boolean = url.any { c ->
        c <= ' ' || c > '~' || c in ILLEGAL_ASCII
    }

    private const val ILLEGAL_ASCII = "\"<>{}|\\^`"

    /**
     * URLEncoder writes a space as '+', which only form data reads as a space, so it becomes %20.
     * For example, "a b" becomes "a%20b" and "+" becomes "%2B". An existing escape such as "%20"
     * is kept, not encoded again as "%2520".
     */
    private fun encodeSegment(segment: String): String =
        URLEncoder.encode(segment, "UTF-8").replace("+", "%20").replace(Regex("%25([0-9A-Fa-f]{2})"), "%$1")
}
