package com.zenvibex.audio.practice

/**
 * 练习模式单句评分流水线：
 *   归一化（重采 44.1k + 变调/变速补偿）→ 对齐（求时延）→ scorer.scoreSentence
 *
 * 调用方只需：结束录音 → 取 buffer → 调本流水线 → 拿 [PracticeScoreResult]。
 */
class PracticeScoringPipeline(
    private val scorer: PracticeSentenceScorer,
) {
    /**
     * 一次性完成句级评分。
     *
     * @param referencePcm44k 整段参考 FloatArray，44.1k mono。
     * @param sentence 目标句。
     * @param recording 本次录音的 PCM + 采样率。
     * @param pitchSemitones 当前变调半音数（由 [PracticeUserPcmNormalizer] 补偿）。
     * @param tempoRatio 当前变速比。
     */
    fun scoreSentence(
        referencePcm44k: FloatArray,
        sentence: PracticeSentence,
        recording: PracticeRecording,
        pitchSemitones: Float,
        tempoRatio: Float,
    ): PracticeScoreResult {
        // ① 归一化用户 PCM（重采到 44.1k + 变调/变速补偿）
        val user44k = scorer.resampleUserPcm(recording.pcm, recording.sampleRate)
        // The input is already resampled, so the rate passed here is always 44.1k and never the
        // recording's own rate.
        val normalized = PracticeUserPcmNormalizer.normalize(
            pcm = user44k,
            sampleRate = TARGET_SAMPLE_RATE,
            pitchSemitones = pitchSemitones,
            tempoRatio = tempoRatio,
        )
        // ② 对齐（估计时延 + 截/填充到与句同长）：用句级参考片段估时延
        val refSlice = sliceReference(referencePcm44k, sentence)
        // The lag is estimated only against this sentence's slice, not the whole reference.
        val lag = PracticeAudioAligner.estimateLagMs(normalized, refSlice, TARGET_SAMPLE_RATE)
        // The user audio is cut or padded to exactly the slice length, so it lines up sample for
        // sample with the sentence window.
        val aligned = PracticeAudioAligner.align(
            userPcm = normalized,
            lagMs = lag,
            targetLen = refSlice.size,
            sampleRate = TARGET_SAMPLE_RATE,
        )
        // ③ 交给评分器计算句级得分
        return scorer.scoreSentence(
            referencePcm44k = referencePcm44k,
            rangeStartMs = sentence.startMs,
            rangeEndMs = sentence.endMs,
            userPcm = aligned,
            userSampleRate = TARGET_SAMPLE_RATE,
        )
    }

    /** 把句区间从整段参考里切片；下标钳制到参考范围内。 */
    private fun sliceReference(
        referencePcm44k: FloatArray,
        sentence: PracticeSentence,
    ): FloatArray {
        // This uses Long arithmetic, so the product cannot overflow Int. For example, 1500 ms
        // gives 1500 * 44100 / 1000 = sample 66150.
        val startIdx = (sentence.startMs * TARGET_SAMPLE_RATE / MS_PER_SECOND).toInt()
            .coerceIn(0, referencePcm44k.size)
        val endIdx = (sentence.endMs * TARGET_SAMPLE_RATE / MS_PER_SECOND).toInt()
            .coerceIn(minOf(startIdx + 1, referencePcm44k.size), referencePcm44k.size)
        return referencePcm44k.copyOfRange(startIdx, endIdx)
    }

    companion object {
        const val TARGET_SAMPLE_RATE = 44_100
        private const val MS_PER_SECOND = 1000
    }
}
