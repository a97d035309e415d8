package com.zenvibex.marketing

import kotlinx.serialization.Serializable

/**
 * 分享链接应答：链接 [url] + 转发文案 [text]。
 *
 * @property url 分享链接。
 * @property text 转发文案。
 */
@Serializable
data class ShareLinkResponse(
    val url: String,
    val text: String,
)
