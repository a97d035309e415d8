/*
 * Supplies "Desktop", which createAppVersion turns into "ZenviBex-Desktop".
 */
package com.zenvibex.shared

val platformName: String = "Desktop"
