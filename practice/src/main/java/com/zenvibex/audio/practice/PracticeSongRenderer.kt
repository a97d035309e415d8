/*
 * Builds a complete song as a WAV file from an accompaniment track and one vocal source per
 * sentence. The accompaniment is decoded, mixed down to mono, resampled to 44.1 kHz and duplicated
 * into interleaved stereo. Each sentence takes its highest-scoring attempt's recording, resampled,
 * normalized for pitch and tempo, and aligned to the matching reference slice; if no recording
 * resolves, the reference slice is used instead. Segments are faded and summed into one mono vocal
 * track the length of the accompaniment, then added to both channels and streamed out as 16-bit
 * PCM.
 */
package com.zenvibex.audio.practice

import com.zenvibex.core.platform.PlatformLog
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 成品生成：把伴奏音轨 + 每句"最高分录音"拼接为一首完整作品 (wav)。
 *
 * 录音按其作答的变调/变速参数归一到原曲，并与原唱对齐后放入演唱轨；
 * 没有可用录音的句子用原唱人声垫底。
 *
 * @see PracticeAudioAligner 延迟估计与对齐
 */
class PracticeSongRenderer {
    /**
     * recordingSentences plus fallbackSentences equals the number of sentences, because every
     * sentence increments exactly one of the two counters.
     */
    data class RenderOutcome(
        val file: File,
        val durationMs: Long,
        val recordingSentences: Int,
        val fallbackSentences: Int
    )

    /** 一次合成所需的全部输入。 */
    data class RenderRequest(
        val songName: String,
        val sentences: List<PracticeSentence>,
        val attempts: List<PracticeAttempt>,
        val referencePcm44k: FloatArray,
        val accompPath: String,
        val accompDecoder: AccompanimentDecoder,
        val recordingsDir: File? = null
    )

    /**
     * Set just before the WAV write and cleared right after it, so a failure or cancellation
     * during writing lets render delete the half-written file. It is shared by every call on this
     * instance.
     */
    private var pendingOutput: File? = null

    /**
     * 合成并写出完整作品。
     *
     * @param request 曲名、句段、作答、参考人声 (44.1k)、伴奏及录音目录
     * @param outputDir 可选输出目录 (默认 defaultDir/renders)
     * @param progress 进度回调 (0-1)
     */
    suspend fun render(
        request: RenderRequest,
        outputDir: File? = null,
        /** 指定输出文件；非空时优先于 outputDir + 默认命名 */
        outputFile: File? = null,
        progress: (Float) -> Unit = {}
    ): Result<RenderOutcome> = withContext(Dispatchers.IO) {
        // A decode failure comes back from renderInternal as Result.failure without throwing;
        // thrown exceptions are turned into Result.failure below.
        try {
            renderInternal(request, outputDir, outputFile, progress)
        } catch (e: CancellationException) {
            pendingOutput?.delete() // 取消时同样清理未写完的文件
            throw e
        } catch (e: Exception) {
            PlatformLog.w(TAG, "成品合成失败: ${e.message}")
            pendingOutput?.delete()
            Result.failure(e)
        }
    }

    /**
     * 分句规划：每句最高分作答 + 录音是否可用。
     *
     * @param songName 曲名
     * @param sentences 全部句段
     * @param attempts 全部作答 (用于挑每句最高分)
     * @param referencePcm44k 参考人声 PCM (44.1k)
     * @param recordingsDir 录音目录 (null=默认)
     */
    fun buildSentencePlans(
        songName: String,
        sentences: List<PracticeSentence>,
        attempts: List<PracticeAttempt>,
        referencePcm44k: FloatArray,
        recordingsDir: File? = null
    ): List<SentenceSourcePlan> = sentences.map { sentence ->
        val best = attempts.filter { it.sentenceIndex == sentence.index }
            .maxByOrNull { it.total }
        // 可用 = 有作答且录音可解析
        val usable = best != null &&
            PracticeRecordingLocator.resolve(
                songName, best, sliceReference(referencePcm44k, sentence),
                recordingsDir
            ) != null
        // Uses the same selection rule as renderInternal: maxByOrNull keeps the first attempt
        // among equal totals. A plan therefore marks the same sentences as recordings that
        // rendering would use, as long as the recordings on disk stay the same.
        SentenceSourcePlan(sentence, best, usable)
    }

    /** 每句的素材来源计划 (sentence + bestAttempt + useRecording)。 */
    data class SentenceSourcePlan(
        val sentence: PracticeSentence,
        val bestAttempt: PracticeAttempt?,
        val useRecording: Boolean
    )

