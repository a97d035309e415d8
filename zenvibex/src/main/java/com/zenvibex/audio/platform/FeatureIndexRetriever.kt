/*
 * Blends each frame of a row-major [T, dim] feature array toward its closest rows in a fixed
 * feature library, found by brute-force dot product. fromModelDir picks the library file and
 * fromNpy parses a float32 two-dimensional .npy into one flat array. mix copies the input and runs
 * mixFrame once per frame, sharing three scratch arrays of length TOP_K that mixFrame resets
 * before each search.
 */
package com.zenvibex.audio.platform

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * 对特征做 index 向量检索混合（RVC index 的替代实现）。
 *
 * RVC：index.search(feats, top_k) → 加权取 top-k 库向量 →
 * npy = npy * (1 - index_rate) + big_npy * index_rate。不用真 faiss，
 * 用点积暴力 top-k 实现。
 */
class FeatureIndexRetriever private constructor(
    /** 行主序 [N, dim] */
    private val libFeatures: FloatArray,
    private val dim: Int,
) {
    val libFrames: Int = libFeatures.size / dim

    /** 处理 feats[T, dim] 的副本，按 RVC index 方式混合。返回混合后的数组 */
    fun mix(features: FloatArray, tFrames: Int): FloatArray {
        // Working on a copy leaves the caller's array untouched; tFrames * dim must not exceed
        // features.size or mixFrame reads past the end.
        val out = features.copyOf()
        val topDot = FloatArray(TOP_K)
        val topIdx = IntArray(TOP_K)
        val weights = FloatArray(TOP_K)

        for (t in 0 until tFrames) {
            mixFrame(out, t, topDot, topIdx, weights)
        }
        return out
    }

    /** 原地混合 feats 中的第 t 帧 */
    private fun mixFrame(feats: FloatArray, t: Int, topDot: FloatArray, topIdx: IntArray, weights: FloatArray) {
        val base = t * dim
        // 与库向量逐一求点积，保留 top-K
        for (k in 0 until TOP_K) {
            // The reset lets the first TOP_K library rows always enter the list; a slot left at -1
            // when the library is shorter than TOP_K is skipped when blending.
            topDot[k] = Float.NEGATIVE_INFINITY
            topIdx[k] = -1
        }
        for (n in 0 until libFrames) {
            val off = n * dim
            var dot = 0f
            for (d in 0 until dim) {
                dot += libFeatures[off + d] * feats[base + d]
            }
            // 插入 top-k（降序）
            if (dot > topDot[TOP_K - 1]) {
                var k = TOP_K - 1
                // Insertion shifts weaker entries down one slot until the place is found, e.g.
                // scores [9,5,3,1] with dot 4 become [9,5,4,3].
                while (k > 0 && topDot[k - 1] < dot) {
                    topDot[k] = topDot[k - 1]; topIdx[k] = topIdx[k - 1]
                    k--
                }
                topDot[k] = dot; topIdx[k] = n
            }
        }
        // 加权：weight ∝ 1/2^(rank+1)，先归一化
        var weightSum = 0f
        for (k in 0 until TOP_K) {
            // Rank k gets 1/2^(k+1): for TOP_K 4 that is 1/2,1/4,1/8,1/16, summing to 15/16, so
            // the normalized weights are 8/15,4/15,2/15,1/15.
            val w = 1f / (1 shl (k + 1))
            weights[k] = w; weightSum += w
        }
        for (k in 0 until TOP_K) weights[k] /= weightSum

        // npy = npy*(1-r) + big_npy*r， r=INDEX_RATE
        for (d in 0 until dim) {
            var retrieved = 0f
            for (k in 0 until TOP_K) {
                val idx = topIdx[k]
                if (idx >= 0) retrieved += libFeatures[idx * dim + d] * weights[k]
            }
            val origin = feats[base + d]
            // With INDEX_RATE 0.75, an original 1.0 and retrieved 0.2 become 0.25 + 0.15 = 0.4.
            feats[base + d] = origin * (1f - INDEX_RATE) + retrieved * INDEX_RATE
        }
    }

    companion object {
        /** 特征库文件名；兼容旧名 total_fea.npy */
        const val LIB_FILE_NAME = "feature_lib.npy"
        private const val LIB_FILE_LEGACY_NAME = "total_fea.npy"
        private const val EXPECTED_DIM = 768
        private const val TOP_K = 4
        private const val INDEX_RATE = 0.75f
        private const val NPY_MAGIC_PREFIX = 6

        /** 从模型目录加载；不存在返回 null */
        fun fromModelDir(modelDir: File): FeatureIndexRetriever? {
            val file = sequenceOf(LIB_FILE_NAME, LIB_FILE_LEGACY_NAME)
                .map { File(modelDir, it) }
                .firstOrNull { it.isFile }
                ?: return null
            return fromNpy(file)
        }

        fun fromNpy(file: File): FeatureIndexRetriever {
            val bytes = file.readBytes()
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // 魔数 \x93NUMPY
            for (i in 0 until NPY_MAGIC_PREFIX) {
                val expected = if (i == 0) 0x93 else "NUMPY"[i - 1].code
                require((buf.get(i).toInt() and 0xFF) == expected) { "特征库文件不是合法 .npy: ${file.name}" }
            }
            // Byte 6 is the major version; version 1 stores the header length as an unsigned
            // 2-byte value at offset 8, later versions as 4 bytes.
            val major = bytes[6].toInt() and 0xFF
            val headerLenFieldSize = if (major == 1) 2 else 4
            val headerLen = if (major == 1) buf.getShort(8).toInt() and 0xFFFF else buf.getInt(8)
            // Example: version 1 with header length 118 puts the data at 8 + 2 + 118 = 128.
            val dataStart = 8 + headerLenFieldSize + headerLen
            val header = String(bytes, 8 + headerLenFieldSize, headerLen, Charsets.ISO_8859_1)

            require(header.contains("'descr': '<f4'") || header.contains("\"descr\": \"<f4\"")) {
                "特征库必须为 float32（descr '<f4'）: ${file.name}"
            }
            // shape 字段取维度
            val shapeRegex = Regex("'shape':\\s*\\(([^)]*)\\)")
            val m = shapeRegex.find(header)
                ?: throw IllegalArgumentException("特征库 .npy 缺少 shape 字段: ${file.name}")
            // Shape text "1000, 768" yields [1000, 768]; empty pieces from a trailing comma are
            // dropped, and a non-numeric piece throws NumberFormatException.
            val dims = m.groupValues[1].split(',').map { it.trim().trimEnd(',') }
                .filter { it.isNotEmpty() }.map { it.toInt() }
            require(dims.size == 2) { "特征库必须为二维 [N, dim]，实际 shape=$dims: ${file.name}" }
            val (n, d) = dims
            require(d == EXPECTED_DIM) { "特征库维度须为 $EXPECTED_DIM，实际 $d: ${file.name}" }

            val floats = FloatArray(n * d)
            buf.position(dataStart)
            // asFloatBuffer keeps the little-endian order and reads exactly n * d floats from
            // dataStart; a shorter file throws BufferUnderflowException.
            buf.asFloatBuffer().get(floats)
            return FeatureIndexRetriever(floats, d)
        }
    }
}
