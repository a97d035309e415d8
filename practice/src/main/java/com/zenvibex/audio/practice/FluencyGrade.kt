/*
 * Ranks sentence fluency grades, with level rising from 0 for S to 3 for C.
 */
package com.zenvibex.audio.practice

/**
 * 流利度單句結果等級。S=全覆蓋且停頓少、A=全覆蓋、B=覆蓋可、C=未達門檻。
 */
enum class FluencyGrade(val level: Int) {
    S(0),
    A(1),
    B(2),
    C(3),
}
