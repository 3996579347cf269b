/*
 * Holds impression revenue supplied by the caller, with a free-form currency and platform. The
 * source defaults to the unknown provider's name.
 */
package com.pelririx.android.stats.ads

import ads.UnknownProvider

data class CustomImpressionProvider(
    override val value: Double,
    override val currency: String,
    override val adFormat: AdFormat = AdFormat.Unknown,
    override val adUnitId: String = "",
    override val precision: String = "",
    override val adSource: String = UnknownProvider.INSTANCE.name,
    override val adPlatform: String = "",
) : AdImpressionProvider() {
    /**
     * Precision is never checked here, so a blank precision still passes.
     */
    override fun isValid(): Boolean =
        value > 0 && currency.isNotBlank()
}
