/*
 * Turns a vocals KBX file into a PitchTrack. extract decodes and downmixes, then extractFromPcm
 * resamples to 16 kHz and slides a fixed window along the signal. Each window is energy-gated and
 * then passed to the shared PitchDetector, and rejected or quiet windows store 0 Hz. The
 * companion's ensure adds a binary cache: load is tried first, extraction runs on a miss, and save
 * writes the result. save and load must keep the same field order: magic, version, hopMs, count,
 * then the floats.
 */
package com.zenvibex.audio.platform

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline pitch track extractor. Reuses [PitchDetector] (YIN algorithm).
 * Pipeline: decode KBX → stereo-to-mono average → linear-interp resample to
 * 16 kHz if needed → 768-sample sliding window with 384-sample hop → energy
 * gate + YIN per window.
 */
class PitchTrackExtractor(private val detector: PitchDetector = PitchDetector(ANALYSIS_SAMPLE_RATE)) {

    suspend fun extract(vocalsKbxPath: String): PitchTrack = withContext(Dispatchers.Default) {
        val kbx = KbxFormat.read(vocalsKbxPath)
        val mono = toMono(kbx.samples, kbx.channels)
        extractFromPcm(mono, kbx.sampleRate)
    }

    internal suspend fun extractFromPcm(pcm: FloatArray, sourceSampleRate: Int): PitchTrack =
        withContext(Dispatchers.Default) {
            val mono = if (sourceSampleRate == ANALYSIS_SAMPLE_RATE) pcm
                else resampleLinear(pcm, sourceSampleRate, ANALYSIS_SAMPLE_RATE)

            // The frame count rounds down. For example, 1000 samples give 2 frames, starting at 0
            // and 384.
            val frameCount = (mono.size / HOP).coerceAtLeast(0)
            val frameHz = FloatArray(frameCount)
            // One buffer is reused for every frame, so a short tail must be cleared explicitly or
            // it would keep samples from the previous frame.
            val window = FloatArray(WINDOW)

            for (i in 0 until frameCount) {
                val start = i * HOP
                // In the 1000-sample example, frame 1 has only 616 samples left. It copies those
                // and zero-fills the last 152.
                val available = minOf(WINDOW, mono.size - start)
                mono.copyInto(window, 0, start, start + available)
                if (available < WINDOW) window.fill(0f, available, WINDOW)
                frameHz[i] = detectFrame(window)
            }

            PitchTrack(hopMs = HOP_MS, frameHz = frameHz)
        }

    /**
     * Frames whose mean-square energy is below [ENERGY_GATE] count as
     * unvoiced (0 Hz) and skip YIN.
     */
    internal fun detectFrame(window: FloatArray): Float {
        var sumSq = 0.0
        for (s in window) sumSq += s.toDouble() * s.toDouble()
        // The gate is scaled by window length, so it tests a mean square below 1e-5. For 768
        // samples, it rejects any sum of squares under 0.00768.
        if (sumSq < ENERGY_GATE * window.size) return 0f
        return detector.detect(window) ?: 0f
    }

    internal fun toMono(samples: FloatArray, channels: Int): FloatArray {
        // Mono input is returned as the same array, not a copy.
        if (channels <= 1) return samples
        // A trailing partial group of interleaved samples is dropped.
        val frames = samples.size / channels
        val mono = FloatArray(frames)
        for (i in 0 until frames) {
            var sum = 0f
            for (c in 0 until channels) sum += samples[i * channels + c]
            mono[i] = sum / channels
        }
        return mono
    }

    internal fun resampleLinear(pcm: FloatArray, fromRate: Int, toRate: Int): FloatArray {
        if (fromRate == toRate || pcm.isEmpty()) return pcm
        // The product is computed in Long so long inputs at high rates do not overflow Int. For
        // example, 44100 samples at 44100 Hz become 16000 samples, with a ratio of 2.75625.
        val outSize = (pcm.size.toLong() * toRate / fromRate).toInt()
        val out = FloatArray(outSize)
        val ratio = fromRate.toDouble() / toRate.toDouble()
        for (i in 0 until outSize) {
            val srcPos = i * ratio
            val i0 = srcPos.toInt().coerceIn(0, pcm.size - 1)
            // Near the end, i1 is clamped to the last index, so the final outputs repeat the last
            // sample instead of reading past it.
            val i1 = (i0 + 1).coerceIn(0, pcm.size - 1)
            val frac = (srcPos - i0).toFloat()
            out[i] = pcm[i0] * (1f - frac) + pcm[i1] * frac
        }
        return out
    }

    companion object {
        const val ANALYSIS_SAMPLE_RATE = 16000
        const val WINDOW = 768
        const val HOP = 384
        /**
         * One hop of 384 samples at 16000 Hz lasts 0.024 s, which is 24 ms.
         */
        const val HOP_MS = 24
        const val ENERGY_GATE = 1e-5

        // Cache file header: 4-byte magic followed by the format version
        private const val MAGIC = "KBXP"
        private const val VERSION = 1

        fun cacheFileFor(songName: String, cacheDir: File): File =
            File(cacheDir, "${songName}.pitch")

        suspend fun ensure(vocalsKbxPath: String, songName: String, cacheDir: File): PitchTrack {
            val cache = cacheFileFor(songName, cacheDir)
            // A readable cache with a matching header returns at once. Any null from load falls
            // through to a full extraction.
            load(cache)?.let { return it }
            val extractor = PitchTrackExtractor()
            val track = extractor.extract(vocalsKbxPath)
            save(track, cache)
            return track
        }

        fun load(file: File): PitchTrack? {
            if (!file.exists()) return null
            return try {
                DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                    val magic = ByteArray(4).also { input.readFully(it) }
                    val magicStr = String(magic, Charsets.US_ASCII)
                    // A magic or version mismatch returns null, so ensure re-extracts and
                    // overwrites the file.
                    if (!magicStr.startsWith(MAGIC)) return null
                    val version = input.readInt()
                    if (version != VERSION) return null
                    val hopMs = input.readInt()
                    val n = input.readInt()
                    val frameHz = FloatArray(n) { input.readFloat() }
                    PitchTrack(hopMs = hopMs, frameHz = frameHz)
                }
            } catch (e: Exception) {
                // Truncated files also land here, because readFully and readInt throw at end of
                // stream.
                null
            }
        }

        fun save(track: PitchTrack, file: File) {
            file.parentFile?.mkdirs()
            // Data goes to a sibling .tmp file first, so the target is replaced only after the
            // whole track has been written.
            val tmp = File(file.parentFile, file.name + ".tmp")
            DataOutputStream(BufferedOutputStream(FileOutputStream(tmp))).use { output ->
                output.write(MAGIC.toByteArray(Charsets.US_ASCII))
                output.writeInt(VERSION)
                output.writeInt(track.hopMs)
                output.writeInt(track.frameHz.size)
                for (hz in track.frameHz) output.writeFloat(hz)
            }
            try {
                Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                // A plain replacing move is used when the filesystem cannot do an atomic move.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
