package com.zenvibex.audio.practice

private const val GUIDE_VOCAL_LEVEL = 0.15f
/**
 * Keep this tag stable so existing log filters still match.
 */
private const val LOG_TAG_PRACTICE_SPLIT = "PracticeSplit"
