package com.zenvibex.audio.platform

/**
 * STFT 스펙트로그램 결과.
 *
 * @property real 복소수 STFT의 실수부
 * @property imag 복소수 STFT의 허수부
 * @property numFrames 시간 축 프레임 수
 * @property numBins 주파수 축 빈 수
 * @property originalLength 원본 시간 도메인 길이
 */
data class StftResult(
    val real: FloatArray,
    val imag: FloatArray,
    val numFrames: Int,
    val numBins: Int,
    val originalLength: Int,
) {
    // 배열은 참조가 아닌 내용으로 비교한다
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StftResult) return false
        // Cheap integer fields are compared before the arrays.
        return numFrames == other.numFrames && numBins == other.numBins &&
            originalLength == other.originalLength &&
            real.contentEquals(other.real) && imag.contentEquals(other.imag)
    }

    /**
     * Built from the same fields as equals, with content hashes for the arrays, so results that
     * compare equal always hash equal.
     */
    override fun hashCode(): Int {
        var result = real.contentHashCode()
        result = 31 * result + imag.contentHashCode()
        result = 31 * result + numFrames
        result = 31 * result + numBins
        result = 31 * result + originalLength
        return result
    }
}
