/*
 * Open base type whose subclasses supply a fixed provider name.
 */
package com.pelririx.android.stats.ads

public abstract class AdProvider(public val name: String)
