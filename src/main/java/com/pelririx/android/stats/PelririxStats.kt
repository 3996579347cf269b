/*
 * Holds the SDK's shared state and routes app calls either to background jobs or to a Firebase
 * callback. initialise() stores the application context and moves sdkState off NOT_INITIALISED,
 * and most dispatch methods throw InitException until then. Each dispatch method validates its
 * arguments on the calling thread and then hands the work to a coroutine on Dispatchers.IO, so
 * errors inside that work never reach the caller. Firebase events go through sendFirebaseEvent:
 * they are queued in earlyFirebaseEventsList until listenToFirebaseEvents registers a callback,
 * and the queue is flushed ahead of the next event. appContext is lateinit, so setApId,
 * listenToFirebaseEvents and the on* counters must run after initialise().
 */
package com.pelririx.android.stats

import android.content.Context
import android.os.Build
import android.os.Bundle

import androidx.annotation.RequiresApi

import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.ads.CustomImpressionProvider
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.AdUnitException
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.firebase.FirebaseKey
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

import app.stats.jobs.adClickEventHandler
import app.stats.jobs.AdImpressionEventSender
import app.stats.jobs.AdUnitErrorMessage
import app.stats.jobs.billingEventLogger
import app.stats.jobs.CdoIdWaitLog
import app.stats.jobs.FirebaseEventBundleMessage
import app.stats.jobs.FirebaseEventLog
import app.stats.jobs.FirebaseEventLogMessage
import app.stats.jobs.FirebaseEventMessage
import app.stats.jobs.InitRequestedMessage
import app.stats.jobs.InsertEventAndSend
import app.stats.jobs.NotMainProcessMessage
import app.stats.jobs.PurchaseJsonBuilder
import app.stats.jobs.SdkState
import app.stats.tasks.AdViewedSender
import app.stats.tasks.CustomRevenueSender
import app.stats.tasks.InsertEventCoroutine
import app.stats.tasks.PurchaseUpdateEventSender
import app.stats.tasks.SdkInitializer

import app.stats.JsonBuilder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

object PelririxStats {
    const val TAG = "PelririxStats"

    /**
     * JvmField exposes this as a plain static field, and Volatile makes a state written by
     * initialise() on one thread visible to dispatch calls on other threads.
     */
    @JvmField
    @Volatile
    internal var sdkState: SdkState = SdkState.NOT_INITIALISED

    /**
     * Holds name and bundle pairs sent before a callback exists, in arrival order. The code here
     * reads or changes it only from within the synchronized sendFirebaseEvent.
     */
    private var earlyFirebaseEventsList = mutableListOf<Pair<String, Bundle?>>()
    /**
     * Set only by initialise(); any method that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context

    /**
     * Reads appContext, so it must run after initialise(), unlike setAcId, which takes its own
     * context.
     */
    fun setApId(apId: String?) {
        StatsUtils
            .prefs(appContext)
            .setApid(apId)
    }

    fun setAcId(context: Context, acId: String?) {
        StatsUtils
            .prefs(context)
            .setAcid(acId)
    }

    /**
     * The null check runs before any state changes, so a rejected call leaves an earlier callback
     * in place.
     */
    fun listenToFirebaseEvents(firebaseEventCallback: ((String, Bundle) -> Unit)?) {
        if (firebaseEventCallback == null) {
            throw IllegalArgumentException("Firebase Event Callback is null")
        }

        this.firebaseEventCallback = firebaseEventCallback

        // The retention events go through sendFirebaseEvent, and since the callback is now set,
        // the first of them also flushes any events queued before this call.
        dispatchRetentionEventsIfNeeded()
    }

