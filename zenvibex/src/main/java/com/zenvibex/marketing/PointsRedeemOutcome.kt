package com.zenvibex.marketing

/**
 * Outcome of a points redemption.
 *
 * - [Ok] — the redemption went through.
 * - [Rejected] — the redemption was declined; [Rejected.code] and
 *   [Rejected.message] describe why.
 * - [Unreachable] — the redemption could not be attempted; [Unreachable.detail]
 *   describes the failure.
 */
sealed class PointsRedeemOutcome {
    /**
     * Equality compares every field, including message.
     */
    data class Ok(
        val pointsLeft: Int,
        val quotaAdded: Int,
        val balance: Int,
        val message: String,
    ) : PointsRedeemOutcome()

    data class Rejected(val code: String, val message: String) : PointsRedeemOutcome()

    /**
     * Holds only free text with no code, so callers cannot branch on the cause.
     */
    data class Unreachable(val detail: String) : PointsRedeemOutcome()
}
