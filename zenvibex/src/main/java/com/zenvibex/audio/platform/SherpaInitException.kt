/*
 * An Exception subclass that adds nothing beyond a message and an optional cause.
 */
package com.zenvibex.audio.platform

class SherpaInitException(message: String, cause: Throwable? = null) : Exception(message, cause)
