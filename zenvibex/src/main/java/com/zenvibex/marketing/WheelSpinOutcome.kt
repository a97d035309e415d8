package com.zenvibex.marketing

/**
 * 转盘抽奖结果：档位奖 / 赠送奖 / 被拒 / 无法连通。
 */
sealed class WheelSpinOutcome {
    /** 抽中档位奖：[code] 为奖品码；[tierIndex] 为档位序号。 */
    data class Prize(
        val code: String,
        val tierIndex: Int,
        val priceCny: Double,
        val expireInSeconds: Int,
    ) : WheelSpinOutcome()

    /** 抽中赠送奖：[code] 为兑换码，[amount] 为金额，[redeemExpiresInSeconds] 为兑换有效期。 */
    data class BonusPrize(
        val code: String,
        val amount: Int,
        val redeemExpiresInSeconds: Int,
    ) : WheelSpinOutcome()

    /** 被拒：[code] 为原因码，[message] 为说明文案。 */
    data class Rejected(val code: String, val message: String) : WheelSpinOutcome()

    /** 无法得到结果（区别于被拒），[detail] 为详情。 */
    data class Unreachable(val detail: String) : WheelSpinOutcome()
}
