/*
 * Builds the JSON request bodies for the marketing endpoints and turns an HTTP status plus raw
 * response text into outcome or info objects, with no network I/O. Every parser first passes the
 * body through jsonObject, which gives null for text that is not JSON or whose top level is not an
 * object. The nullable-receiver field readers then let a null object fall through to each field's
 * default or to a Rejected result. In the outcome parsers, status 200 picks the Ok shape and any
 * other status picks Rejected. Info parsers return null, or drop single list items, when required
 * fields are absent or of the wrong type.
 */
package com.zenvibex.marketing

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 营销（赠送配额）服务的【纯】请求/响应契约层：请求体构造、[MarketingOutcome] 映射、余额/转盘响应解析。
 *
 * 保持纯（无网络、无 Android）：网络 IO 与余额投影由调用方负责，这里只做契约逻辑。
 *
 * 字段约定：
 * - 缺必填字段 → 整体 null（调用方按 Unreachable 处理）。
 * - HTTP 200 = Ok；其余 = Rejected（恒非空 code，与 [MarketingOutcome] 契约一致）。
 */
object MarketingApiContract {

    // HTTP 状态的契约来源（本层不绑 HTTP 库）。
    private const val HTTP_OK = 200
    /**
     * Used only by parseInviteOutcome to choose the fallback message when a non-200 body has no
     * message.
     */
    private const val HTTP_CONFLICT = 409

    // 转盘抽奖响应缺 expireInSeconds 时的兜底默认。
    private const val DEFAULT_SPIN_EXPIRE_S = 1800

    private val json = Json

    // ===== 请求体构造（纯：identityId + 入参 → JSON 串）=====

    fun checkinRequestBody(identityId: String): String =
        json.encodeToString(CheckinRequest(identityId))

    fun redeemBonusRequestBody(code: String, identityId: String): String =
        json.encodeToString(RedeemBonusRequest(code, identityId))

    fun claimInviteRequestBody(identityId: String, ref: String): String =
        json.encodeToString(ClaimInviteRequest(identityId, ref))

    fun pointsRedeemRequestBody(identityId: String): String =
        json.encodeToString(PointsRedeemRequest(identityId))

    fun pointsSpinRequestBody(identityId: String): String =
        json.encodeToString(PointsSpinRequest(identityId))

    /** identityId 为 null 或空白 → null。 */
    fun wheelSpinRequestBody(identityId: String?, activated: Boolean): String? {
        // Only this builder rejects a missing identity, so the caller can skip the spin request.
        // The other builders serialize whatever string they receive.
        val id = identityId?.takeIf { it.isNotBlank() } ?: return null
        return json.encodeToString(WheelSpinRequest(id, activated))
    }

    // ===== 响应解析（纯：HTTP 状态 + 原始 text → Outcome；JSON 解析失败按缺字段处理）=====

    /**
     * 配额发放类结果 → [MarketingOutcome]。纯。
     * - 200 → Ok(message, balance)
     * - 非 200 → Rejected(error, message)，恒非空 code/message
     */
    fun parseMarketingOutcome(
        statusCode: Int,
        body: String,
    ): MarketingOutcome {
        // obj may be null. Because the field readers accept a null receiver, a non-JSON body still
        // produces an outcome instead of throwing.
        val obj = jsonObject(body)
        val message = obj.stringField("message").orEmpty()
        if (statusCode == HTTP_OK) {
            // -1 marks a missing balance so it is not mistaken for a real zero.
            val balance = obj.intField("balance") ?: -1
            return MarketingOutcome.Ok(
                message = message.ifEmpty { "操作成功" },
                balance = balance,
            )
        }
        // stringField treats an empty string as absent. For example, status 503 with body
        // {"error":""} gives code "HTTP_503" and message "操作失败（HTTP 503）".
        val error = obj.stringField("error") ?: "HTTP_$statusCode"
        return MarketingOutcome.Rejected(
            code = error,
            message = message.ifEmpty { "操作失败（HTTP $statusCode）" },
        )
    }