    /**
     * Synchronized so two threads calling at once cannot both pass the NOT_INITIALISED check and
     * both start setup.
     */
    @Synchronized
    fun initialise(context: Context?) {
        if (context == null) {
            throw IllegalArgumentException("Context is null")
        }

        // Assigned before the process check, so appContext is usable even in a secondary process
        // that returns early.
        appContext = context.applicationContext

        // Outside the main process the method returns without touching sdkState, which stays
        // NOT_INITIALISED, so dispatch calls in that process throw InitException.
        if (StatsUtils.getProcessName() != StatsUtils.getApplicationId(context)) {
            logd(message = NotMainProcessMessage)

            return
        }

        // Makes repeated calls no-ops once the state is WAITING_FOR_CDO_ID or INITIALISED.
        if (sdkState != SdkState.NOT_INITIALISED) {
            return
        } // if sdk is already initialised then stop execution

        val statsStorage = StatsUtils.prefs(context)

        // When CDO is present and the "is_cdo_clid_received" flag is not yet stored, setup is
        // handed to SdkInitializer on the main thread. WAITING_FOR_CDO_ID still lets dispatch calls
        // through, because they only reject NOT_INITIALISED.
        if (StatsUtils.isCdoPResent(context) &&
            !statsStorage.prefs.getBoolean("is_cdo_clid_received", false)
        ) {
            logd(message = CdoIdWaitLog)

            // Wait for the CDO id to be dispatched to continue
            sdkState = SdkState.WAITING_FOR_CDO_ID

            // The scope is created on the spot and bound to no lifecycle, so the setup job runs on
            // the main thread after this method has already returned.
            CoroutineScope(Dispatchers.Main).launch { SdkInitializer(context, statsStorage).initialize() }
        } else {
            logd(message = InitRequestedMessage)

            StatsUtils.initRequests(context)

            // Set after initRequests returns, so a throw from initRequests leaves the state
            // NOT_INITIALISED and a later call can retry.
            sdkState = SdkState.INITIALISED
        }
    }

    /**
     * Arguments and state are checked and the Event is built on the caller's thread; only the
     * insert and send run on IO, and shouldDispatchImmediately is passed through unchanged.
     */
    fun dispatchEvent(
        context: Context?,
        eventName: InternalEventKey?,
        optionalParams: Map<String, Any>? = null,
        shouldDispatchImmediately: Boolean? = true,
    ) {
        if (context == null) {
            throw IllegalArgumentException("Context is null")
        }

        if (eventName == null) {
            throw IllegalArgumentException("EventName is null")
        }

        if (sdkState == SdkState.NOT_INITIALISED) {
            throw InitException("Please call initialise() before calling dispatchEvent()")
        }

        val event: Event = StatsUtils.makeEvent(eventName = eventName, optionalParams = optionalParams)

        CoroutineScope(Dispatchers.IO).launch { InsertEventAndSend(context, event, shouldDispatchImmediately).run() }
    }

    /**
     * Checks run in this order: state, null name, isValidForm, then isWithin255CharLength, and the
     * first failure throws. The uppercased name goes into the Event, while the name as given goes
     * to InsertEventCoroutine.
     */
    fun dispatchCustomRevenueEvent(eventName: String?) {
        if (sdkState != SdkState.NOT_INITIALISED) {
            if (eventName == null) {
                throw IllegalArgumentException("EventName is null")
            } else {
                if (StatsUtils.isValidForm(eventName)) {
                    if (StatsUtils.isWithin255CharLength(eventName)) {
                        val uppercaseEventName = eventName.uppercase()
                        val customRevenueEvent: Event = StatsUtils.makeCustomRevenueEvent(uppercaseEventName)

                        CoroutineScope(Dispatchers.IO).launch { InsertEventCoroutine(customRevenueEvent, eventName).run() }
                    } else {
                        throw IllegalArgumentException("Event name should not be longer then 256 chars")
                    }
                } else {
                    throw IllegalArgumentException("Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)")
                }
            }
        } else {
            throw InitException("Please call initialise() before calling dispatchEvent()")
        }
    }

