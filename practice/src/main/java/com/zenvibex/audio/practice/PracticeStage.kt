/*
 * Four practice stages, declared in the order SELECTED, DEMO, SING, SCORE.
 */
package com.zenvibex.audio.practice

enum class PracticeStage { SELECTED, DEMO, SING, SCORE }
