package com.pelririx.android.stats.billing

import ads.RevenueUtils

import java.util.Currency

/**
 * Data class representing Android billing client provider info.
 *
 * @param productId id of the product, must be a valid String
 * @param orderId id of the order, must be a valid String
 * @param valueMicros value/price of the product in micros, must be a valid Long
 * @param currency currency, must be a 3-letter uppercase ISO 4217 currency
 * @param country country, empty if not provided
 * @param action billing action
 *
 * @see BillingAction
 * @see BillingProvider
 */
data class AndroidBillingClientProvider(
    override val productId: String,
    override val orderId: String,
    private val valueMicros: Long,
    override val currency: String,
    override val country: String = "",
    override val action: BillingAction
) : BillingProvider() {

    /**
     * Computed once when the object is built, so the same value is seen by every later read and by
     * isValid.
     */
    override val value: Double = RevenueUtils.microsToUnits(valueMicros)
    override fun isValid(): Boolean {
        // Zero passes the check and only negative values fail. The currency must be a code that
        // java.util.Currency knows, and the match is case-sensitive, so "usd" is rejected.
        return value >= 0.0 && try {
            Currency.getInstance(currency)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