    /**
     * Checks run in order: state, name null or blank, name form, name length, currency null or
     * blank, three letters, known currency, then value null or NaN; the first failure throws. The
     * Event gets the uppercased name and currency, while CustomRevenueSender gets the raw strings.
     */
    fun dispatchCustomRevenueEvent(
        eventName: String?,
        eventValue: Double?,
        eventCurrency: String?,
    ) {
        if (sdkState != SdkState.NOT_INITIALISED) {
            if (eventName.isNullOrBlank()) {
                throw IllegalArgumentException("Event name should not be null or blank")
            } else {
                if (StatsUtils.isValidForm(eventName)) {
                    if (StatsUtils.isWithin255CharLength(eventName)) {
                        if (eventCurrency.isNullOrBlank()) {
                            throw IllegalArgumentException("Event currency should is null or blank")
                        } else {
                            if (StatsUtils.isThreeLetters(eventCurrency)) {
                                if (StatsUtils.isValidCurrency(eventCurrency)) {
                                    // Only null and NaN are rejected here, so zero and negative
                                    // values are let through.
                                    if (eventValue == null || eventValue.isNaN()) {
                                        throw IllegalArgumentException("Event value is null or not a number")
                                    } else {
                                        val uppercaseEventName = eventName.uppercase()
                                        val uppercaseEventCurrency = eventCurrency.uppercase()

                                        val customRevenueEvent: Event =
                                            StatsUtils.makeCustomRevenueEvent(
                                                uppercaseEventName,
                                                eventValue,
                                                uppercaseEventCurrency
                                            )

                                        CoroutineScope(Dispatchers.IO).launch {
                                            CustomRevenueSender(customRevenueEvent, eventName, eventValue, eventCurrency).send()
                                        }
                                    }
                                } else {
                                    throw IllegalArgumentException("Unknown currency, please use a valid currency!")
                                }
                            } else {
                                throw IllegalArgumentException("Event currency should be 3 letters!")
                            }
                        }
                    } else {
                        throw IllegalArgumentException("Event name should not be longer then 256 chars")
                    }
                } else {
                    throw IllegalArgumentException("Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)")
                }
            }
        } else {
            throw InitException("Please call initialise() before calling dispatchEvent()")
        }
    }

    /**
     * An empty or null ad unit id is only logged, the method goes on, and the event is built with
     * the id as passed.
     */
    fun dispatchAdViewedEvent(adUnitId: String?) {
        if (sdkState == SdkState.NOT_INITIALISED) {
            throw InitException("Please call initialise() before calling dispatchAdViewedEvent()")
        }

        if (adUnitId.isNullOrEmpty()) {
            try {
                throw AdUnitException("Ad unit string cannot be null or empty")
            } catch (ex: AdUnitException) {
                loge(ex, AdUnitErrorMessage(ex))
            }
        }

        val adViewed = StatsUtils.makeEvent(
            InternalEventKey.AD_VIEWED,
            mapOf("adunit" to adUnitId)
        )

        CoroutineScope(Dispatchers.IO).launch { AdViewedSender(adViewed).send() }
    }

    /**
     * Follows the same path as dispatchAdViewedEvent but ends in adClickEventHandler instead of
     * AdViewedSender.
     */
    fun dispatchAdClickedEvent(adUnitId: String?) {
        if (sdkState == SdkState.NOT_INITIALISED) {
            throw InitException("Please call initialise() before calling dispatchAdClickedEvent()")
        }

        if (adUnitId.isNullOrEmpty()) {
            try {
                throw AdUnitException("Ad unit string cannot be null or empty")
            } catch (ex: AdUnitException) {
                loge(ex, AdUnitErrorMessage(ex))
            }
        }

        val adClicked = StatsUtils.makeEvent(
            InternalEventKey.AD_CLICKED,
            mapOf("adunit" to adUnitId)
        )

        CoroutineScope(Dispatchers.IO).launch { adClickEventHandler(adClicked) }
    }

    /**
     * The state and blank checks throw on the caller's thread before any parsing happens.
     */
    fun reportPurchase(originalJson: String?) {
        if (sdkState == SdkState.NOT_INITIALISED) {
            throw InitException("Please call initialise() before calling dispatchAdClickedEvent()")
        }

        if (originalJson.isNullOrBlank()) {
            throw IllegalArgumentException("The originalJson should not be null or blank")
        }

        // Parsed on the caller's thread, so malformed JSON throws JSONException here rather than
        // inside the coroutine.
        val purchaseObject = JSONObject(originalJson)

        // apply the init block to a fresh builder
        val jsonObject = JsonBuilder(PurchaseJsonBuilder(purchaseObject))

        CoroutineScope(Dispatchers.IO).launch { PurchaseUpdateEventSender(jsonObject).send() }
    }

    /**
     * Unlike dispatchEvent, this method and the ad impression overloads do not check sdkState, so
     * they run even before initialise().
     */
    fun dispatchBillingEvent(billingProvider: BillingProvider?) {
        if (billingProvider == null) {
            throw IllegalArgumentException("Billing Provider is null")
        }

        CoroutineScope(Dispatchers.IO).launch { billingEventLogger(billingProvider) }
    }

