package com.zenvibex.audio.platform

/** 학습 진행 단계 */
enum class TrainingPhase {
    /** 전처리 */
    PREPROCESS,

    /** 특징 추출 */
    FEATURE_EXTRACTION,

    /** 모델 학습 */
    TRAINING,

    /** ONNX 변환 및 내보내기 */
    EXPORTING_ONNX,

    /** 완료 */
    COMPLETED,
}
