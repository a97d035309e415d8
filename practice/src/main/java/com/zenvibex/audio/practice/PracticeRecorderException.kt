/*
 * Exception holding a message and an optional cause, null by default.
 */
package com.zenvibex.audio.practice

class PracticeRecorderException(message: String, cause: Throwable? = null) : Exception(message, cause)
