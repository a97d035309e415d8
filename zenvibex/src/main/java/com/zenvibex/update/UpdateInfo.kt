package com.zenvibex.update

import kotlinx.serialization.Serializable

/**
 * 更新检查返回的最新版本信息。
 */
@Serializable
data class UpdateInfo(
    val platform: String = "",
    val currentVersionCode: Int = 0,
    val latestVersion: String,
    val latestVersionCode: Int,
    val changelog: String = "",
    val downloadUrl: String,
    val publishedAt: String = "",
    val forceUpdate: Boolean = false,
    val hasUpdate: Boolean = false,
)
