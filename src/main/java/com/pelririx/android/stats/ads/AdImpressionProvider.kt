package com.pelririx.android.stats.ads

/**
 * Revenue data for one ad impression; see [isValid] before using it.
 */
public sealed class AdImpressionProvider {
    /**
     * Revenue amount in [currency]; treated as valid only when above zero.
     */
    public abstract val value: Double

    /**
     * Currency scale
     * USD
     * EUR
     */
    public abstract val currency: String

    /**
     * Name of platform, that shows ads
     * Admob
     * Applovin
     * MoPub
     * etc
     */
    public abstract val adPlatform: String

    /**
     * Name of exchange that show ad, if platform is Admob for eg
     * <br>Liftoff
     * <br>Unity
     * <br>Fluent
     * <br>etc
     */
    public abstract val adSource: String

    /**
     * Format of the shown ad, see [AdFormat]
     */
    public abstract val adFormat: AdFormat

    /**
     * Id of the ad unit
     */
    public abstract val adUnitId: String

    /**
     * Type of precision/valuetype provided for impression
     */
    public abstract val precision: String

    /**
     * Whether the impression data is valid
     */
    public abstract fun isValid(): Boolean
}
