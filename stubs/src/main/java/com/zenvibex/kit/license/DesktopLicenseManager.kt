// Stand-in for the licence service, which is not part of this code base. It always refuses:
// no licence is ever activated here, so export stays locked.
package com.zenvibex.kit.license

object DesktopLicenseManager {
    enum class LicenseState { TRIAL, UNKNOWN, UNLOCKED }

    fun canExport(): Boolean = false

    fun getLicenseState(): LicenseState = LicenseState.UNKNOWN
}
