/*
 * Removes display punctuation from a string while keeping apostrophes, then trims the surrounding
 * whitespace.
 */
package com.zenvibex.audio.lyric

/**
 * 去掉仅用于显示的标点（中英文句读、引号、括号等）并去除首尾空白；
 * 只有标点的词返回空字符串。撇号保留（如 don't）。
 */
fun String.stripDisplayPunctuation(): String =
    filterNot { it != '\'' && it.isDisplayPunctuation() }.trim()

/**
 * Classification uses the Unicode general category, so underscores and dashes also count as
 * punctuation and are removed.
 */
private fun Char.isDisplayPunctuation(): Boolean = when (Character.getType(this).toByte()) {
    Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
    Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
    Character.OTHER_PUNCTUATION -> true
    else -> false
}
