/*
 * Checks that FriendlyErrors.describe maps exception classes to user-facing messages. Timeouts get
 * one text, and unknown host and connect failures share another. Other IOExceptions get a generic
 * network text, and anything else gets a generic failure text.
 */
package com.zenvibex.util

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.test.Test
import kotlin.test.assertEquals

class FriendlyErrorsTest {

    @Test
    fun `each exception class gives its text`() {
        // The first three exception types are subclasses of IOException yet get their own texts,
        // so describe tells them apart from a plain IOException.
        assertEquals("网络超时，请稍后重试", FriendlyErrors.describe(SocketTimeoutException()))
        assertEquals("无法连接服务器，请检查网络", FriendlyErrors.describe(UnknownHostException()))
        assertEquals("无法连接服务器，请检查网络", FriendlyErrors.describe(ConnectException()))
        assertEquals("网络异常，请稍后重试", FriendlyErrors.describe(IOException()))
        assertEquals("操作失败，请稍后重试", FriendlyErrors.describe(IllegalStateException()))
    }
}
