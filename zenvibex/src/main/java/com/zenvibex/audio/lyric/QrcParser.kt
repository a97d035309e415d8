/*
 * Turns QRC text, one `[startMs,endMs]word` entry per line, into timed lyric lines. Each entry
 * becomes a WordTiming. The words are then accumulated in input order, and before each new word is
 * appended, shouldBreakAfter decides whether the current accumulation closes as a line. parse
 * flattens each line to one text and start time, while parseWordLines keeps the words. Both then
 * sort lines by start time and drop a line repeating its neighbour's time and text.
 */
package com.zenvibex.audio.lyric

/**
 * QRC 歌词解析器：QRC 是逐字时间戳（`[startMs,endMs]word`），
 * 解析后按 [shouldBreakAfter] 的断行判据合并为逐行 [LyricLine]，同行内多个词拼接为一行文本。
 */
class QrcParser {

    /**
     * QRC 行格式：[startMs,endMs]text
     */
    private val lineRegex = Regex("""\[(\d+),(\d+)](.*)""")

    /** 词与词之间间隙 ≥ 2000ms 时断行。 */
    private val mergeGapMs = 2000L

    /**
     * 哪些字符作为 clause boundary 触发断行。仅作为辅助判据——见 [shouldBreakAfter]。
     */
    private val clausePunctuation: CharArray = charArrayOf(
        '，', '。', '？', '！', '、', '；', '：',
        ',', '.', '?', '!', ';', ':'
    )

    /**
     * 单行最大累计字符数：累计 word 字符数 ≥ 该值时强制断行。
     */
    private val maxLineChars = 14

    /**
     * 标点命中断行的最小累计字符数：累计字符数不足时，标点不触发断行。
     */
    private val minClauseChars = 4

    /**
     * 统一判定：给定累计字符、最后一个 word.word 末尾字符、词间间隙，是否在此处断行。
     *
     * 判据递进：
     * 1. 间隙 ≥ [mergeGapMs] → 强制断行。
     * 2. 累计字符 ≥ [maxLineChars] → 强制断行。
     * 3. 最后一个 word 末尾字符是 clause 标点 + 累计 ≥ [minClauseChars] → 断行。
     */
    private fun shouldBreakAfter(
        currentLen: Int,
        lastWord: String,
        gapMs: Long
    ): Boolean {
        // Callers clamp the gap to 0, so overlapping words never break on this rule.
        if (gapMs >= mergeGapMs) return true
        // currentLen is measured before the new word is appended, so a line can end past
        // maxLineChars: 12 chars followed by a 5-char word gives 17.
        if (currentLen >= maxLineChars) return true
        val last = lastWord.lastOrNull()
        // Only the final character counts, e.g. an accumulated "我爱你，" is 4 chars ending in '，', so
        // the next word starts a new line, while "你，" (2 chars) keeps accumulating.
        if (last != null && last in clausePunctuation && currentLen >= minClauseChars) {
            return true
        }
        return false
    }

    /**
     * 解析 QRC 内容为 [LyricResult]。
     *
     * 算法：
     * 1. 逐行 match `[startMs,endMs]text`。
     * 2. 满足 [shouldBreakAfter] 判据时断行，以当前词开始新的累积。
     * 3. 累积中的词拼接为 `text`，`timeMs` 取首字的 startMs。
     */
    fun parse(content: String): LyricResult {
        val words = mutableListOf<WordTiming>()

        // Blank lines, lines not matching the whole pattern after trimming, and numbers too large
        // for Long are skipped silently; trimming also strips spaces at either end of the word
        // text.
        val lines = content.lines()
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            val match = lineRegex.matchEntire(trimmed) ?: continue
            val startMs = match.groupValues[1].toLongOrNull() ?: continue
            val endMs = match.groupValues[2].toLongOrNull() ?: continue
            val word = match.groupValues[3]
            words += WordTiming(word = word, startMs = startMs, endMs = endMs)
        }

        if (words.isEmpty()) {
            return LyricResult(lines = emptyList())
        }

        val merged = mutableListOf<LyricLine>()
        // Seeds the first line with the first word's start; the index-0 branch below only appends
        // its text.
        var currentTime = words[0].startMs
        val currentText = StringBuilder()
        var lastEndMs = words[0].endMs

