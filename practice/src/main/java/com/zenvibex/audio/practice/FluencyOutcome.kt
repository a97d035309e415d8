/*
 * Separates a graded sentence, which carries its grade, coverage ratio and features, from a
 * not-read one that keeps only the features.
 */
package com.zenvibex.audio.practice

/**
 * 流利度「有紀錄／不紀錄」結果：
 * - [Graded]：該句依等級給分。
 * - [NotRead]：有效發聲不足 → 不紀錄。
 */
sealed interface FluencyOutcome {
    data class Graded(
        val grade: FluencyGrade,
        /** 聲長/原聲有效聲長（供調校與顯示）。 */
        val coverageRatio: Double,
        val features: SpeechActivityDetector.Features,
    ) : FluencyOutcome

    data class NotRead(val features: SpeechActivityDetector.Features) : FluencyOutcome
}
