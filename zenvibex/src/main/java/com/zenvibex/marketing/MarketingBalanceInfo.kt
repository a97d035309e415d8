package com.zenvibex.marketing

/**
 * 거래(spin/use/claim/redeem) 성공 직후 동기 스냅샷 — 잔액 도트·소진된 곳만 즉시 다시
 * 그리게 한다.
 */
data class MarketingBalanceInfo(
    val balance: Int,
    val spinsLeftToday: Int,
    val checkedInToday: Boolean,
    /** 이번 달 적립한 공유 코인 수. */
    val shareRewardsTotal: Int,
    /** 공유 보상 월간 상한. */
    val shareRewardCap: Int,
    /** 포인트 잔액/누계. 코인(밑천)·포인트(번 것) 분리. */
    val points: Int = 0,
    val pointsLifetime: Int = 0,
    /** 포인트 교환 휠 조각([(weight, valueCents)] 형식). */
    val slices: List<Pair<Int, Long>> = emptyList(),
    val pointsSpinCost: Int = 20,
    val pointsRedeemRate: Int = 10,
    /** 초대 보상 포인트. */
    val invitePointsSharer: Int = 20,
    val invitePointsInvitee: Int = 10,
    /** 연속 체크인 일수 + 3/7일 보너스(=코인). */
    val checkinStreak: Int = 0,
    val checkinStreakDay3Bonus: Int = 1,
    val checkinStreakDay7Bonus: Int = 3,
)
