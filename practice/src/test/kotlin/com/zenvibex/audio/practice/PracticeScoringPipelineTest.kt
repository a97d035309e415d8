/*
 * Scores recorded takes against a synthetic melody through PracticeScoringPipeline, for every
 * engine kind. Each call builds a fresh pipeline and passes four things: the whole reference, one
 * sentence, a recording, and a pitch and tempo to undo. The tests check only the total. A faithful
 * take must score high and silence low. A sentence beyond the reference must still get a bounded
 * score. A pitch- and tempo-shifted take scores well only when that same shift is passed in.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.KaraokeScoringService
import com.zenvibex.audio.platform.Sonic
import kotlin.math.pow
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertTrue

class PracticeScoringPipelineTest {

    /** 4 s 旋律：每 500 ms 一个音（440/494/523 Hz），音间 100 ms 静音。 */
    private val reference = FloatArray(44100 * 4) { i ->
        if (i % 22050 > 17640) 0f
        else (0.4 * sin(2 * Math.PI * intArrayOf(440, 494, 523)[i / 22050 % 3] * i / 44100)).toFloat()
    }
    /**
     * The window runs from 500 to 3500 ms, which is samples 22050 to 154350 at 44.1 kHz, exactly
     * the range cut out as slice.
     */
    private val sentence = PracticeSentence(0, 500, 3500, "句")
    private val slice = reference.copyOfRange(22050, 154350)

    private fun pipeline(engine: PracticeEngineKind) = PracticeScoringPipeline(
        DesktopPracticeScorerFactory.create(KaraokeScoringService(), PracticeEngineOptions(engine)),
    )

    @Test
    fun `a take equal to the reference scores high in both engines and silence scores low`() {
        // PracticeEngineKind.entries covers every enum constant, so each check runs once per
        // engine.
        for (engine in PracticeEngineKind.entries) {
            // The take is the sentence's own reference audio at 48 kHz, and 0 and 1 ask for no
            // pitch or tempo to be undone.
            val take = pipeline(engine).scoreSentence(
                reference, sentence, PracticeRecording(PracticePcmTools.resampleLinear(slice, 44100, 48000), 48000), 0f, 1f,
            )
            // 144000 samples at 48 kHz is 3 s of silence, the same length as the sentence.
            val silence = pipeline(engine).scoreSentence(reference, sentence, PracticeRecording(FloatArray(144000), 48000), 0f, 1f)
            assertTrue(take.total >= 85f && silence.total <= 60f, "$engine: ${take.total} / ${silence.total}")
        }
    }

    @Test
    fun `a sentence past the end of the reference scores in both engines`() {
        // The reference is 4000 ms long, so this window lies wholly after its end.
        val tail = PracticeSentence(1, 4000, 4500, "尾")
        for (engine in PracticeEngineKind.entries) {
            val result = pipeline(engine).scoreSentence(reference, tail, PracticeRecording(FloatArray(24000), 48000), 0f, 1f)
            assertTrue(result.total in 0f..100f, "$engine: ${result.total}")
        }
    }

    @Test
    fun `a take sung at pitch +2 and tempo 1 25 is undone before scoring`() {
        // 演唱时播放变调 +2、变速 1.25：录音即原唱经 Sonic 同样处理
        val sonic = Sonic(44100, 1).apply { setPitch(2f.pow(2f / 12)); setSpeed(1.25f) }
        // The factor 2^(2/12), about 1.122, is two semitones. Samples enter Sonic as 16-bit values
        // scaled by 32767.
        sonic.writeShortInput(ShortArray(slice.size) { (slice[it] * 32767).toInt().toShort() })
        sonic.flushInput()
        val out = ShortArray(sonic.availableShortSamples())
        // readShortOutput returns how many samples it read, and that count sizes the take.
        val take = PracticeRecording(FloatArray(sonic.readShortOutput(out)) { out[it] / 32768f }, 44100)

        val undone = pipeline(PracticeEngineKind.SINGING).scoreSentence(reference, sentence, take, 2f, 1.25f)
        val asIs = pipeline(PracticeEngineKind.SINGING).scoreSentence(reference, sentence, take, 0f, 1f)

        // Undoing the shift must lift the score by more than 20 points.
        assertTrue(undone.total >= 80f && asIs.total < undone.total - 20f, "${undone.total} / ${asIs.total}")
    }
}
