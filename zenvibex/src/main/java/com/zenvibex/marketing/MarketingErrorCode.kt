/*
 * Holds string constants naming marketing rejection codes, the same String type as the code
 * carried by a rejected marketing outcome.
 */
package com.zenvibex.marketing

object MarketingErrorCode {
    /**
     * Each value is spelled exactly like its constant name, so renaming a constant leaves its
     * string unchanged.
     */
    const val IDENTITY_REQUIRED = "IDENTITY_REQUIRED"
    const val BALANCE_CAP = "BALANCE_CAP"
    const val BONUS_CODE_INVALID = "BONUS_CODE_INVALID"
    const val BONUS_CODE_USED = "BONUS_CODE_USED"
    const val BONUS_CODE_EXPIRED = "BONUS_CODE_EXPIRED"
    const val ALREADY_CHECKED_IN = "ALREADY_CHECKED_IN"
    const val SPIN_LIMIT = "SPIN_LIMIT"
    const val REF_INVALID = "REF_INVALID"
    const val SELF_INVITE = "SELF_INVITE"
    const val ALREADY_CLAIMED = "ALREADY_CLAIMED"
    const val IP_POINTS_CAP = "IP_POINTS_CAP"
    const val POINTS_INSUFFICIENT = "POINTS_INSUFFICIENT"
}
