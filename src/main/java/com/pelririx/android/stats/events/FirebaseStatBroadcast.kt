/*
 * Holds fixed string names for statistics events inside this module, plus one private action
 * string, with no behavior of its own.
 */
package com.pelririx.android.stats.events

internal object FirebaseStatBroadcast {

    /**
     * Private, unlike the event names, so only code inside this object can read it.
     */
    private val ACTION = "custom_firebase_event"

    /**
     * These are plain vals rather than const, so callers read each name through the object instead
     * of having it inlined at compile time.
     */
    val EVENT_FIRST_CONFIG_REQUESTED = "first_config_requested"
    val EVENT_FIRST_CONFIG_RECEIVED = "first_config_received"
    val EVENT_REFERRAL_DISCONNECTED = "event_referral_disconnected"
    val EVENT_REFERRAL_SERVICE_UNAVAILABLE = "event_referral_service_unavailable"
    val EVENT_REFERRAL_FEATURE_NOT_SUPPORTED = "event_referral_feature_not_supported"
    val EVENT_REFERRAL_DEAD_OBJECT_CAUGHT = "event_referral_dead_object_caught"
    val EVENT_REFERRAL_FROM_SCHEDULED_CONFIG = "event_referral_from_scheduled_config"
    val EVENT_AVDID_FROM_SCHEDULED_CONFIG = "event_avdid_from_scheduled_config"
    val EVENT_DAU_CAUGHT = "event_dau_caught"
    val EVENT_HTTP_FAILURE = "event_http_failure"
    val EVENT_INITIAL_CONFIG_REQUEST_FAILURE = "event_initial_config_request_failure"
    val EVENT_FAILED_PARSING = "event_failed_parsing"
}
