/*
 * Returns a new random UUID in its 36-character text form.
 */
package com.zenvibex.core.model

import java.util.UUID

object Platform {
    fun randomUUIDString(): String = UUID.randomUUID().toString()
}