    fun dispatchAdImpressionEvent(adImpressionProvider: AdImpressionProvider?) {
        if (adImpressionProvider == null) {
            throw IllegalArgumentException("Ad Impression Provider is null")
        }

        CoroutineScope(Dispatchers.IO).launch { AdImpressionEventSender(adImpressionProvider).send() }
    }

    /**
     * A call with only value and currency resolves to this overload, because Kotlin prefers the
     * candidate that needs no default arguments.
     */
    fun dispatchAdImpressionEvent(value: Double?, currency: String?) {
        if (value == null) {
            throw IllegalArgumentException("Value argument is null")
        }

        if (currency == null) {
            throw IllegalArgumentException("Currency argument is null")
        }

        val customImpressionProvider = CustomImpressionProvider(value, currency)
        dispatchAdImpressionEvent(customImpressionProvider)
    }

    /**
     * Reached only when adPlatform is passed explicitly; a null adPlatform is turned into an empty
     * string before the provider is built.
     */
    fun dispatchAdImpressionEvent(value: Double?, currency: String?, adPlatform: String? = "") {
        if (value == null) {
            throw IllegalArgumentException("Value argument is null")
        }

        if (currency == null) {
            throw IllegalArgumentException("Currency argument is null")
        }

        val customImpressionProvider = CustomImpressionProvider(value, currency, adPlatform = adPlatform ?: "")
        dispatchAdImpressionEvent(customImpressionProvider)
    }

    fun isDebug(): Boolean = StatsLogger.isDebugEnabled()

    /**
     * RequiresApi only affects lint, so the runtime SDK check below is what stops the call on
     * older devices, where it does nothing. A null context returns early, and a null flag is
     * treated as true.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun enableDebugFileWriting(
        context: Context?,
        enabled: Boolean?,
    ) {
        context ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatsUtils.enableFileWriting(context, enabled ?: true)
        }
    }

    /**
     * The keys returned for appContext are sent one at a time through sendFirebaseEvent with an
     * empty bundle.
     */
    private fun dispatchRetentionEventsIfNeeded() {
        val retentionEvents = StatsUtils.getRelevantRetentionEvents(appContext)

        retentionEvents.forEach { event ->
            this.sendFirebaseEvent(event.key) // only dispatched to Firebase
        }
    }

    /**
     * Set by listenToFirebaseEvents. sendFirebaseEvent checks isInitialized to decide whether to
     * deliver an event now or queue it.
     */
    private lateinit var firebaseEventCallback: (String, Bundle) -> Unit

    /**
     * Always sends AdViewed, plus a milestone key when the stored count returned by
     * StatsUtils.onAdViewed is exactly 21, 50 or 200. A count of 50 sends AdViewed then
     * AdViewed50, and a count of 51 sends only AdViewed, so each milestone fires only on the call
     * that reaches that count.
     */
    fun onAdViewed() {
        val totalAdsViewedEventCount = StatsUtils.onAdViewed(appContext)

        val firebaseEvents = mutableListOf<FirebaseKey>().apply {
            add(FirebaseKey.AdViewed) // default behaviour (just dispatch an event)

            // custom event dispatch
            when (totalAdsViewedEventCount) {
                21L -> add(FirebaseKey.AdViewed21)
                50L -> add(FirebaseKey.AdViewed50)
                200L -> add(FirebaseKey.AdViewed200)
            }
        }

        firebaseEvents.forEach { firebaseKey: FirebaseKey ->
            this.sendFirebaseEvent(firebaseKey.key)
        }
    }

    /**
     * Uses the same scheme as onAdViewed with click milestones at exactly 5, 10, 25 and 50; for
     * example, a count of 25 sends AdClicked then AdClicked25.
     */
    fun onAdClicked() {
        val totalAdsClickedEventCount = StatsUtils.onAdClicked(appContext)

        val firebaseEvents = mutableListOf<FirebaseKey>().apply {
            add(FirebaseKey.AdClicked) // default behaviour (just dispatch an event)

            // custom event dispatch
            when (totalAdsClickedEventCount) {
                5L -> add(FirebaseKey.AdClicked5)
                10L -> add(FirebaseKey.AdClicked10)
                25L -> add(FirebaseKey.AdClicked25)
                50L -> add(FirebaseKey.AdClicked50)
            }
        }

        firebaseEvents.forEach { firebaseKey: FirebaseKey ->
            this.sendFirebaseEvent(firebaseKey.key)
        }
    }

