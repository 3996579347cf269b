/*
 * Models a billing action as exactly one of two singletons: Purchase or Subscription.
 */
package com.pelririx.android.stats.billing

sealed class BillingAction {
    data object Purchase : BillingAction()
    data object Subscription : BillingAction()
}
