/*
 * Builds a GAM-platform impression from a micros amount and a numeric precision type, converting
 * both through RevenueUtils when constructed.
 */
package com.pelririx.android.stats.ads

import ads.GamProvider
import ads.RevenueUtils

data class GoogleAdImpressionProvider(
    private val valueMicros: Long,
    override val currency: String,
    override val adFormat: AdFormat = AdFormat.Unknown,
    override var adUnitId: String = "",
    private val precisionType: Int = 0,
    override val adSource: String = "",
) : AdImpressionProvider() {
    override val value: Double = RevenueUtils.microsToUnits(valueMicros)
    override val adPlatform: String = GamProvider.INSTANCE.name
    override val precision: String = RevenueUtils.precisionName(precisionType)

    /**
     * Rejects a non-positive value, a blank currency, or a precision type that RevenueUtils names
     * "UNKNOWN".
     */
    override fun isValid(): Boolean =
        value > 0 && currency.isNotBlank() && precision != "UNKNOWN"
}
