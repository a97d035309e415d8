/*
 * Builds stereo 44.1 kHz WAVs from tone and silence runs and makes MP3 and MP4 files with the
 * ffmpeg command line. These test CutterAudio's silence analysis and cut points, the
 * StreamingSilenceDetector's rules for short and edge silences, and segment export to WAV, MP3 and
 * MP4. Segment lengths are checked from WAV headers against file sizes, or by decoding the output
 * again.
 */
package com.zenvibex.audio.platform

import com.zenvibex.core.audio.SilenceDetector
import java.io.File
import org.junit.jupiter.api.io.TempDir
import javax.sound.sampled.AudioSystem
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class CutterAudioTest {

    @TempDir lateinit var dir: File

    /** Stereo 44.1 kHz: a 440 Hz tone for each positive length in seconds, silence for each negative one. */
    private fun wav(name: String, vararg parts: Int): String {
        // Total frames are the sum of the absolute second counts times 44100. For example, 12, −3,
        // 12, −3, 12 gives 42 s.
        val frames = parts.sumOf { abs(it) } * 44100
        val pcm = FloatArray(frames * 2)
        var f = 0
        // f runs on across every part, so each tone run starts at the phase the frame count gives
        // it. Silent runs only advance f and leave zeros.
        for (p in parts) repeat(abs(p) * 44100) {
            if (p > 0) { val s = 0.5f * sin(f * 2 * Math.PI * 440 / 44100).toFloat(); pcm[2 * f] = s; pcm[2 * f + 1] = s }
            f++
        }
        return File(dir, name).absolutePath.also { WavWriter.write(it, pcm, 44100, 2) }
    }

    private fun ffmpeg(vararg args: String): String {
        val out = File(dir, args.last()).absolutePath
        // The last argument is taken as a file name inside the temporary folder. -y overwrites it,
        // and inheritIO shows ffmpeg's errors in the test log.
        val p = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args.dropLast(1) + out).inheritIO().start()
        assertEquals(0, p.waitFor())
        return out
    }

    /** Frames in the header, checked against the bytes that follow it. */
    private fun frames(path: String) = AudioSystem.getAudioFileFormat(File(path)).frameLength
        .also { assertEquals(44L + it * 4, File(path).length()) }

    /**
     * The default tolerance is 100 ms.
     */
    private fun near(expected: Long, actual: Long, tolerance: Long = 100) =
        assertTrue(abs(expected - actual) <= tolerance, "expected about $expected, got $actual")

    @Test
    fun `analyze finds the two silences of a song and cuts in their middles, from WAV and from MP3`() {
        // The two silences run from 12 to 15 s and from 27 to 30 s.
        val wav = wav("song.wav", 12, -3, 12, -3, 12)
        val mp3 = ffmpeg("-i", wav, "song.mp3")
        for (path in listOf(wav, mp3)) {
            val r = CutterAudio.analyze(path, SilenceDetector.Sensitivity.MEDIUM)
            near(42_000, r.durationMs)
            // The waveform comes in 2000 buckets, scaled so the loudest is exactly 1.
            assertEquals(2000, r.peaks.peaks.size); assertEquals(1f, r.peaks.peaks.max())
            assertEquals(2, r.silentSegments.size, "$path: ${r.silentSegments}")
            near(12_000, r.silentSegments[0].startMs); near(15_000, r.silentSegments[0].endMs)
            near(27_000, r.silentSegments[1].startMs); near(30_000, r.silentSegments[1].endMs)
            // Each cut falls at the midpoint of its silence.
            assertEquals(r.silentSegments.map { it.midMs }, r.cutPoints.map { it.positionMs })
        }
    }

    @Test
    fun `silences with only a short sound between them merge into one cut`() {
        // The silences run 5–8 s and 13–16 s, and the 5 s of tone between them is too short to
        // keep them apart, so they merge into 5–16 s.
        val r = CutterAudio.analyze(wav("short.wav", 5, -3, 5, -3, 5), SilenceDetector.Sensitivity.MEDIUM)
        assertEquals(1, r.silentSegments.size)
        near(5_000, r.silentSegments[0].startMs); near(16_000, r.silentSegments[0].endMs)
        assertEquals(1, r.cutPoints.size)
    }

    @Test
    fun `silences shorter than the sensitivity's minimum or at the ends give no cut`() {
        val d = StreamingSilenceDetector(SilenceDetector.Sensitivity.LOW, 44100)
        // A 16-bit tone at amplitude 8000, one second long.
        val tone = ShortArray(44100) { (8000 * sin(it * 0.0627)).toInt().toShort() }
        val gap = ShortArray(44100)
        // 3 s silence at the start, 3 s tone, 1 s silence (below LOW's 2 s), 12 s tone, 3 s silence at the end
        val parts = List(3) { gap } + List(3) { tone } + gap + List(12) { tone } + List(3) { gap }
        for (part in parts) d.feed(part, 0, part.size)
        // 22 000 ms is the total fed: 3 + 3 + 1 + 12 + 3 s.
        val r = d.finalize(22_000)
        assertEquals(2, r.silentSegments.size, "${r.silentSegments}")
        near(3_000, r.silentSegments[0].endMs); near(19_000, r.silentSegments[1].startMs)
        // The leading and trailing silences are reported but give no cut. The 1 s gap gives
        // neither a segment nor a cut.
        assertEquals(emptyList(), r.cutPoints)
    }

    @Test
    fun `a segment exports to WAV from decoded audio, and streamed from a WAV or an MP3 file`() {
        val src = wav("src.wav", 3)
        val mp3 = ffmpeg("-i", src, "src.mp3")
        val memory = File(dir, "memory.wav").absolutePath
        // This overload cuts from audio already decoded into memory. 1000–2000 ms is 44100 frames.
        CutterAudio.exportSegmentToWav(CutterAudio.decode(src), 1000, 2000, memory)
        assertEquals(44100, frames(memory))
        for (source in listOf(src, mp3)) {
            val streamed = "$source.cut.wav"
            // This overload takes a path and streams the source, whether WAV or MP3.
            CutterAudio.exportSegmentToWav(source, 1000, 2000, streamed)
            assertEquals(44100, frames(streamed))
        }
    }

    @Test
    fun `MP3 and MP4 segments are cut by ffmpeg, and a WAV source cannot be copied into MP3`() {
        assertTrue(CutterAudio.isFfmpegAvailable())
        // lavfi's sine source makes 3 s of tone without any input file.
        val mp3 = ffmpeg("-f", "lavfi", "-i", "sine=d=3", "in.mp3")
        // -g 1 makes every video frame a keyframe, so a cut at 1 s lands on one.
        val clip = ffmpeg("-f", "lavfi", "-i", "testsrc=d=3:s=64x48:r=10", "-f", "lavfi", "-i", "sine=d=3",
            "-c:v", "mpeg4", "-g", "1", "-c:a", "aac", "-shortest", "clip.mp4")
        assertTrue(CutterAudio.isVideoContainer(clip))
        val outs = listOf("a.mp3", "b.mp4", "c.mp3").map { File(dir, "out/$it").absolutePath }
        CutterAudio.exportSegmentToMp3(mp3, 1000, 2000, outs[0])
        CutterAudio.exportSegmentToMp4(clip, 1000, 2000, outs[1])
        CutterAudio.exportSegmentFromVideoToMp3(clip, 1000, 2000, outs[2])
        // Each output decodes to about 1 s, within 150 ms.
        for (out in outs) near(1000, CutterAudio.decode(out).durationMs, 150)

        val e = assertFailsWith<IllegalStateException> {
            // The WAV's PCM audio cannot be copied unchanged into an MP3, so ffmpeg fails.
            CutterAudio.exportSegmentToMp3(wav("pcm.wav", 2), 0, 1000, File(dir, "bad.mp3").absolutePath)
        }
        // The error message starts with the cutter's ffmpeg-failure prefix.
        assertTrue(e.message!!.startsWith("ffmpeg 切片失败"), e.message)
    }
}
