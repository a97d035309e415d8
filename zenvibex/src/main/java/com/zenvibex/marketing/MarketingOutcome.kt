package com.zenvibex.marketing

sealed class MarketingOutcome {
    /**
     * Ok has no code field; only Rejected carries one for matching.
     */
    data class Ok(val message: String, val balance: Int) : MarketingOutcome()
    /** 엔드포인트가 거절 코드와 서버 `message`를 돌려준 경우. */
    data class Rejected(val code: String, val message: String) : MarketingOutcome()
    /** 엔드포인트 도달 불가(네트워크/타임아웃) — 거절이 아님. */
    data class Unreachable(val detail: String) : MarketingOutcome()
}
