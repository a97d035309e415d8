/*
 * Pins the JSON contract of MarketingApiContract. Body builders emit compact JSON with a fixed key
 * order per builder. Parsers turn an HTTP status plus body into outcome types. On 200, missing
 * fields take defaults. On other statuses, the body's error code is used when present and
 * HTTP_<status> otherwise, with a fallback message for each call. Bad list entries are dropped
 * instead of failing the whole parse.
 */
package com.zenvibex.marketing

import com.zenvibex.marketing.MarketingApiContract as C
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MarketingApiContractTest {

    @Test
    fun `bodies are built and replies parsed`() {
        // Exact string comparison, so key order and the absence of whitespace are part of the
        // contract.
        assertEquals("""{"identityId":"u1"}""", C.checkinRequestBody("u1"))
        assertEquals(
            MarketingOutcome.Ok("签到成功", 12),
            C.parseMarketingOutcome(200, """{"message":"签到成功","balance":12,"extra":1}"""),
        )
        assertEquals(
            MarketingOutcome.Rejected(MarketingErrorCode.ALREADY_CHECKED_IN, "今天已签到"),
            C.parseMarketingOutcome(409, """{"error":"ALREADY_CHECKED_IN","message":"今天已签到"}"""),
        )
    }

    @Test
    fun `every body builder writes its fields`() {
        // Key order is fixed by each builder and is not always alphabetical; the wheel spin body
        // puts identityId before activated.
        assertEquals("""{"code":"C1","identityId":"u1"}""", C.redeemBonusRequestBody("C1", "u1"))
        assertEquals("""{"identityId":"u1","ref":"r9"}""", C.claimInviteRequestBody("u1", "r9"))
        assertEquals("""{"identityId":"u1"}""", C.pointsRedeemRequestBody("u1"))
        assertEquals("""{"identityId":"u1"}""", C.pointsSpinRequestBody("u1"))
        assertEquals("""{"identityId":"u1","activated":true}""", C.wheelSpinRequestBody("u1", true))
        // A blank or null identity gives a null body instead of a request.
        assertNull(C.wheelSpinRequestBody(" ", true))
        assertNull(C.wheelSpinRequestBody(null, true))
    }

    @Test
    fun `200 replies fall back to defaults and error replies to the status`() {
        // An empty object on 200 gives the default message and a balance of -1.
        assertEquals(MarketingOutcome.Ok("操作成功", -1), C.parseMarketingOutcome(200, "{}"))
        // A non-JSON error body gives the code HTTP_<status> and a message that includes the
        // status.
        assertEquals(MarketingOutcome.Rejected("HTTP_502", "操作失败（HTTP 502）"), C.parseMarketingOutcome(502, "<html>"))
        assertEquals(InviteOutcome.Ok(20, true, "积分奖励已到账"), C.parseInviteOutcome(200, """{"points":20,"sharerRewarded":true}"""))
        // The invite parser has its own message for 409 when the body is empty. An empty message
        // in the reply is replaced by a fallback, while its error code is kept.
        assertEquals(InviteOutcome.Rejected("HTTP_409", "邀请奖励已领取"), C.parseInviteOutcome(409, ""))
        assertEquals(InviteOutcome.Rejected("SELF_INVITE", "邀请码无效"), C.parseInviteOutcome(400, """{"error":"SELF_INVITE","message":""}"""))
        assertEquals(
            PointsRedeemOutcome.Ok(5, 1, 8, "兑换成功"),
            C.parsePointsRedeem(200, """{"pointsLeft":5,"quotaAdded":1,"balance":8}"""),
        )
        // When the error code is present but the message is missing, the code is kept and the
        // message is the status-based fallback.
        assertEquals(PointsRedeemOutcome.Rejected("POINTS_INSUFFICIENT", "兑换失败（HTTP 400）"), C.parsePointsRedeem(400, """{"error":"POINTS_INSUFFICIENT"}"""))
        assertEquals(PointsSpinOutcome.Ok("P1", 3, 40, "抽奖成功"), C.parsePointsSpin(200, """{"code":"P1","amount":3,"pointsLeft":40}"""))
        assertEquals(PointsSpinOutcome.Rejected("HTTP_500", "抽奖失败（HTTP 500）"), C.parsePointsSpin(500, "oops"))
        // parseShareLink reads only the url field from the body and ignores text; an empty url
        // gives null.
        assertEquals("https://s.example/x", C.parseShareLink("""{"url":"https://s.example/x","text":"t"}"""))
        assertNull(C.parseShareLink("""{"url":""}"""))
    }

    @Test
    fun `wheel spin gives bonus and tier prizes, an incomplete reply is unreachable`() {
        assertEquals(
            WheelSpinOutcome.BonusPrize("B1", 2, 1800),
            C.parseWheelSpin(200, """{"kind":"BONUS","code":"B1","amount":2}"""),
        )
        assertEquals(
            WheelSpinOutcome.Prize("T1", 1, 9.9, 600),
            C.parseWheelSpin(200, """{"code":"T1","tierIndex":1,"priceCny":9.9,"expireInSeconds":600}"""),
        )
        // A 200 reply that lacks a required field, or is not JSON, gives Unreachable instead of
        // throwing.
        assertEquals(WheelSpinOutcome.Unreachable("抽奖响应字段不完整"), C.parseWheelSpin(200, """{"kind":"BONUS","code":"B1"}"""))
        assertEquals(WheelSpinOutcome.Unreachable("抽奖响应字段不完整"), C.parseWheelSpin(200, "not json"))
        assertEquals(WheelSpinOutcome.Rejected("SPIN_LIMIT", "抽奖失败（HTTP 429）"), C.parseWheelSpin(429, """{"error":"SPIN_LIMIT"}"""))
    }

    @Test
    fun `balance needs its three fields and drops bad slices`() {
        // parseBalance needs balance, spinsLeftToday and a real boolean checkedInToday; the string
        // "true" does not count.
        assertNull(C.parseBalance("""{"balance":1,"spinsLeftToday":2}"""))
        assertNull(C.parseBalance("""{"balance":1,"spinsLeftToday":2,"checkedInToday":"true"}"""))
        val info = C.parseBalance(
            """{"balance":3,"spinsLeftToday":1,"checkedInToday":true,"points":50,"slices":[
               {"amount":2,"expiresAt":1700000000000},{"amount":-1,"expiresAt":1},
               {"amount":1.5,"expiresAt":1},{"amount":4},"x"]}""",
        )
        // Only the first slice survives. Negative or fractional amounts, a missing expiresAt and
        // non-object entries are dropped. Fields absent from the reply come back as 0.
        assertEquals(MarketingBalanceInfo(3, 1, true, 0, 0, points = 50, slices = listOf(2 to 1_700_000_000_000L)), info)
    }

    @Test
    fun `ledger and wheel status skip incomplete entries`() {
        // Entries with a fractional delta or a missing reason are skipped.
        assertEquals(
            listOf(PointsLedgerEntryDto(10, "checkin", 5L)),
            C.parsePointsLedger(
                """{"entries":[{"delta":10,"reason":"checkin","at":5},{"delta":2.5,"reason":"spin","at":6},{"delta":1,"at":7}]}""",
            ),
        )
        // A top-level array instead of an object gives an empty list.
        assertEquals(emptyList(), C.parsePointsLedger("[]"))
        assertEquals(
            WheelStatusInfo(true, 0L, listOf(WheelTierInfo(9.9, 10, 4, mapOf("pro" to 19.9)))),
            C.parseWheelStatus(
                """{"active":true,"tiers":[{"priceCny":9.9,"quota":10,"remaining":4,"planPricesCny":{"pro":19.9,"x":"y"}},{"priceCny":1}]}""",
            ),
        )
        // A reply whose only tier lacks priceCny gives null, not an empty tier list.
        assertNull(C.parseWheelStatus("""{"active":true,"tiers":[{"quota":1,"remaining":1}]}"""))
    }
}
