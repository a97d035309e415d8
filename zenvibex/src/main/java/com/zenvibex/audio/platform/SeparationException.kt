/*
 * Raised for unreadable KBX files and a missing Vosk model, with an optional cause.
 */
package com.zenvibex.audio.platform

class SeparationException(message: String, cause: Throwable? = null) : Exception(message, cause)
