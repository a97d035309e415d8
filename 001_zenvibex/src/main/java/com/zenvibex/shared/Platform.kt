package com.zenvibex.shared

expect val platformName: String

/**
 * Gives, for example, "ZenviBex-Desktop" on the desktop target.
 */
fun createAppVersion(): String = "ZenviBex-$platformName"
