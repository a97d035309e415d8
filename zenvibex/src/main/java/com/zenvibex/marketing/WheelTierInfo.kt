/*
 * Tier model without serialization; unlike the serialized tier it also carries per-plan prices,
 * which default to an empty map.
 */
package com.zenvibex.marketing

data class WheelTierInfo(
    val priceCny: Double,
    val quota: Int,
    val remaining: Int,
    /** 档位在各计划下的价格（plan -> 价格RMB） */
    val planPricesCny: Map<String, Double> = emptyMap(),
)
