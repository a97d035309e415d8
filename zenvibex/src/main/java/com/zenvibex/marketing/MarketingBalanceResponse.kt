package com.zenvibex.marketing

import kotlinx.serialization.Serializable

/**
 * Decoding with kotlinx.serialization requires the first five fields, while each later field takes
 * its default when missing, so a payload without points fields yields points 0, pointsSpinCost 20
 * and no slices.
 */
@Serializable
data class MarketingBalanceResponse(
    val balance: Int,
    val spinsLeftToday: Int,
    val checkedInToday: Boolean,
    val shareRewardsTotal: Int,
    val shareRewardCap: Int,
    val points: Int = 0,
    val pointsLifetime: Int = 0,
    val slices: List<BonusSliceDto> = emptyList(),
    val pointsSpinCost: Int = 20,
    val pointsRedeemRate: Int = 10,
    val invitePointsSharer: Int = 20,
    val invitePointsInvitee: Int = 10,
    val checkinStreak: Int = 0,
    val checkinStreakDay3Bonus: Int = 1,
    val checkinStreakDay7Bonus: Int = 3,
)
