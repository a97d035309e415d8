/*
 * Holds an MP3's title, artist, album and year, and derives a blank check and a display label.
 */
package com.zenvibex.audio.tag

/**
 * MP3 标签数据
 */
data class Id3Tags(
    val title: String?,
    val artist: String?,
    val album: String?,
    val year: String?
) {
    /**
     * 是否为空（无任何标签信息）
     */
    val isEmpty: Boolean
        get() = title.isNullOrBlank() && artist.isNullOrBlank()
                && album.isNullOrBlank() && year.isNullOrBlank()

    /**
     * 格式化显示：歌名 - 歌手
     */
    fun toDisplayString(): String {
        // Null or blank parts drop out, so title "A" with blank artist gives "A".
        return listOfNotNull(
            title?.takeIf { it.isNotBlank() },
            artist?.takeIf { it.isNotBlank() }
        ).joinToString(" - ")
    }
}
