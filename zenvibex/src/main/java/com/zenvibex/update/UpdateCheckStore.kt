package com.zenvibex.update

/** Minimal persistence seam for update-check throttling. */
interface UpdateCheckStore {
    /**
     * Returning 0 when never checked leaves the platform unthrottled.
     */
    fun lastCheckAtMillis(platform: String): Long
    fun markCheckedAtMillis(platform: String, atMillis: Long)
}
