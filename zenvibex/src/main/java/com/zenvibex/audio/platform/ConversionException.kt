/*
 * An Exception subclass that carries a message and an optional cause.
 */
package com.zenvibex.audio.platform

class ConversionException(message: String, cause: Throwable? = null) : Exception(message, cause)