    private suspend fun renderInternal(
        request: RenderRequest,
        outputDir: File?,
        outputFile: File?,
        progress: (Float) -> Unit
    ): Result<RenderOutcome> {
        progress(0f)

        // 1. 解码伴奏 → 立体声 44.1k 交错 PCM
        val accomp = request.accompDecoder.decode(request.accompPath)
            ?: return Result.failure(IllegalStateException("伴奏轨解码失败"))
        /**
         * The frame count comes from the decoded accompaniment alone, so vocals past the end of
         * the accompaniment are dropped. For example, 180 s of accompaniment gives 7,938,000
         * frames.
         */
        val accompStereo = toStereo44k(accomp.samples, accomp.channels, accomp.sampleRate)
        val totalSamples = accompStereo.size / STEREO_CHANNELS

        // 2. 逐句放置演唱轨
        val vocalTrack = FloatArray(totalSamples)
        var usedRecordings = 0
        var fallbacks = 0
        /**
         * Vocal placement fills progress from 0 to 0.7. With 10 sentences, progress after the
         * fourth is 4/10 × 0.7 = 0.28. An empty sentence list skips the loop, so no division takes
         * place.
         */
        request.sentences.forEachIndexed { i, sentence ->
            val best = request.attempts.filter { it.sentenceIndex == sentence.index }
                .maxByOrNull { it.total }
            val placed = placeSentence(
                vocalTrack, request.songName, request.referencePcm44k, sentence, best, request.recordingsDir
            )
            if (placed) usedRecordings++ else fallbacks++
            progress((i + 1).toFloat() / request.sentences.size * VOCAL_PROGRESS_SHARE)
        }

        // 3. 混音写出
        val output = outputFile ?: run {
            // The default name is made from the sanitized song name plus a millisecond timestamp,
            // so repeated renders don't overwrite each other.
            val dir = outputDir ?: File(PracticeScoreStore.defaultDir(), RENDERS_DIR_NAME)
            File(dir, "${sanitizePracticeFileName(request.songName)}_完整作品_${System.currentTimeMillis()}.wav")
        }
        pendingOutput = output
        output.parentFile?.mkdirs()
        writeMixedWav(accompStereo, vocalTrack, output)
        pendingOutput = null
        progress(1f)

        /**
         * totalSamples is multiplied by a Long constant, so the product cannot overflow Int. For
         * example, 7,938,000 × 1000 / 44100 = 180,000 ms.
         */
        val outcome = RenderOutcome(
            file = output,
            durationMs = totalSamples * MS_PER_SECOND / TARGET_SAMPLE_RATE,
            recordingSentences = usedRecordings,
            fallbackSentences = fallbacks
        )
        PlatformLog.i(TAG, "成品合成完成: ${output.name} (${outcome.durationMs}ms, " +
            "录音句=$usedRecordings 垫底句=$fallbacks)")
        return Result.success(outcome)
    }

    /** 把一句的演唱放进演唱轨对应位置；返回是否用了录音。 */
    private fun placeSentence(
        vocalTrack: FloatArray,
        songName: String,
        referencePcm44k: FloatArray,
        sentence: PracticeSentence,
        best: PracticeAttempt?,
        recordingsDir: File?
    ): Boolean {
        val refSlice = sliceReference(referencePcm44k, sentence)
        // The start index is clamped to the reference length, not to the vocal track. writeSegment
        // drops any samples that fall past the end of the track.
        val startIdx = (sentence.startMs * TARGET_SAMPLE_RATE / MS_PER_SECOND)
            .toInt().coerceIn(0, referencePcm44k.size)
        val wav = if (best != null) {
            PracticeRecordingLocator.resolve(songName, best, refSlice, recordingsDir)
        } else null
        // When no recording is used, the raw reference slice is placed at its original position,
        // so it needs no alignment.
        val segment = if (best != null && wav != null) {
            normalizeAndAlign(wav, best, refSlice)
        } else refSlice // 该句无录音：原唱垫底
        writeSegment(vocalTrack, segment, startIdx)
        // This result must match the branch chosen above, since it decides which counter the
        // caller increments.
        return best != null && wav != null
    }

    private fun sliceReference(referencePcm44k: FloatArray, sentence: PracticeSentence): FloatArray {
        val startIdx = (sentence.startMs * TARGET_SAMPLE_RATE / MS_PER_SECOND)
            .toInt().coerceIn(0, referencePcm44k.size)
        // The end index is kept at least one sample past the start while the start is inside the
        // buffer, so the slice is normally non-empty. For example, 1000–3500 ms gives indices
        // 44100..154350, which is 110,250 samples. An end time before the start time yields a
        // single sample, and a start at or past the end yields an empty slice.
        val endIdx = (sentence.endMs * TARGET_SAMPLE_RATE / MS_PER_SECOND)
            .toInt().coerceIn(minOf(startIdx + 1, referencePcm44k.size), referencePcm44k.size)
        return referencePcm44k.copyOfRange(startIdx, endIdx)
    }

