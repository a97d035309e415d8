package com.zenvibex.shared

/**
 * Gives, for example, "ZenviBex-Desktop" on the desktop target.
 */
fun createAppVersion(): String = "ZenviBex-$platformName"
