/*
 * Closed set of ad format labels, each with a fixed lowercase string name; Custom covers any other
 * format name.
 */
package com.pelririx.android.stats.ads

public sealed class AdFormat(public val name: String) {
    public object AppOpenAds : AdFormat("app_open_ad")
    public object Interstitial : AdFormat("interstitial")
    public object Native : AdFormat("native")
    public object Rewarded : AdFormat("rewarded")
    public object Banner : AdFormat("banner")
    public object Unknown : AdFormat("unknown")
    /**
     * Not a singleton: each instance carries the name exactly as the caller passed it.
     */
    public class Custom(name: String) : AdFormat(name)
    public object InStream : AdFormat("in_stream")
}
