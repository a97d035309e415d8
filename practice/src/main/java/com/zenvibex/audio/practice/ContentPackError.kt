package com.zenvibex.audio.practice

/** 一条校验错误。[path] 路径；[code] 错误码；[message] 说明。 */
data class ContentPackError(val path: String, val code: ContentPackErrorCode, val message: String)
