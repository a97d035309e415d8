/*
 * Turns a user's speech-activity features and the reference's voiced length into a fluency
 * verdict, based on the ratio of user voiced time to reference voiced time. evaluate first applies
 * a not-read floor, the larger of a fixed minimum and one twentieth of the analysed window, then
 * hands off to grade. grade has its own voiced floor, coverage bands and pace bands combined with
 * the long-pause count. classifyV1 is a separate coarse labelling built on the same floor and
 * ratio.
 */
package com.zenvibex.audio.practice

object FluencyGrader {

    /**
     * 流利度 V1：以「聲長/原聲有效聲長」比例判定正常、半速、過早結束或未讀。
     */
    fun classifyV1(
        features: SpeechActivityDetector.Features,
        /** 原聲實唱聲長（ms）。 */
        refVoicedMs: Long,
        thresholds: FluencyThresholds = FluencyThresholds(),
    ): V1Label {
        // A 10000 ms window gives a 500 ms window term, so the floor is never below that.
        val notReadMinMs = maxOf(thresholds.notReadMinVoicedMs, features.windowMs / 20)
        if (features.voicedMs < notReadMinMs) return V1Label.NOT_READ
        // Clamping to 1 ms avoids dividing by zero when the reference has no voiced time.
        val ratio = features.voicedMs.toDouble() / refVoicedMs.coerceAtLeast(1L)
        // Bands are checked top-down, so each minimum must exceed the next one for every label to
        // be reachable.
        return when {
            ratio >= thresholds.v1NormalMin -> V1Label.NORMAL      // 正常速度（含快速端）
            ratio >= thresholds.v1HalfMin -> V1Label.HALF         // 半速／慢速
            ratio >= thresholds.v1EarlyEndMin -> V1Label.EARLY_END  // 過早結束／沒念完
            else -> V1Label.NOT_READ
        }
    }

    /** V1 判定結果。 */
    enum class V1Label { NORMAL, HALF, EARLY_END, NOT_READ }

    /**
     * @param features 使用者該句分析（含 longPauseCount）。
     * @param refVoicedMs 原聲實唱聲長（ms）。
     */
    fun grade(
        features: SpeechActivityDetector.Features,
        refVoicedMs: Long,
        thresholds: FluencyThresholds = FluencyThresholds(),
    ): FluencyGrade {
        // This floor ignores window length, unlike the one in evaluate, so calling grade directly
        // can grade audio that evaluate would mark not-read.
        if (features.voicedMs < thresholds.gradeCMinVoicedMs) return FluencyGrade.C // 絕對廢話 → C(60)
        val ratio = features.voicedMs.toDouble() / refVoicedMs.coerceAtLeast(1L)
        if (ratio < thresholds.coveragePartial) return FluencyGrade.C // 聲長不足 → C(60)
        if (ratio < thresholds.coverageFull) return FluencyGrade.B   // 部分覆蓋 → B(75)
        // 有唱完：依比例區間與長停頓次數判 S(95)／A(85)／B(75)
        return when {
            // Example: a ratio of 1.1 with 3 long pauses fails both the S and A tests and yields
            // B. Any full coverage outside both pace bands also yields B.
            ratio <= thresholds.sRateMax && ratio >= thresholds.sRateMin && features.longPauseCount < 2 -> FluencyGrade.S
            ratio <= thresholds.aRateMax && ratio >= thresholds.aRateMin && features.longPauseCount <= 2 -> FluencyGrade.A
            else -> FluencyGrade.B
        }
    }

    fun evaluate(
        features: SpeechActivityDetector.Features,
        refVoicedMs: Long,
        thresholds: FluencyThresholds = FluencyThresholds(),
    ): FluencyOutcome {
        // 開口太少（有效發聲門檻不足）→ 不紀錄。
        val notReadMinMs = maxOf(thresholds.notReadMinVoicedMs, features.windowMs / 20)
        if (features.voicedMs < notReadMinMs) {
            return FluencyOutcome.NotRead(features)
        }
        val ratio = features.voicedMs.toDouble() / refVoicedMs.coerceAtLeast(1L)
        // The ratio is recomputed the same way grade computes it and is carried for display.
        return FluencyOutcome.Graded(grade(features, refVoicedMs, thresholds), ratio, features)
    }
}
