package com.zenvibex.audio.practice

/** Loop-related event that occurred during practice playback, if any. */
enum class LoopEvent { NONE, SEEK_BACK, REACHED_END, ESCAPED }