    /** 录音 → 44.1k，按作答的变调/变速归一，再按估计的延迟与原唱句段对齐。 */
    private fun normalizeAndAlign(
        wav: PcmWavReader.WavPcm, attempt: PracticeAttempt, refSlice: FloatArray
    ): FloatArray {
        // Resampling comes first so that the normalizer, the lag estimator and align all work at
        // the reference slice's 44.1 kHz rate.
        val user44k = resampleLinear(wav.monoPcm, wav.sampleRate, TARGET_SAMPLE_RATE)
        val normalized = PracticeUserPcmNormalizer.normalize(
            user44k, TARGET_SAMPLE_RATE, attempt.pitchSemitones, attempt.tempoRatio
        )
        val lagMs = PracticeAudioAligner.estimateLagMs(normalized, refSlice, TARGET_SAMPLE_RATE)
        // align is asked for refSlice.size samples, which sizes the recording to the slice it
        // replaces.
        return PracticeAudioAligner.align(normalized, lagMs, refSlice.size, TARGET_SAMPLE_RATE)
    }

    /** 线性淡入淡出后叠加到演唱轨对应区域。 */
    private fun writeSegment(vocalTrack: FloatArray, segment: FloatArray, startIdx: Int) {
        // 44100 × 15 / 1000 in Long integer math gives 661 fade samples.
        val fadeSamples = TARGET_SAMPLE_RATE * FADE_MS / MS_PER_SECOND
        for (j in segment.indices) {
            val idx = startIdx + j
            if (idx >= vocalTrack.size) break
            // The fade-in branch is tested first. In a segment shorter than 1322 samples, the
            // fade-in samples stay on the rising ramp, and only the samples after them follow the
            // falling ramp. The last sample gets 1/661, not zero. Summing with += mixes
            // overlapping sentences together.
            val fade = when {
                j < fadeSamples -> j.toFloat() / fadeSamples
                j >= segment.size - fadeSamples -> (segment.size - j).toFloat() / fadeSamples
                else -> 1f
            }
            vocalTrack[idx] += segment[j] * fade
        }
    }

    /** 伴奏 + 演唱轨逐样本相加 → s16 立体声 wav。 */
    private fun writeMixedWav(accompStereo: FloatArray, vocalTrack: FloatArray, output: File) {
        // A 44-byte placeholder header is written first and the data is streamed after it. Once
        // the byte count is known, the file seeks back to 0 and writes the real header.
        RandomAccessFile(output, "rw").use { raf ->
            val frames = vocalTrack.size // 演唱轨按伴奏帧数创建
            // Truncating the file first means an existing, longer file leaves no stale bytes after
            // the new data.
            raf.setLength(0)
            raf.write(ByteArray(WAV_HEADER_SIZE))
            // Each frame is two channels × two bytes = 4 bytes, so a full chunk is 65,536 bytes.
            val buffer = ByteBuffer.allocate(WRITE_CHUNK_FRAMES * 4).order(ByteOrder.LITTLE_ENDIAN)
            var bufferedFrames = 0
            var totalDataBytes = 0L
            for (f in 0 until frames) {
                val v = vocalTrack[f]
                // The mono vocal is added equally to left and right. The sum is clamped to ±1
                // before scaling, so the short conversion stays within ±32767 and cannot wrap
                // around.
                val l = (accompStereo[f * STEREO_CHANNELS] + v).coerceIn(-1f, 1f)
                val r = (accompStereo[f * STEREO_CHANNELS + 1] + v).coerceIn(-1f, 1f)
                buffer.putShort((l * S16_MAX_SCALE).toInt().toShort())
                buffer.putShort((r * S16_MAX_SCALE).toInt().toShort())
                bufferedFrames++
                if (bufferedFrames >= WRITE_CHUNK_FRAMES) {
                    totalDataBytes += flushBuffer(raf, buffer)
                    bufferedFrames = 0
                }
            }
            if (bufferedFrames > 0) totalDataBytes += flushBuffer(raf, buffer)
            raf.seek(0)
            raf.write(buildWavHeader(totalDataBytes))
        }
    }