        for ((index, w) in words.withIndex()) {
            if (index == 0) {
                currentText.append(w.word)
                lastEndMs = w.endMs
                continue
            }
            // A word starting before the previous one ended gives a negative difference, clamped
            // to 0 so it counts as contiguous.
            val gap = (w.startMs - lastEndMs).coerceAtLeast(0L)
            // The test sees only the text gathered so far, so when it fires the current word
            // becomes the first word of the new line.
            if (shouldBreakAfter(currentText.length, currentText.lastOrNull()?.toString() ?: "", gap)) {
                merged += LyricLine(timeMs = currentTime, text = currentText.toString())
                currentTime = w.startMs
                currentText.clear()
                currentText.append(w.word)
            } else {
                currentText.append(w.word)
            }
            lastEndMs = w.endMs
        }
        // Flushes the last accumulation, which the loop never emits itself.
        if (currentText.isNotEmpty()) {
            merged += LyricLine(timeMs = currentTime, text = currentText.toString())
        }

        // 按 timeMs 排序，去除连续真重复行（同 timeMs + 同 text）。
        merged.sortBy { it.timeMs }
        // sortBy is stable and only neighbours are compared, so with lines A, B, A all at 100 ms
        // both A lines survive.
        val deduped = mutableListOf<LyricLine>()
        for (line in merged) {
            val last = deduped.lastOrNull()
            if (last != null && last.timeMs == line.timeMs && last.text == line.text) {
                println("QrcParser 忽略真重复行: [${line.timeMs}]${line.text}")
                continue
            }
            deduped += line
        }

        return LyricResult(lines = deduped)
    }

    /**
     * 返回原始 [WordTiming] 列表，不做合并。
     */
    fun parseWords(content: String): List<WordTiming> {
        // Same matching as parse, returning words in input order with no merging, sorting or
        // deduplication.
        val words = mutableListOf<WordTiming>()
        val lines = content.lines()
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            val match = lineRegex.matchEntire(trimmed) ?: continue
            val startMs = match.groupValues[1].toLongOrNull() ?: continue
            val endMs = match.groupValues[2].toLongOrNull() ?: continue
            val word = match.groupValues[3]
            words += WordTiming(word = word, startMs = startMs, endMs = endMs)
        }
        return words
    }

    /**
     * 解析 QRC 内容为 [WordLine] 列表：与 [parse] 使用同一套合并断行判据，
     * 但保留每行内的原始 [WordTiming] 列表。
     *
     * 真重复行（相邻同 startMs + 同 text 的词行）忽略。
     */
    fun parseWordLines(content: String): List<WordLine> {
        val words = parseWords(content)
        if (words.isEmpty()) return emptyList()

        val lines = mutableListOf<WordLine>()
        var currentWords = mutableListOf<WordTiming>()
        var lastEndMs = words[0].endMs

        for ((index, w) in words.withIndex()) {
            if (index == 0) {
                currentWords += w
                continue
            }
            val gap = (w.startMs - lastEndMs).coerceAtLeast(0L)
            val lastWord = currentWords.lastOrNull()?.word ?: ""
            // Summing word lengths gives the same count as parse's StringBuilder length,
            // recomputed on each word.
            val currentLen = currentWords.fold(0) { acc, t -> acc + t.word.length }
            if (shouldBreakAfter(currentLen, lastWord, gap)) {
                // A fresh list replaces currentWords, so the list already handed to WordLine isn't
                // changed by later appends.
                lines += WordLine(startMs = currentWords.first().startMs, words = currentWords)
                currentWords = mutableListOf(w)
            } else {
                currentWords += w
            }
            lastEndMs = w.endMs
        }
        if (currentWords.isNotEmpty()) {
            lines += WordLine(startMs = currentWords.first().startMs, words = currentWords)
        }

        lines.sortBy { it.startMs }
        val deduped = mutableListOf<WordLine>()
        for (line in lines) {
            val last = deduped.lastOrNull()
            // text is joined from the words, so two lines with different word splits but equal
            // joined text and start count as duplicates.
            if (last != null && last.startMs == line.startMs && last.text == line.text) {
                println("QrcParser 忽略真重复词行: [${line.startMs}]${line.text}")
                continue
            }
            deduped += line
        }

        return deduped
    }
}
