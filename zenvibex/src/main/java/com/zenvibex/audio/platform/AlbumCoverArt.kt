package com.zenvibex.audio.platform

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO

/**
 * 专辑封面：生成 PNG 渐变卡 + 把它作为 ID3v2 `APIC` 帧嵌进每首 MP3。
 *
 * 写入方式是「读出已有 ID3v2 帧 → 追加 APIC → 重建 tag + 音频区」，已有帧因此被原样保留。
 *
 * 仅处理 ID3v2.3 + 无扩展头 + 不超过 256MB（syncsafe 上限）的 tag；其余情形抛错。
 */
object AlbumCoverArt {

    /** 正方形封面边长（px）。 */
    private const val COVER_SIZE = 600

    /** 专辑名字号上限 / 下限（+ 逐步缩小直到放进 [MAX_TEXT_WIDTH]）。 */
    private const val TITLE_FONT_MAX = 46
    private const val TITLE_FONT_MIN = 20
    private const val MAX_TEXT_WIDTH = 500

    /** 合成后的新 tag 预留的 padding。 */
    private const val TAG_PADDING = 512

    // ---- ID3v2 结构常量（本文件内 [readExistingFrames]/[apicFrame] 共用）----
    /** ID3v2 标准头长度：3B "ID3" + ver(2) + flags(1) + syncsafe size(4)。 */
    private const val ID3_HEADER = 10
    /** ID3v2.3/2.4 帧头长度：4B id + 4B size + 2B flags。 */
    private const val ID3_FRAME_HEADER = 10
    /** APIC picture type 3 = Cover (front)。 */
    private const val PICTURE_TYPE_FRONT_COVER = 3

    /** 渐变上端色（深夜紫）。 */
    private val GRADIENT_TOP = Color(0x1A, 0x1A, 0x2E)
    /** 渐变下端色（紫红）。 */
    private val GRADIENT_BOTTOM = Color(0x4A, 0x1E, 0x3E)
    private val TEXT_COLOR = Color(0xF5, 0xF5, 0xFA)

