package com.pelririx.android.stats.billing

/**
 * Tells one-off purchases apart from subscriptions for a billing record.
 */
internal sealed class BillingAction {
    data object Purchase : BillingAction()
    data object Subscription : BillingAction()
}
