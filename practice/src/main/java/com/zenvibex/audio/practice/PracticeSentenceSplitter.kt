/*
 * Turns lyric timing into practice sentences, each with a start, an end and display text. When
 * word timings exist, words become tokens: a punctuation-only word is folded into the token before
 * it. Tokens are grouped at sentence-ending punctuation or long pauses. Groups that run too long
 * are split again at clause punctuation or by time. When no word timings exist, whole lines are
 * buffered using only their start times. Both paths compute ends through buildSentenceEnd, pass
 * through mergeShortSentences and come out numbered 0..n-1.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.lyric.LyricLine
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.lyric.WordTiming
import com.zenvibex.audio.lyric.stripDisplayPunctuation

object PracticeSentenceSplitter {
    /**
     * Hard cap on any sentence's length, applied in buildSentenceEnd; the line path also uses it
     * as the last sentence's speech end when the track duration is not positive.
     */
    const val MAX_SENTENCE_DURATION_MS = 20000L
    /**
     * Target length: used as the line-path flush threshold, as the chunk length in hardSplit, and
     * as the inclusive upper bound for a clause-split head in refineByClause.
     */
    const val PREFERRED_MAX_SENTENCE_DURATION_MS = 12000L
    /**
     * Word groups whose speech is shorter than this are never re-split; in the line path, a
     * buffered clause mark forces a flush once the sentence reaches this length.
     */
    const val CLAUSE_BREAK_SOFT_MAX_MS = 8000L
    /**
     * Sentences shorter than this (endMs - startMs, tail included) are merge candidates; it is
     * also the lower bound for a clause-split head.
     */
    const val MIN_SENTENCE_DURATION_MS = 3500L
    const val SHORT_MERGE_MAX_DURATION_MS = 12000L
    /**
     * Largest silence between two sentences that still lets them be merged.
     */
    const val MERGE_GAP_MS = 2000L
    /**
     * Padding added after the last spoken word, before the caps in buildSentenceEnd.
     */
    const val TAIL_MS = 500L
    /**
     * A pause of at least this length between one token's speech end and the next token's start,
     * or between two line starts, always starts a new sentence.
     */
    const val PHRASE_GAP_MS = 2000L
    /**
     * Only the last character of a raw word or line is tested against these sets.
     */
    private val SENTENCE_END_PUNCTUATION = setOf('。', '？', '！', '?', '!')
    private val CLAUSE_PUNCTUATION = setOf('，', '、', '；', '：', ',', ';', ':')

    /**
     * One spoken word plus any punctuation-only words that follow it. startMs and speechEndMs come
     * from the spoken word alone, so appended punctuation never moves the timing. The two flags
     * are OR-ed as punctuation is appended.
     */
    private class WordToken(
        val words: MutableList<WordTiming>,
        val text: StringBuilder,
        val startMs: Long,
        val speechEndMs: Long,
        var endsSentence: Boolean,
        var hasClausePunct: Boolean,
    )

    /**
     * Returns an empty list when the lyric has no lines, even if word timings exist. A null word
     * list, or word lines with no words, falls back to line timing.
     */
    fun split(
        lyricResult: LyricResult,
        wordLines: List<WordLine>?,
        durationMs: Long,
    ): List<PracticeSentence> {
        val lines = lyricResult.lines
        if (lines.isEmpty()) return emptyList()

        val words = wordLines?.flatMap { it.words }
        return if (words.isNullOrEmpty()) {
            splitFromLines(lines, durationMs)
        } else {
            splitFromWords(words, durationMs)
        }
    }

    private fun splitFromWords(words: List<WordTiming>, durationMs: Long): List<PracticeSentence> {
        val tokens = buildWordTokens(words)
        if (tokens.isEmpty()) return emptyList()

        // First pass: break at sentence-ending punctuation or long pauses.
        val rawGroups = mutableListOf<List<WordToken>>()
        var current = mutableListOf<WordToken>()
        for (token in tokens) {
            if (current.isNotEmpty()) {
                val previous = current.last()
                // The gap is measured from the previous token's speech end. Example: previous word
                // ends at 5000 and this one starts at 7000, so the gap is 2000, which is at least
                // PHRASE_GAP_MS, and a new group begins.
                val gap = token.startMs - previous.speechEndMs
                // The break is decided by the previous token, so sentence punctuation stays at the
                // end of the group it closes.
                if (previous.endsSentence || gap >= PHRASE_GAP_MS) {
                    rawGroups += current
                    current = mutableListOf()
                }
            }
            current += token
        }
        if (current.isNotEmpty()) rawGroups += current

        // Second pass: split overly long groups at clause punctuation.
        val groups = rawGroups.flatMap { group ->
            refineByClause(group)
        }

        val sentences = mutableListOf<PracticeSentence>()
        for (groupIndex in groups.indices) {
            val group = groups[groupIndex]
            // The next group's start caps this sentence's end, so neighbouring word-based
            // sentences never overlap.
            val nextStartMs = groups.getOrNull(groupIndex + 1)?.firstOrNull()?.startMs
            val startMs = group.first().startMs
            val text = group.joinToString("") { it.text.toString() }.stripDisplayPunctuation()
            // A group whose stripped text is empty is dropped. The index is taken from
            // sentences.size, so the numbering stays contiguous.
            if (text.isEmpty()) continue

            val endMs = buildSentenceEnd(
                startMs = startMs,
                speechEndMs = group.last().speechEndMs,
                nextStartMs = nextStartMs,
                durationMs = durationMs,
            )
            sentences += PracticeSentence(
                index = sentences.size,
                startMs = startMs,
                endMs = endMs,
                text = text,
                words = group.flatMap { it.words },
            )
        }
        return mergeShortSentences(sentences)
    }

    /**
     * Recursively splits a group that spans CLAUSE_BREAK_SOFT_MAX_MS or more. Each split leaves
     * both halves non-empty, so the recursion ends. Example: speech from 0 to 15000 with clause
     * marks ending at 4000, 9000 and 13000. The latest head whose length lies in 3500..12000 ends
     * at 9000. That head (9000 long) is split again after the 4000 mark, and the 6000-long tail is
     * kept whole.
     */
    private fun refineByClause(group: List<WordToken>): List<List<WordToken>> {
        if (group.isEmpty()) return emptyList()

        val groupDuration = group.last().speechEndMs - group.first().startMs
        if (groupDuration < CLAUSE_BREAK_SOFT_MAX_MS) {
            return listOf(group)
        }

        val clauseIndices = group.indices.filter { index ->
            val token = group[index]
            // The last token is excluded so a split never produces an empty tail.
            token.hasClausePunct && index + 1 < group.size
        }
        if (clauseIndices.isEmpty()) {
            return hardSplit(group)
        }

        // Prefer the latest clause break whose head falls in the preferred length range.
        val splitIndex = clauseIndices.asReversed().firstOrNull { index ->
            val prefixDuration = group[index].speechEndMs - group.first().startMs
            // The "+ 1" makes PREFERRED_MAX_SENTENCE_DURATION_MS itself an acceptable head length.
            // If no mark qualifies, the earliest clause mark is used.
            prefixDuration in MIN_SENTENCE_DURATION_MS until PREFERRED_MAX_SENTENCE_DURATION_MS + 1
        } ?: clauseIndices.first()

        val head = group.subList(0, splitIndex + 1).toList()
        val tail = group.subList(splitIndex + 1, group.size).toList()
        return refineByClause(head) + refineByClause(tail)
    }

    /**
     * With no clause marks, a new chunk starts once a token begins
     * PREFERRED_MAX_SENTENCE_DURATION_MS or more after the chunk's first token. Example: tokens
     * starting at 0, 6000 and 12500 give [0, 6000] and [12500]. A chunk's speech can still run
     * past 12000.
     */
    private fun hardSplit(group: List<WordToken>): List<List<WordToken>> {
        val result = mutableListOf<List<WordToken>>()
        var current = mutableListOf<WordToken>()
        for (token in group) {
            if (current.isNotEmpty() && token.startMs - current.first().startMs >= PREFERRED_MAX_SENTENCE_DURATION_MS) {
                result += current
                current = mutableListOf()
            }
            current += token
        }
        if (current.isNotEmpty()) result += current
        return result
    }

    /**
     * Raw punctuation is kept in the token text and only stripped when sentence text is built.
     */
    private fun buildWordTokens(words: List<WordTiming>): List<WordToken> {
        val tokens = mutableListOf<WordToken>()
        for (word in words) {
            val text = word.word.stripDisplayPunctuation()
            val endsSentence = word.word.lastOrNull() in SENTENCE_END_PUNCTUATION
            val hasClausePunct = word.word.lastOrNull() in CLAUSE_PUNCTUATION
            if (text.isEmpty()) {
                // Punctuation-only words are attached to the preceding token.
                tokens.lastOrNull()?.let { previous ->
                    previous.words += word
                    previous.text.append(word.word)
                    previous.endsSentence = previous.endsSentence || endsSentence
                    previous.hasClausePunct = previous.hasClausePunct || hasClausePunct
                }
                continue
            }
            tokens += WordToken(
                words = mutableListOf(word),
                text = StringBuilder(word.word),
                startMs = word.startMs,
                speechEndMs = word.endMs,
                endsSentence = endsSentence,
                hasClausePunct = hasClausePunct,
            )
        }
        return tokens
    }

    /**
     * Lines carry only a start time, so each sentence's speech is taken to run until the next
     * flushed sentence starts. Flush conditions are checked before the current line is appended.
     */
    private fun splitFromLines(lines: List<LyricLine>, durationMs: Long): List<PracticeSentence> {
        val sentences = mutableListOf<PracticeSentence>()
        var lineBuffer = StringBuilder(lines.first().text)
        var startMs = lines.first().timeMs
        var previous = lines.first()
        var sentenceHasClausePunct = false

        // An empty stripped buffer produces no sentence, but the caller still moves startMs to the
        // next line.
        fun flush(nextStartMs: Long?) {
            val text = lineBuffer.toString().stripDisplayPunctuation()
            if (text.isEmpty()) {
                lineBuffer = StringBuilder()
                return
            }
            // When nextStartMs is set, speech end and cap are equal, so the end is the next start.
            // Example: start 1000, next 6000, giving min(6500, 6000, 21000, duration) = 6000.
            val endMs = buildSentenceEnd(
                startMs = startMs,
                speechEndMs = nextStartMs ?: if (durationMs > 0L) durationMs else startMs + MAX_SENTENCE_DURATION_MS,
                nextStartMs = nextStartMs,
                durationMs = durationMs,
            )
            sentences += PracticeSentence(
                index = sentences.size,
                startMs = startMs,
                endMs = endMs,
                text = text,
            )
            lineBuffer = StringBuilder()
        }

        for (index in 1 until lines.size) {
            val current = lines[index]
            val gap = current.timeMs - previous.timeMs
            val currentDuration = current.timeMs - startMs
            // The previous line's final character decides, because punctuation closes the line
            // before the break.
            val endsWithSentencePunct = previous.text.lastOrNull() in SENTENCE_END_PUNCTUATION
            // Time from the sentence start to the start of the current line, i.e. the sentence
            // length if flushed now.
            val longEnough = currentDuration >= PREFERRED_MAX_SENTENCE_DURATION_MS
            // The flag covers every buffered line, including the first. Example: a sentence
            // starting at 0 whose first line ends in '，' flushes when a line starts at 8000.
            val softClauseBreak = currentDuration >= CLAUSE_BREAK_SOFT_MAX_MS && sentenceHasClausePunct
            val shouldFlush = endsWithSentencePunct ||
                gap >= PHRASE_GAP_MS ||
                longEnough ||
                softClauseBreak

            if (shouldFlush) {
                flush(current.timeMs)
                startMs = current.timeMs
                lineBuffer = StringBuilder(current.text)
                // The flag restarts from the new sentence's first line only.
                sentenceHasClausePunct = current.text.lastOrNull() in CLAUSE_PUNCTUATION
            } else {
                lineBuffer.append(current.text)
                sentenceHasClausePunct =
                    sentenceHasClausePunct || current.text.lastOrNull() in CLAUSE_PUNCTUATION
            }
            previous = current
        }
        // The final sentence has no successor, so its speech end falls back to the track duration
        // or to the start plus MAX_SENTENCE_DURATION_MS.
        flush(null)

        return mergeShortSentences(sentences)
    }

    /**
     * Two passes, then renumbering. The forward pass consumes pairs, so a freshly merged sentence
     * is not merged again in that pass. The backward pass folds leftovers into the previous kept
     * sentence. Example: A is 1000-3000 (2000 long) and B is 3500-8000 (4500 long). The gap is 500
     * and the summed length is 6500, at most 12000, so they become 1000-8000.
     */
    private fun mergeShortSentences(input: List<PracticeSentence>): List<PracticeSentence> {
        if (input.size <= 1) return input.mapIndexed { index, sentence -> sentence.copy(index = index) }

        // Merge a short sentence forward into the next one.
        val merged = mutableListOf<PracticeSentence>()
        var index = 0
        while (index < input.size) {
            val sentence = input[index]
            val next = input.getOrNull(index + 1)
            val sentenceDuration = sentence.endMs - sentence.startMs
            if (
                next != null &&
                sentenceDuration < MIN_SENTENCE_DURATION_MS &&
                next.startMs - sentence.endMs <= MERGE_GAP_MS &&
                sentenceDuration + (next.endMs - next.startMs) <= SHORT_MERGE_MAX_DURATION_MS
            ) {
                merged += combine(sentence, next)
                index += 2
            } else {
                merged += sentence
                index += 1
            }
        }

        // Merge any remaining short sentence backward into the previous one.
        val compact = mutableListOf<PracticeSentence>()
        for (sentence in merged) {
            val previous = compact.lastOrNull()
            val sentenceDuration = sentence.endMs - sentence.startMs
            if (
                previous != null &&
                sentenceDuration < MIN_SENTENCE_DURATION_MS &&
                sentence.startMs - previous.endMs <= MERGE_GAP_MS &&
                (previous.endMs - previous.startMs) + sentenceDuration <= SHORT_MERGE_MAX_DURATION_MS
            ) {
                // Replacing the last kept sentence lets several short ones fold into it in a row.
                // After each fold its duration becomes the full span, gap included.
                compact[compact.lastIndex] = combine(previous, sentence)
            } else {
                compact += sentence
            }
        }
        return compact.mapIndexed { splitIndex, sentence -> sentence.copy(index = splitIndex) }
    }

    // Sentence end: speech end plus tail, capped by next start, max length and track duration.
    private fun buildSentenceEnd(
        startMs: Long,
        speechEndMs: Long,
        nextStartMs: Long?,
        durationMs: Long,
    ): Long {
        // The end is the earliest of four values: speech end plus tail, the next start, start plus
        // MAX_SENTENCE_DURATION_MS, and a positive track duration. It is never earlier than start
        // + 1. Example: start 1000, speech end 5000, next start 5200, duration 0 gives min(5500,
        // 5200, 21000, Long.MAX_VALUE) = 5200.
        val tailEndMs = speechEndMs + TAIL_MS
        val stopAtMs = nextStartMs ?: tailEndMs
        return minOf(tailEndMs, stopAtMs, startMs + MAX_SENTENCE_DURATION_MS, durationMs.takeIf { it > 0L } ?: Long.MAX_VALUE)
            .coerceAtLeast(startMs + 1L)
    }

    /**
     * The index comes from the first sentence and is renumbered by mergeShortSentences. Text is
     * joined with no separator. words is null only when both inputs lack words, as in line-based
     * sentences.
     */
    private fun combine(first: PracticeSentence, second: PracticeSentence): PracticeSentence =
        PracticeSentence(
            index = first.index,
            startMs = first.startMs,
            endMs = maxOf(first.endMs, second.endMs),
            text = first.text + second.text,
            words = if (first.words != null || second.words != null) {
                ((first.words ?: emptyList()) + (second.words ?: emptyList())).sortedBy { it.startMs }
            } else {
                null
            },
        )
}
