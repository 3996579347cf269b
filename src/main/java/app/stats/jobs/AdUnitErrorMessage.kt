/*
 * Supplies an AdUnitException's message lazily, or fixed fallback text when the message is null.
 */
package app.stats.jobs

import com.pelririx.android.stats.exceptions.AdUnitException

class AdUnitErrorMessage(private val exception: AdUnitException) : () -> String {
    override fun invoke() = exception.message ?: "dispatchAdViewedEvent: AdUnitException"
}