    /** 好友邀请领奖响应 → [InviteOutcome]（200 才有积分字段，否则 Rejected）。纯。 */
    fun parseInviteOutcome(statusCode: Int, body: String): InviteOutcome {
        val obj = jsonObject(body)
        if (statusCode == HTTP_OK) {
            return InviteOutcome.Ok(
                points = obj.intField("points") ?: 0,
                sharerRewarded = obj.boolField("sharerRewarded") ?: false,
                message = obj.stringField("message").orEmpty()
                    .ifEmpty { "积分奖励已到账" },
            )
        }
        // When the body has no non-empty message, the fallback depends on status: 409 gives
        // "邀请奖励已领取" and every other non-200 status gives "邀请码无效".
        return InviteOutcome.Rejected(
            code = obj.stringField("error") ?: "HTTP_$statusCode",
            message = obj.stringField("message")
                ?: if (statusCode == HTTP_CONFLICT) "邀请奖励已领取" else "邀请码无效",
        )
    }

    /** 积分兑换响应 → [PointsRedeemOutcome]。纯。 */
    fun parsePointsRedeem(statusCode: Int, body: String): PointsRedeemOutcome {
        // The Ok defaults match parseMarketingOutcome: a missing balance becomes -1, while missing
        // point counts become 0.
        val obj = jsonObject(body)
        if (statusCode == HTTP_OK) {
            return PointsRedeemOutcome.Ok(
                pointsLeft = obj.intField("pointsLeft") ?: 0,
                quotaAdded = obj.intField("quotaAdded") ?: 0,
                balance = obj.intField("balance") ?: -1,
                message = obj.stringField("message").orEmpty().ifEmpty { "兑换成功" },
            )
        }
        return PointsRedeemOutcome.Rejected(
            code = obj.stringField("error") ?: "HTTP_$statusCode",
            message = obj.stringField("message") ?: "兑换失败（HTTP $statusCode）",
        )
    }

    /** 积分抽奖响应 → [PointsSpinOutcome]。纯。 */
    fun parsePointsSpin(statusCode: Int, body: String): PointsSpinOutcome {
        val obj = jsonObject(body)
        if (statusCode == HTTP_OK) {
            // On success a missing code becomes an empty string. The Rejected branch instead falls
            // back to HTTP_<status>.
            return PointsSpinOutcome.Ok(
                code = obj.stringField("code").orEmpty(),
                amount = obj.intField("amount") ?: 0,
                pointsLeft = obj.intField("pointsLeft") ?: 0,
                message = obj.stringField("message").orEmpty().ifEmpty { "抽奖成功" },
            )
        }
        return PointsSpinOutcome.Rejected(
            code = obj.stringField("error") ?: "HTTP_$statusCode",
            message = obj.stringField("message") ?: "抽奖失败（HTTP $statusCode）",
        )
    }

    /**
     * 解析余额响应；缺少必填字段（balance / spinsLeftToday /
     * checkedInToday） → null。`slices` 缺省 → 空，其余可选字段缺省取各自默认值。
     * 纯函数：成功条件只看字段齐备与否。
     */
    fun parseBalance(body: String): MarketingBalanceInfo? {
        // Unlike the outcome parsers, an unparseable body ends the parse at once, so the caller
        // gets null rather than a partly filled result.
        val obj = jsonObject(body) ?: return null
        val balance = obj.intField("balance") ?: return null
        val spinsLeftToday = obj.intField("spinsLeftToday") ?: return null
        // boolField accepts only JSON true/false literals. A quoted "true" counts as missing,
        // which makes the whole result null.
        val checkedInToday = obj.boolField("checkedInToday") ?: return null
        // 营销自定义（互动上限 / 积分；缺省按 0）。
        val shareRewardsTotal = obj.intField("shareRewardsTotal") ?: 0
        val shareRewardCap = obj.intField("shareRewardCap") ?: 0
        val points = obj.intField("points") ?: 0
        val pointsLifetime = obj.intField("pointsLifetime") ?: 0
        val slices = parseSlices(obj)
        // When the server omits these, the spin cost falls back to 20 and the redeem rate to 10.
        val pointsSpinCost = obj.intField("pointsSpinCost") ?: 20
        val pointsRedeemRate = obj.intField("pointsRedeemRate") ?: 10
        // 邀请 / 连签可配置项（缺省取 fallback）。
        val invitePointsSharer = obj.intField("invitePointsSharer") ?: 20
        val invitePointsInvitee = obj.intField("invitePointsInvitee") ?: 10
        // A missing streak counts as 0. The day-3 and day-7 bonuses fall back to 1 and 3.
        val checkinStreak = obj.intField("checkinStreak") ?: 0
        val checkinStreakDay3Bonus = obj.intField("checkinStreakDay3Bonus") ?: 1
        val checkinStreakDay7Bonus = obj.intField("checkinStreakDay7Bonus") ?: 3
        return MarketingBalanceInfo(
            balance = balance,
            spinsLeftToday = spinsLeftToday,
            checkedInToday = checkedInToday,
            shareRewardsTotal = shareRewardsTotal,
            shareRewardCap = shareRewardCap,
            points = points,
            pointsLifetime = pointsLifetime,
            slices = slices,
            pointsSpinCost = pointsSpinCost,
            pointsRedeemRate = pointsRedeemRate,
            invitePointsSharer = invitePointsSharer,
            invitePointsInvitee = invitePointsInvitee,
            checkinStreak = checkinStreak,
            checkinStreakDay3Bonus = checkinStreakDay3Bonus,
            checkinStreakDay7Bonus = checkinStreakDay7Bonus,
        )
    }