    /**
     * Writes only the bytes put since the last clear and returns their count, which adds up to the
     * data size for the header.
     */
    private fun flushBuffer(raf: RandomAccessFile, buffer: ByteBuffer): Long {
        val bytes = ByteArray(buffer.position())
        buffer.flip()
        buffer.get(bytes)
        buffer.clear()
        raf.write(bytes)
        return bytes.size.toLong()
    }

    private fun buildWavHeader(dataSize: Long): ByteArray {
        // 44100 × 2 × 2 = 176,400 bytes per second, and each block is 4 bytes.
        val byteRate = TARGET_SAMPLE_RATE * BYTES_PER_SAMPLE * STEREO_CHANNELS
        val blockAlign = BYTES_PER_SAMPLE * STEREO_CHANNELS
        val bb = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the total file length minus the 8-byte RIFF id and size field. For
        // 31,752,000 data bytes it is 31,752,036.
        bb.put("RIFF".toByteArray()); bb.putInt((WAV_HEADER_SIZE + dataSize - RIFF_SIZE_OFFSET).toInt())
        bb.put("WAVE".toByteArray()); bb.put("fmt ".toByteArray()); bb.putInt(FMT_CHUNK_BYTES)
        bb.putShort(FORMAT_PCM.toShort()); bb.putShort(STEREO_CHANNELS.toShort())
        bb.putInt(TARGET_SAMPLE_RATE); bb.putInt(byteRate)
        bb.putShort(blockAlign.toShort()); bb.putShort(BITS_PER_SAMPLE.toShort())
        bb.put("data".toByteArray()); bb.putInt(dataSize.toInt())
        return bb.array()
    }

    /** 任意声道数 → 44.1kHz 立体声交错 (单声道复制到双声道)。 */
    private fun toStereo44k(samples: FloatArray, channels: Int, sampleRate: Int): FloatArray {
        // 先混到单声道
        val mono = if (channels == 1) samples else {
            // Integer division drops a trailing frame that is incomplete. Each output sample is
            // the average of its frame's channels.
            val outLen = samples.size / channels
            FloatArray(outLen) { i ->
                var sum = 0f
                for (c in 0 until channels) sum += samples[i * channels + c]
                sum / channels
            }
        }
        val resampled = resampleLinear(mono, sampleRate, TARGET_SAMPLE_RATE)
        // Output index i reads mono sample i/2, so indices 2k and 2k+1 both hold sample k.
        return FloatArray(resampled.size * STEREO_CHANNELS) { i ->
            resampled[i / STEREO_CHANNELS]
        }
    }

    private fun resampleLinear(samples: FloatArray, fromRate: Int, toRate: Int): FloatArray {
        // When the rates match, or the input is empty, the input array itself is returned with no
        // copy.
        if (fromRate == toRate || samples.isEmpty()) return samples
        // For example, going from 48000 to 44100 gives a ratio of 0.91875, so 48,000 samples
        // become 44,100. Output 1 reads position 1.0884, which is samples[1] × 0.9116 + samples[2]
        // × 0.0884. Positions with no right neighbour repeat the last sample.
        val ratio = toRate.toDouble() / fromRate
        val newLength = (samples.size * ratio).toInt()
        return FloatArray(newLength) { i ->
            val srcPos = i / ratio
            val srcIdx = srcPos.toInt()
            val frac = srcPos - srcIdx
            if (srcIdx + 1 < samples.size) {
                samples[srcIdx] * (1 - frac).toFloat() + samples[srcIdx + 1] * frac.toFloat()
            } else samples[samples.size - 1]
        }
    }

    /**
     * TARGET_SAMPLE_RATE, STEREO_CHANNELS and FADE_MS are public; the rest fix the WAV layout, the
     * write chunk size and the share of progress given to the vocal phase.
     */
    companion object {
        private const val TAG = "PracticeSongRenderer"
        const val TARGET_SAMPLE_RATE = 44100
        const val STEREO_CHANNELS = 2
        const val FADE_MS = 15
        private const val VOCAL_PROGRESS_SHARE = 0.7f
        private const val S16_MAX_SCALE = Short.MAX_VALUE.toFloat()
        private const val BYTES_PER_SAMPLE = 2
        private const val WAV_HEADER_SIZE = 44
        private const val FMT_CHUNK_BYTES = 16
        private const val RIFF_SIZE_OFFSET = 8
        private const val FORMAT_PCM = 1
        private const val BITS_PER_SAMPLE = Short.SIZE_BITS
        private const val WRITE_CHUNK_FRAMES = 16384
        private const val RENDERS_DIR_NAME = "renders"
        private const val MS_PER_SECOND = 1000L
    }
}
