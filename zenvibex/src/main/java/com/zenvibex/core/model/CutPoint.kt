package com.zenvibex.core.model

/**
 * 切割点：[positionMs] 为切割位置（毫秒）；[isSilentCut] 表示由静音检测得出，[isManual] 表示用户手动添加。
 */
data class CutPoint(
    val id: String,
    val positionMs: Long,
    val isSilentCut: Boolean,
    val isManual: Boolean,
)
