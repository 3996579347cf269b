/*
 * Names each internal event kind by a printable string, and the companion maps each string back to
 * its constant.
 */
package com.pelririx.android.stats.events

import app.stats.core.ValueMapLookup

enum class InternalEventKey(val printableName: String) {
    AD_VIEWED("ad_viewed"),
    PURCHASE_UPDATE("purchases_updated_listener_event"),
    PURCHASE_CURRENT("purchase_current"),
    PURCHASE_HISTORY("purchase_history"),
    PRODUCTS("product_details_response_listener_response_event"),
    CUSTOM_REVENUE("custom_revenue"),
    DAU("dau"),
    AD_CLICKED("ad_clicked"),
    AD_IMPRESSION("av_ad_impression"),
    AD_IMPRESSION_ERROR("av_ad_impression_error"),
    AD_PURCHASE("av_in_app_purchase"),
    AD_PURCHASE_ERROR("av_in_app_purchase_error"),
    AD_SUBSCRIPTION("av_in_app_subscription"),
    AD_SUBSCRIPTION_ERROR("av_in_app_subscription_error");

    /**
     * associateBy keeps only the last constant for a repeated printableName, so the names must
     * stay distinct.
     */
    companion object : ValueMapLookup<InternalEventKey>(values().associateBy { it.printableName })
}