    /** 响应的 `url` → 分享链接串；解析失败 / 缺 url → null。纯。 */
    fun parseShareLink(body: String): String? =
        jsonObject(body).stringField("url")

    /** 解析积分流水的 `entries`；缺字段 / 解析失败 → 空。纯。 */
    fun parsePointsLedger(body: String): List<PointsLedgerEntryDto> {
        // A missing or non-array entries field gives an empty list. Bad items are dropped one at a
        // time, so one malformed entry does not discard the rest.
        val entries = jsonObject(body)?.get("entries") as? JsonArray ?: return emptyList()
        return entries.mapNotNull { element ->
            val o = element as? JsonObject ?: return@mapNotNull null
            // delta uses toIntOrNull on the raw number text, not intField. So 5.0, 1e2 or a value
            // outside Int range drops the item instead of being truncated.
            val delta = o.numberField("delta")?.toIntOrNull() ?: return@mapNotNull null
            val reason = o.stringField("reason") ?: return@mapNotNull null
            // at must be plain integer text. A fractional or exponent-form timestamp drops the
            // item.
            val at = o.numberField("at")?.toLongOrNull() ?: return@mapNotNull null
            PointsLedgerEntryDto(delta = delta, reason = reason, at = at)
        }
    }

    /** 转盘状态响应 → [WheelStatusInfo]（缺必填或无有效档位 → null）。纯。 */
    fun parseWheelStatus(body: String): WheelStatusInfo? {
        val obj = jsonObject(body) ?: return null
        val active = obj.boolField("active") ?: return null
        // A missing deadline becomes 0. longField goes through Double, so 1.9 becomes 1.
        val deadline = obj.longField("deadlineEpochMs") ?: 0L
        // A missing or non-array tiers field makes the whole status null, while active alone is
        // not enough.
        val tiersArr = obj["tiers"] as? JsonArray ?: return null
        val tiers = tiersArr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val price = o.numberField("priceCny")?.toDoubleOrNull() ?: return@mapNotNull null
            val quota = o.intField("quota") ?: return@mapNotNull null
            val remaining = o.intField("remaining") ?: return@mapNotNull null
            val planPrices = (o["planPricesCny"] as? JsonObject)
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.toDoubleOrNull()?.let { k to it } }
                ?.toMap().orEmpty()
            WheelTierInfo(priceCny = price, quota = quota, remaining = remaining, planPricesCny = planPrices)
        }
        // If every tier was dropped for missing price, quota or remaining, the result is the same
        // as having no tiers.
        if (tiers.isEmpty()) return null
        return WheelStatusInfo(active = active, deadlineEpochMs = deadline, tiers = tiers)
    }

    /**
     * `wheel/spin` 响应 → [WheelSpinOutcome]。纯。
     * - 非 200 → Rejected（恒非空 code/message）
     * - 200 但字段不齐 → Unreachable
     *
     * 200 形态：
     * - kind 为 BONUS：amount 有值 → [WheelSpinOutcome.BonusPrize]
     * - 其它：tierIndex/priceCny 有值 → [WheelSpinOutcome.Prize]
     */
    fun parseWheelSpin(statusCode: Int, body: String): WheelSpinOutcome {
        val obj = jsonObject(body)
        // A non-200 status returns before the prize fields are read, so an error body with a prize
        // code still yields Rejected.
        if (statusCode != HTTP_OK) {
            return WheelSpinOutcome.Rejected(
                code = obj.stringField("error") ?: "HTTP_$statusCode",
                message = obj.stringField("message") ?: "抽奖失败（HTTP $statusCode）",
            )
        }
        // Either an unparseable 200 body (obj null) or missing prize fields ends up as
        // Unreachable.
        return obj?.buildPrize()
            ?: WheelSpinOutcome.Unreachable("抽奖响应字段不完整")
    }

    /** 抽中场次券（Prize）/ 奖励配额（BonusPrize）；缺必填字段 → null → 调用方 Unreachable。 */
    private fun JsonObject.buildPrize(): WheelSpinOutcome? {
        // code is required for both prize kinds. The 1800-second expiry fallback also applies to
        // both.
        val code = stringField("code") ?: return null
        val expire = intField("expireInSeconds") ?: DEFAULT_SPIN_EXPIRE_S
        return when (stringField("kind")) {
            "BONUS" -> {
                val amount = intField("amount") ?: return null
                WheelSpinOutcome.BonusPrize(
                    code = code,
                    amount = amount,
                    redeemExpiresInSeconds = expire,
                )
            }
            else -> {
                // 未标 kind 或非 BONUS → 场次券。
                val tierIndex = intField("tierIndex") ?: return null
                // numberField rejects quoted values, so "priceCny":"9.9" makes the prize
                // incomplete and the outcome Unreachable.
                val priceCny = numberField("priceCny")?.toDoubleOrNull() ?: return null
                WheelSpinOutcome.Prize(
                    code = code,
                    tierIndex = tierIndex,
                    priceCny = priceCny,
                    expireInSeconds = expire,
                )
            }
        }
    }

    /**
     * Produces (amount, expiresAt) pairs in array order. A negative amount, a fractional amount
     * such as 3.0, or a non-integer expiresAt drops that slice only.
     */
    private fun parseSlices(obj: JsonObject): List<Pair<Int, Long>> {
        val arr = obj["slices"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val amount = o.numberField("amount")?.toIntOrNull()?.takeIf { it >= 0 } ?: return@mapNotNull null
            val expiresAt = o.numberField("expiresAt")?.toLongOrNull() ?: return@mapNotNull null
            amount to expiresAt
        }
    }

    // ===== 最小 JSON 字段读取（纯；解析失败或类型不符 → null）=====

    /** 解析为 JsonObject；解析失败（含非 JSON / 顶层非对象）→ null。 */
    private fun jsonObject(body: String): JsonObject? =
        runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject

    /** 仅接受非空字符串值。 */
    private fun JsonObject?.stringField(field: String): String? {
        // An empty string and a non-string primitive both read as absent. So "" never replaces a
        // fallback message or code.
        val p = this?.get(field) as? JsonPrimitive ?: return null
        return if (p.isString && p.content.isNotEmpty()) p.content else null
    }

    private fun JsonObject?.numberField(field: String): String? {
        val p = this?.get(field) as? JsonPrimitive ?: return null
        return if (p.isString) null else p.content  // 数字原文
    }

    private fun JsonObject?.boolField(field: String): Boolean? {
        val p = this?.get(field) as? JsonPrimitive ?: return null
        // A JSON null yields content "null", which toBooleanStrictOrNull turns into null, so it
        // counts as missing.
        return if (p.isString) null else p.content.toBooleanStrictOrNull()
    }

    /**
     * The value is parsed as a Double and then truncated toward zero: 7.9 gives 7 and -1.5 gives
     * -1. Values beyond Int range clamp to Int.MAX_VALUE or Int.MIN_VALUE.
     */
    private fun JsonObject?.intField(field: String): Int? =
        numberField(field)?.toDoubleOrNull()?.toInt()

    /**
     * Going through Double loses precision above 2^53, but epoch-millisecond deadlines stay well
     * below that.
     */
    private fun JsonObject?.longField(field: String): Long? =
        numberField(field)?.toDoubleOrNull()?.toLong()
}