    /**
     * The counter and the milestone keys (5, 10, 20, 50) are sent before eventName is checked, so
     * a null name still records and sends them, and then sendFirebaseEvent throws.
     */
    fun onCustomRevenueOccurred(eventName: String?, eventValue: Double? = 0.0, eventCurrency: String? = "") {
        val totalCustomRevenueEventCount = StatsUtils.onCustomRevenueOccurred(appContext)

        val firebaseEvents = mutableListOf<FirebaseKey>().apply {
            add(FirebaseKey.CustomRevenueOccurred) // default behaviour (just dispatch an event)

            // custom event dispatch
            when (totalCustomRevenueEventCount) {
                5L -> add(FirebaseKey.CustomRevenueOccurred5)
                10L -> add(FirebaseKey.CustomRevenueOccurred10)
                20L -> add(FirebaseKey.CustomRevenueOccurred20)
                50L -> add(FirebaseKey.CustomRevenueOccurred50)
            }
        }

        firebaseEvents.forEach { firebaseKey: FirebaseKey ->
            this.sendFirebaseEvent(firebaseKey.key)
        }

        // With the defaults, a call with only a name takes this branch. For example, ("X", 2.5,
        // "EUR") takes the other branch and sends value 2.5 and currency EUR under both the plain
        // keys and the av_ keys.
        if (eventValue == null || eventValue == 0.0 || eventCurrency.isNullOrEmpty()) {
            this.sendFirebaseEvent(eventName) // dispatch event without a value and currency
        } else {
            val bundle = Bundle().apply {
                putDouble("value", eventValue)
                putString("currency", eventCurrency)
                // copies under the av_ prefix
                putDouble("av_revenue", eventValue)
                putString("av_currency", eventCurrency)
            }

            this.sendFirebaseEvent(eventName, bundle) // dispatch event with a value and currency
        }
    }

    /*Sends event on Firebase/analytics with eventName, Bundle(params); queued until the callback is set*/
    @Synchronized
    fun sendFirebaseEvent(
        eventName: String?,
        bundle: Bundle? = Bundle(),
    ) {
        // A new Bundle is the default on each call and also stands in for an explicit null, so the
        // callback and the queue never receive null.
        val safeBundle = bundle ?: Bundle()

        when {
            // The null check comes first, so a null name throws whether or not a callback is set,
            // and the queue never holds null names.
            eventName == null -> throw IllegalArgumentException("Event Name is null")
            ::firebaseEventCallback.isInitialized -> {
                /*send previous events before current*/
                processEarlyFirebaseEvents()

                /*send current event*/
                firebaseEventCallback.invoke(eventName, safeBundle)

                // This chooses only the log format and does not affect what the callback receives.
                if (safeBundle.isEmpty) {
                    logd(message = FirebaseEventLog(eventName))
                } else {
                    logd(message = FirebaseEventLogMessage(eventName, safeBundle))
                }
            }
            else -> {
                /*add event for later on retrieving callback*/
                earlyFirebaseEventsList.add(Pair(eventName, safeBundle))
            }
        }
    }

    /**
     * Process the events that were sent before the callback was set
     */
    private fun processEarlyFirebaseEvents() {
        // Runs only from inside the synchronized sendFirebaseEvent, so no other sendFirebaseEvent
        // call can add to the list while it is iterated.
        if (earlyFirebaseEventsList.isEmpty()) {
            return
        }

        earlyFirebaseEventsList.forEach { pair ->
            val (eventName, bundle: Bundle?) = pair
            // Entries come from sendFirebaseEvent, which always stores a non-null bundle; the
            // fallback only satisfies the nullable pair type.
            val localBundle: Bundle = bundle ?: Bundle()

            firebaseEventCallback.invoke(eventName, localBundle)

            if (localBundle.isEmpty) {
                logd(message = FirebaseEventMessage(pair))
            } else {
                logd(message = FirebaseEventBundleMessage(pair, localBundle))
            }
        }

        // Cleared only after every entry has been delivered. If the callback throws partway
        // through, the list is left whole, and the entries already delivered are sent again on the
        // next flush.
        earlyFirebaseEventsList.clear()
    }
}
