package com.zenvibex.shared

/**
 * Desktop target's value for the expected platformName declaration.
 */
actual val platformName: String = "Desktop"
