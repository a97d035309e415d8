package com.zenvibex.audio.platform

import java.io.File

/** 按文件名猜测歌词语言：只区分 VoskModelDownloader 支持的 "zh" / "en"。 */
object LanguageDetector {

    /**
     * 文件名（不含目录）含汉字 → "zh"，否则 → "en"。
     * Only the file name is checked, so a Chinese folder name does not make an English song "zh".
     */
    fun detectFromFilename(path: String): String {
        val name = File(path).name
        val hasHan = name.codePoints().anyMatch { Character.UnicodeScript.of(it) == Character.UnicodeScript.HAN }
        return if (hasHan) "zh" else "en"
    }
}
