/*
 * Describes the revenue of one AppLovin ad impression. The platform is fixed to AppLovin and the
 * currency is fixed to USD.
 */
package com.pelririx.android.stats.ads

import ads.AdMobProvider
import ads.AppLovinProvider

data class ApplovinImpressionProvider(
    override val value: Double,
    override var adFormat: AdFormat = AdFormat.Unknown,
    override var adUnitId: String = "",
    override val precision: String = "",
    private val networkName: String = "",
) : AdImpressionProvider() {
    override val adPlatform: String = AppLovinProvider.INSTANCE.name

    // Network names that mention AdMob are reported under the AdMob provider name.
    override val adSource: String =
        if (networkName.contains(AdMobProvider.INSTANCE.name, true)) AdMobProvider.INSTANCE.name else networkName
    override val currency: String = "USD"

    /**
     * The currency check always passes, because currency is fixed to "USD". Validity therefore
     * rests on a positive value and a precision that is neither blank nor the literal "undefined",
     * so the default empty precision fails.
     */
    override fun isValid(): Boolean =
        value > 0 && currency.isNotBlank() && precision.isNotBlank() && precision != "undefined"
}
