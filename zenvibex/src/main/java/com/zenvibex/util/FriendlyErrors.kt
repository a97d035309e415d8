/*
 * Turns any Throwable into a short Chinese message for users, checking specific network failures
 * first and falling back to a generic one.
 */
package com.zenvibex.util

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object FriendlyErrors {

    private const val TIMEOUT_MESSAGE = "网络超时，请稍后重试"
    private const val UNREACHABLE_MESSAGE = "无法连接服务器，请检查网络"
    private const val IO_MESSAGE = "网络异常，请稍后重试"
    private const val GENERIC_MESSAGE = "操作失败，请稍后重试"

    /**
     * Order matters: all three specific exceptions extend IOException, so moving the IOException
     * branch up would hide them.
     */
    fun describe(cause: Throwable): String = when (cause) {
        is SocketTimeoutException -> TIMEOUT_MESSAGE
        is UnknownHostException, is ConnectException -> UNREACHABLE_MESSAGE
        is IOException -> IO_MESSAGE
        else -> GENERIC_MESSAGE
    }
}