    /**
     * 生成封面卡 PNG 字节。直接用上面的固定色板。
     */
    fun generateDefaultCover(albumName: String): ByteArray {
        // TYPE_INT_RGB has no alpha channel, so the semi-transparent strokes and brand text blend
        // into the gradient instead of leaving see-through pixels.
        val image = BufferedImage(COVER_SIZE, COVER_SIZE, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            drawBackground(g)
            drawAlbumTitle(g, albumName)
            drawBrand(g)
        } finally {
            // Dispose before encoding; every drawing step has finished by this point.
            g.dispose()
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    /**
     * 把 [png] 作为 APIC（Cover front）嵌进 [mp3Path] 的 ID3v2.3 tag。
     *
     * 读出已有 ID3v2 帧 → 追加新 APIC → 重建 tag（+[TAG_PADDING] 预留）→ 替换原文件。
     * 已有帧原样搬运。不符合上面结构的 MP3
     * （无 ID3 头 / 非 v2.3 / 带扩展头）抛 [IllegalStateException]。
     */
    fun embedCover(mp3Path: String, png: ByteArray) {
        val file = File(mp3Path)
        val (existingFrames, audioOffset) = readExistingFrames(file)

        // 新帧集合：已有帧（原顺序）+ 追加 APIC cover 帧，不去重不替换。
        val allFrames = existingFrames + apicFrame(png)

        val contentSize = allFrames.sumOf { it.size }
        val newTagRegion = contentSize + TAG_PADDING

        // The sibling temp file gets the whole new file, because the original must stay readable
        // until copyAudioRegion has streamed its audio.
        val tmp = File("$mp3Path.cover.tmp")
        DataOutputStream(BufferedOutputStream(tmp.outputStream())).use { out ->
            // ID3 头
            out.write("ID3".toByteArray(Charsets.US_ASCII))
            out.write(3) // major = 3 (ID3v2.3)
            out.write(0) // revision
            out.write(0) // flags：无扩展头/未同步
            // Syncsafe size: 7 bits per byte, high bit always clear. For example, 1000 is written
            // as 00 00 07 68 (7*128 + 104).
            out.write((newTagRegion shr 21) and 0x7F)
            out.write((newTagRegion shr 14) and 0x7F)
            out.write((newTagRegion shr 7) and 0x7F)
            out.write(newTagRegion and 0x7F)
            // 帧（原帧 + APIC）
            for (frame in allFrames) out.write(frame)
            // padding：newTagRegion - contentSize 个 0x00 字节
            out.write(ByteArray(newTagRegion - contentSize))
            // 原音频区（从原始 tag 之后到 EOF），流式复制不整读进内存
            copyAudioRegion(file, audioOffset, out)
        }

        // This runs after the output stream is closed, so the temp file is complete before it
        // replaces the original.
        if (!tmp.renameTo(file)) {
            // renameTo 失败时回退 delete+rename
            file.delete()
            if (!tmp.renameTo(file)) {
                error("封面嵌入替换文件失败: $mp3Path")
            }
        }
    }

    // ---- 私有工具 ----

    /**
     * 读出已有 ID3v2.3 帧（[ID3_HEADER] + [ID3_FRAME_HEADER]）。
     * @return Pair(帧字节数组列表, 音频区起点字节偏移)。
     */
    private fun readExistingFrames(file: File): Pair<List<ByteArray>, Long> {
        check(file.length() >= ID3_HEADER) { "MP3 文件过短或不存在，无法嵌入封面: $file" }
        RandomAccessFile(file, "r").use { raf ->
            val header = ByteArray(ID3_HEADER)
            raf.readFully(header)
            check(String(header.copyOfRange(0, 3), Charsets.US_ASCII) == "ID3") {
                "MP3 缺少 ID3v2 头，无法嵌入封面: $file"
            }
            check(header[3] == 3.toByte()) { "仅支持 ID3v2.3（实际 2.${header[3]}）" }
            // Byte 5 holds all header flags, so this check also rejects unsynchronisation and
            // experimental flags, not only the extended header.
            check(header[5] == 0.toByte()) { "不支持带扩展头的 ID3 tag（flags=${header[5]}）" }
            val origTagSize = readSyncsafe(header, 6)
            // The syncsafe size counts only the bytes after the 10-byte header.
            check(origTagSize > 0) { "ID3 tag 区为空: $file" }

            val tagRegion = ByteArray(origTagSize)
            raf.readFully(tagRegion)

            // 逐帧扫描，收集已有帧
            val frames = mutableListOf<ByteArray>()
            var pos = 0
            // Trailing bytes too short to hold a frame header are ignored.
            outer@ while (pos + ID3_FRAME_HEADER <= tagRegion.size) {
                // A frame ID never starts with a zero byte, so a zero here marks the start of
                // padding.
                if (tagRegion[pos] == 0.toByte()) break // padding 起始：剩余全是 0
                // In v2.3 the frame size is a plain 32-bit big-endian integer, not syncsafe,
                // unlike the tag size.
                val frameSize = ((tagRegion[pos + 4].toInt() and 0xFF) shl 24) or
                    ((tagRegion[pos + 5].toInt() and 0xFF) shl 16) or
                    ((tagRegion[pos + 6].toInt() and 0xFF) shl 8) or
                    (tagRegion[pos + 7].toInt() and 0xFF)
                val frameTotal = ID3_FRAME_HEADER + frameSize
                // Any frames after a malformed one are dropped. The audio offset comes from the
                // tag header, so the audio itself is unaffected.
                if (frameSize <= 0 || pos + frameTotal > tagRegion.size) {
                    // 帧越界：停止扫描，保留已收集的帧
                    break@outer
                }
                frames.add(tagRegion.copyOfRange(pos, pos + frameTotal))
                pos += frameTotal
            }
            // The audio starts right after the original tag, including its padding. For example, a
            // tag size of 4096 gives offset 4106.
            val audioStart = ID3_HEADER.toLong() + origTagSize
            return frames to audioStart
        }
    }

    /** 构造 APIC 帧：id "APIC" + 4 字节 size + flags + payload。 */
    private fun apicFrame(png: ByteArray): ByteArray {
        val mime = "image/png".toByteArray(Charsets.US_ASCII)
        // ID3v2.3 APIC body：1B encoding + mime\0 + 1B pictureType + 1B desc\0 + image
        val payload = ByteArray(1 + mime.size + 1 + 1 + 1 + png.size).apply {
            // [0] encoding = 0 (Latin-1) 后紧接 mime
            this[0] = 0
            System.arraycopy(mime, 0, this, 1, mime.size)
            this[1 + mime.size] = 0 // mime 以 0 结束
            this[2 + mime.size] = PICTURE_TYPE_FRONT_COVER.toByte()
            this[3 + mime.size] = 0 // description 空字符串（只写 \0）
            // With the 9-byte "image/png" mime type, the image bytes start at payload offset 13.
            System.arraycopy(png, 0, this, 4 + mime.size, png.size)
        }
        // 帧 10 字节头（ID + 4 字节 size + 2 字节 flags）
        val frame = ByteArray(ID3_FRAME_HEADER + payload.size).apply {
            System.arraycopy("APIC".toByteArray(Charsets.US_ASCII), 0, this, 0, 4)
            // Big-endian plain size, matching the v2.3 layout parsed in readExistingFrames. For
            // example, a 20000-byte PNG gives a payload of 20013.
            this[4] = ((payload.size shr 24) and 0xFF).toByte()
            this[5] = ((payload.size shr 16) and 0xFF).toByte()
            this[6] = ((payload.size shr 8) and 0xFF).toByte()
            this[7] = (payload.size and 0xFF).toByte()
            // flags 两字节默认 0，无需显式写
            System.arraycopy(payload, 0, this, ID3_FRAME_HEADER, payload.size)
        }
        return frame
    }

    /** syncsafe int (7-bit per byte)。 */
    private fun readSyncsafe(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0x7F) shl 21) or
            ((bytes[offset + 1].toInt() and 0x7F) shl 14) or
            ((bytes[offset + 2].toInt() and 0x7F) shl 7) or
            (bytes[offset + 3].toInt() and 0x7F)

    /** 流式复制 [audioOffset] 起到 EOF 的原始文件字节区到 [out]（默认缓冲，不整读进内存）。 */
    private fun copyAudioRegion(file: File, audioOffset: Long, out: DataOutputStream) {
        file.inputStream().use { fis ->
            fis.skipNBytes(audioOffset)
            fis.copyTo(out) // InputStream.copyTo（默认 8K 缓冲）
        }
    }

    // ---- 封面卡绘制 ----

    private fun drawBackground(g: Graphics2D) {
        g.paint = GradientPaint(
            0f, 0f, GRADIENT_TOP,
            COVER_SIZE.toFloat(), COVER_SIZE.toFloat(), GRADIENT_BOTTOM,
        )
        g.fillRect(0, 0, COVER_SIZE, COVER_SIZE)
        // 中部微扁椭圆描边作视觉锚点（半透明白）
        g.stroke = BasicStroke(3f)
        g.color = Color(0xFF, 0xFF, 0xFF, 40)
        val ovalRadius = (COVER_SIZE * 0.42f)
        g.draw(
            Ellipse2D.Float(
                COVER_SIZE / 2f - ovalRadius,
                COVER_SIZE * 0.34f - ovalRadius * 0.7f,
                ovalRadius * 2f,
                ovalRadius * 1.4f,
            )
        )
    }

    private fun drawAlbumTitle(g: Graphics2D, title: String) {
        // 逐步缩小字号直到放进 MAX_TEXT_WIDTH，超界则末尾加"…"
        var fontSize = TITLE_FONT_MAX
        var font = Font(Font.SANS_SERIF, Font.BOLD, fontSize)
        var fm: FontMetrics = g.getFontMetrics(font)
        // The loop tries sizes 46, 42, …, 22, 18. It stops once the title fits or the size is no
        // longer above TITLE_FONT_MIN.
        while (fm.stringWidth(title) > MAX_TEXT_WIDTH && fontSize > TITLE_FONT_MIN) {
            fontSize -= 4
            font = Font(Font.SANS_SERIF, Font.BOLD, fontSize)
            fm = g.getFontMetrics(font)
        }
        var rendered = title
        if (fm.stringWidth(rendered) > MAX_TEXT_WIDTH) {
            // If not even a single character fits beside "…", rendered ends up empty and only "…"
            // is drawn.
            while (rendered.isNotEmpty() && fm.stringWidth(rendered + "…") > MAX_TEXT_WIDTH) {
                rendered = rendered.dropLast(1)
            }
            rendered += "…"
        }
        // This is the same family, style and size that fm was measured with, so the centring width
        // matches the drawn text.
        g.font = Font(Font.SANS_SERIF, Font.BOLD, fontSize)
        g.color = TEXT_COLOR
        val textWidth = fm.stringWidth(rendered)
        val x = (COVER_SIZE - textWidth) / 2
        // y is the text baseline, not its top edge.
        val y = COVER_SIZE * 0.55f
        g.drawString(rendered, x.toFloat(), y)
    }

    private fun drawBrand(g: Graphics2D) {
        val brand = "ZenviBex · AI 翻唱"
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 18)
        val fm = g.fontMetrics
        g.color = Color(0xFF, 0xFF, 0xFF, 150)
        val x = (COVER_SIZE - fm.stringWidth(brand)) / 2
        g.drawString(brand, x.toFloat(), COVER_SIZE * 0.89f)
    }
}
