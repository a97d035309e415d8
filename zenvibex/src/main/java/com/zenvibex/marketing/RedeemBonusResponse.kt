package com.zenvibex.marketing

import kotlinx.serialization.Serializable

/**
 * 兑换码成功应答：到账金额，并回传最新余额。
 *
 * @property balance 入账后余额。
 * @property addedAmount 本次实际到账金额。
 * @property message 到账提示文案。
 */
@Serializable
data class RedeemBonusResponse(
    val balance: Int,
    val addedAmount: Int,
    val message: String,
)
