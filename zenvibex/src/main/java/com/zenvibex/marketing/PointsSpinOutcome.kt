/*
 * Spin results come in exactly three kinds: Ok carries an amount and the points left, Rejected
 * carries a code and a message, and Unreachable carries only a detail.
 */
package com.zenvibex.marketing

sealed class PointsSpinOutcome {
    data class Ok(val code: String, val amount: Int, val pointsLeft: Int, val message: String) : PointsSpinOutcome()
    data class Rejected(val code: String, val message: String) : PointsSpinOutcome()
    data class Unreachable(val detail: String) : PointsSpinOutcome()
}
