package com.zenvibex.audio.platform

/**
 * 모델 학습 진행 상태를 나타내는 sealed class.
 */
sealed class TrainingProgress {
    /** 학습 대기 또는 미시작 */
    object Idle : TrainingProgress()

    /**
     * 학습 진행 중.
     *
     * @param phase 현재 단계
     * @param percent 0~100 진행률
     * @param message 사용자 표시용 메시지
     * @param etaMinutes 예상 잔여 시간 (분). 기본값 -1.
     */
    data class Running(
        val phase: TrainingPhase,
        val percent: Int,
        val message: String,
        val etaMinutes: Int = -1,
    ) : TrainingProgress()

    /**
     * 학습 완료.
     *
     * @param modelDir 생성된 음성 모델 디렉터리 경로
     */
    data class Completed(val modelDir: String) : TrainingProgress()

    /**
     * 학습 오류.
     *
     * @param message 에러 메시지
     */
    data class Error(val message: String) : TrainingProgress()
}
