/*
 * Bundles the cut points from a silence analysis with its detected silent segments.
 */
package com.zenvibex.audio.platform

import com.zenvibex.core.model.CutPoint

data class SilenceAnalysisResult(
    val cutPoints: List<CutPoint>,
    val silentSegments: List<SilentSegment>
)
