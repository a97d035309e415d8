/*
 * Checks DownloadUrls.sanitize. Spaces and non-ASCII characters in the path and query become UTF-8
 * percent escapes, while the scheme, host, port, existing escapes and fragment are kept. A string
 * without a scheme comes back unchanged.
 */
package com.zenvibex.update

import kotlin.test.Test
import kotlin.test.assertEquals

class DownloadUrlsTest {

    @Test
    fun `spaces and non-ASCII are percent-encoded, scheme, host and fragment kept`() {
        assertEquals(
            "https://cdn.example:8443/v1/My%20App%20%E6%AD%8C.exe?n=a%20b%3Dc&flag#part 2",
            DownloadUrls.sanitize("https://cdn.example:8443/v1/My App 歌.exe?n=a b=c&flag#part 2"),
        )
    }

    @Test
    fun `clean or schemeless URLs come back unchanged`() {
        val clean = "https://cdn.example/a%20b/c+d.zip?x=1#f"
        assertEquals(clean, DownloadUrls.sanitize(clean))
        // Without a scheme nothing is encoded, not even the space.
        assertEquals("cdn.example/a b", DownloadUrls.sanitize("cdn.example/a b"))
    }
}
