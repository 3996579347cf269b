/*
 * setUp registers the ids, starts the test back end, attaches the analytics listener and
 * initialises the library. It then waits until the config answer has set cgid and been forwarded
 * as first_config_received. Each test checks an event in two places: sent() waits for it to reach
 * the back end with the database emptied and returns its JSON, while bundle() and eventNames()
 * read what the analytics listener received. Waits go through TestHost.await with a description of
 * what is awaited.
 */
package com.pelririx.android.stats

import android.app.Application
import android.os.Bundle
import com.pelririx.android.stats.TestHost.await
import com.pelririx.android.stats.TestHost.eventNames
import com.pelririx.android.stats.TestHost.stored
import com.pelririx.android.stats.ads.AdFormat
import com.pelririx.android.stats.ads.ApplovinImpressionProvider
import com.pelririx.android.stats.ads.CustomImpressionProvider
import com.pelririx.android.stats.ads.GoogleAdImpressionProvider
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StatsBackEnd
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The dispatch jobs an app calls on PelririxStats (and StatsUtils), from their public call to the
 * database, the stand-in back end and the analytics callback.
 */
@RunWith(RobolectricTestRunner::class)
class DispatchTest {
    private lateinit var app: Application
    private lateinit var backEnd: StatsBackEnd

    @Before
    fun setUp() {
        app = TestHost.start()
        backEnd = TestHost.backEnd()
        TestHost.ids(app)
        TestHost.listen()
        PelririxStats.initialise(app)
        await("the config answer") { StatsUtils.prefs(app).cgid.isNotBlank() && "first_config_received" in eventNames() }
        // Clears what setup produced, so eventNames() in each test starts empty.
        TestHost.firebaseEvents.clear()
    }

    /**
     * Stops the back end after each test so its server does not outlive the test.
     */
    @After
    fun tearDown() = backEnd.stop()

    /**
     * Counts sent() calls per event name within one test; JUnit builds a new test object for each
     * test, so counts start at zero each time.
     */
    private val sentCounts = mutableMapOf<String, Int>()

    /** Waits until the back end got one more event named so and the database no longer holds it. */
    private fun sent(key: InternalEventKey): JSONObject {
        // merge returns the new count, so the second wait for custom revenue gets 2 and returns
        // named()[1], the second such event the back end received.
        val count = sentCounts.merge(key.printableName, 1, Int::plus)!!
        fun named() = backEnd.events.filter { it.getString("name") == key.printableName }
        // The empty database shows that nothing is still queued, so the next step starts from a
        // clean store.
        await("${key.printableName} sent") { named().size >= count && stored(app).isEmpty() }
        return named()[count - 1]
    }

    private fun params(event: JSONObject) = event.getJSONObject("optional-params")

    private fun bundle(name: String): Bundle {
        // Waits for the first arrival, then takes the latest bundle of that name, so a repeated
        // name yields its newest parameters.
        await(name) { name in eventNames() }
        return TestHost.firebaseEvents.last { it.first == name }.second
    }

    @Test
    fun dispatchEventStoresItsParamsAndSendsUnlessToldNot() {
        PelririxStats.dispatchEvent(app, InternalEventKey.PURCHASE_CURRENT, mapOf("sku" to "gold"))
        assertEquals("gold", params(sent(InternalEventKey.PURCHASE_CURRENT)).getString("sku"))

        // With shouldDispatchImmediately false, the event is stored but no request goes out for
        // it.
        PelririxStats.dispatchEvent(app, InternalEventKey.PRODUCTS, null, shouldDispatchImmediately = false)
        await("the event stored") { stored(app).size == 1 }
        // The pause leaves time for a send, if one were started, to show up at the back end before
        // the check that none did.
        Thread.sleep(300)
        assertEquals(InternalEventKey.PRODUCTS, stored(app).single().name)
        assertTrue(backEnd.events.none { it.getString("name") == InternalEventKey.PRODUCTS.printableName })
    }

    @Test
    fun customRevenueIsStoredSentAndForwarded() {
        PelririxStats.dispatchCustomRevenueEvent("shop")
        // The stream id is uppercased for the back end, while the analytics event keeps the name
        // as given; with no value or currency its bundle is empty.
        assertEquals("SHOP", params(sent(InternalEventKey.CUSTOM_REVENUE)).getString("revenue_stream_id"))
        assertTrue(bundle("shop").isEmpty)

        PelririxStats.dispatchCustomRevenueEvent("coins", 9.99, "USD")
        val event = params(sent(InternalEventKey.CUSTOM_REVENUE))
        assertEquals(listOf("COINS", 9.99, "USD"), listOf(event.get("revenue_stream_id"), event.get("value"), event.get("currency")))
        val coins = bundle("coins")
        // Value and currency appear twice in the bundle, plain and under the av_ names.
        assertEquals(listOf(9.99, "USD", 9.99, "USD"),
            listOf(coins.getDouble("value"), coins.getString("currency"), coins.getDouble("av_revenue"), coins.getString("av_currency")))
        // Each dispatch also forwards one av_stats_custom_revenue_occurred, so two calls give two.
        assertEquals(2, eventNames().count { it == "av_stats_custom_revenue_occurred" })
    }

    @Test
    fun adViewsAndClicksCarryTheirAdUnitEvenWhenEmpty() {
        PelririxStats.dispatchAdViewedEvent("unit-1")
        assertEquals("unit-1", params(sent(InternalEventKey.AD_VIEWED)).getString("adunit"))
        // An empty ad unit is accepted and sent as an empty string.
        PelririxStats.dispatchAdClickedEvent("")
        assertEquals("", params(sent(InternalEventKey.AD_CLICKED)).getString("adunit"))
        // Both forwards arrive in dispatch order, with nothing else.
        await("both forwarded") { eventNames() == listOf("av_stats_ad_viewed", "av_stats_ad_clicked") }
    }

    @Test
    fun counterThresholdsFireOnlyOnTheirCount() {
        // Clears earlier events, makes the calls and keeps only the suffixed threshold names; the
        // plain event name has no trailing underscore, so it is filtered out.
        fun thresholds(prefix: String, times: Int, call: () -> Unit): List<String> {
            TestHost.firebaseEvents.clear()
            repeat(times) { call() }
            return eventNames().filter { it.startsWith(prefix + "_") }
        }
        // 200 ad views fire thresholds only at 21, 50 and 200; clicks and custom revenue have
        // their own steps, checked over 60 calls.
        assertEquals(listOf(21, 50, 200).map { "av_stats_ad_viewed_$it" }, thresholds("av_stats_ad_viewed", 200) { PelririxStats.onAdViewed() })
        assertEquals(listOf(5, 10, 25, 50).map { "av_stats_ad_clicked_$it" }, thresholds("av_stats_ad_clicked", 60) { PelririxStats.onAdClicked() })
        assertEquals(listOf(5, 10, 20, 50).map { "av_stats_custom_revenue_occurred_$it" },
            thresholds("av_stats_custom_revenue_occurred", 60) { PelririxStats.onCustomRevenueOccurred("shop") })
        // The custom revenue name itself is forwarded on every one of the 60 calls.
        assertEquals(60, eventNames().count { it == "shop" })
    }

    @Test
    fun countersCountEveryCallMadeAtOnce() {
        // The latch holds all 20 threads until each has started, so their 5 calls each overlap.
        val start = CountDownLatch(1)
        val threads = List(20) { Thread { start.await(); repeat(5) { PelririxStats.onAdClicked() } }.apply { start() } }
        start.countDown()
        threads.forEach { it.join() }
        // 20 threads times 5 calls each must leave the stored count at exactly 100.
        assertEquals(100L, StatsUtils.prefs(app).prefs.getLong("ad_click_count", 0L))
        // Threads finish in any order, so threshold names are sorted by their numeric suffix
        // before comparing; each must still fire exactly once.
        assertEquals(listOf(5, 10, 25, 50).map { "av_stats_ad_clicked_$it" }, eventNames().filter { it.startsWith("av_stats_ad_clicked_") }.sortedBy { it.substringAfterLast("_").toInt() })
    }

    @Test
    fun validImpressionsAreForwardedFiveTimesAndInvalidOnesOnlyStored() {
        // 1_500_000 micros become a value of 1.5; precisionType 3 comes out as PRECISE and the
        // platform as gam.
        PelririxStats.dispatchAdImpressionEvent(
            GoogleAdImpressionProvider(1_500_000, "EUR", AdFormat.Banner, "unit-g", precisionType = 3, adSource = "liftoff"))
        val google = params(sent(InternalEventKey.AD_IMPRESSION))
        assertEquals(listOf("gam", "liftoff", "banner", 1.5, "PRECISE"),
            listOf(google.get("ad_platform"), google.get("ad_source"), google.get("ad_format"), google.get("value"), google.get("precision")))
        // One valid impression forwards five analytics events, the first without a suffix and the
        // rest _2 to _5.
        await("five impression events") { eventNames().size == 5 }
        assertEquals(listOf("", "_2", "_3", "_4", "_5").map { "av_ad_impression$it" }, eventNames())
        assertEquals(1.5, bundle("av_ad_impression_5").getDouble("av_revenue"), 0.0)

        // The Applovin network name "AdMob Bidding" is reported as ad_source admob.
        PelririxStats.dispatchAdImpressionEvent(ApplovinImpressionProvider(0.25, AdFormat.Rewarded, "unit-a", "exact", "AdMob Bidding"))
        assertEquals("admob", params(sent(InternalEventKey.AD_IMPRESSION)).getString("ad_source"))
        PelririxStats.dispatchAdImpressionEvent(CustomImpressionProvider(0.5, "USD", adPlatform = "house"))
        assertEquals("house", params(sent(InternalEventKey.AD_IMPRESSION)).getString("ad_platform"))
        PelririxStats.dispatchAdImpressionEvent(0.75, "USD")
        assertEquals(0.75, params(sent(InternalEventKey.AD_IMPRESSION)).getDouble("value"), 0.0)
        // A null platform is sent as an empty ad_platform.
        PelririxStats.dispatchAdImpressionEvent(0.8, "USD", null)
        assertEquals("", params(sent(InternalEventKey.AD_IMPRESSION)).getString("ad_platform"))
        // Five valid impressions so far, five forwarded events each: 25.
        await("twenty-five impression events") { eventNames().size == 25 }

        // Precision type 0, precision "undefined" and a zero value each make an impression
        // invalid.
        PelririxStats.dispatchAdImpressionEvent(GoogleAdImpressionProvider(1_500_000, "EUR", precisionType = 0))
        PelririxStats.dispatchAdImpressionEvent(ApplovinImpressionProvider(0.25, precision = "undefined"))
        PelririxStats.dispatchAdImpressionEvent(0.0, "USD")
        // Each invalid impression yields one av_ad_impression_error, counted whether it already
        // reached the back end or is still stored.
        await("three errors") { backEnd.events.count { it.getString("name") == "av_ad_impression_error" } + stored(app).size == 3 }
        // The three invalid impressions add no forwarded events.
        assertEquals(25, eventNames().size)
    }

    @Test
    fun billingEventsAreForwardedOnlyWhenValid() {
        // 2_990_000 micros give 2.99, and the country is sent as gp-country.
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("gold", "GPA.1", 2_990_000, "EUR", "DE", BillingAction.Purchase))
        val purchase = params(sent(InternalEventKey.AD_PURCHASE))
        assertEquals(listOf("gold", "GPA.1", 2.99, "EUR", "DE"),
            listOf(purchase.get("product_id"), purchase.get("order_id"), purchase.get("value"), purchase.get("currency"), purchase.get("gp-country")))
        assertEquals(2.99, bundle("av_in_app_purchase").getDouble("av_revenue"), 0.0)

        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("vip", "GPA.2", 4_990_000, "USD", action = BillingAction.Subscription))
        sent(InternalEventKey.AD_SUBSCRIPTION)
        assertEquals("GPA.2", bundle("av_in_app_subscription").getString("order_id"))

        // A lowercase currency turns the purchase into an error event; a negative price does the
        // same for a subscription.
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("gold", "GPA.3", 990_000, "eur", action = BillingAction.Purchase))
        sent(InternalEventKey.AD_PURCHASE_ERROR)
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("vip", "GPA.4", -1, "USD", action = BillingAction.Subscription))
        sent(InternalEventKey.AD_SUBSCRIPTION_ERROR)
        // Only the two valid billing events were forwarded.
        assertEquals(listOf("av_in_app_purchase", "av_in_app_subscription"), eventNames())
    }

    @Test
    fun reportPurchaseSendsThePurchaseWithBillingSdkAndCountry() {
        // The stored billing country, not the call, supplies gp-country.
        StatsUtils.prefs(app).putValue("user_billing_country_code", "NL")
        PelririxStats.reportPurchase("""{"orderId":"GPA.5","productId":"gold"}""")
        val update = params(sent(InternalEventKey.PURCHASE_UPDATE))
        assertEquals("1.2.1.216", update.getString("billing-sdk"))
        assertEquals("NL", update.getString("gp-country"))
        // The purchase JSON comes back nested under purchase-update, then purchase.
        assertEquals("GPA.5", update.getJSONObject("purchase-update").getJSONObject("purchase").getString("orderId"))

        // A blank string fails with IllegalArgumentException and malformed JSON with
        // JSONException; after the pause the database is still empty, so neither was stored.
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.reportPurchase(" ") }
        assertThrows(JSONException::class.java) { PelririxStats.reportPurchase("{orderId") }
        Thread.sleep(200)
        assertTrue(stored(app).isEmpty())
    }

    @Test
    fun queuedEventsComeFirstAndRetentionEventsGoOutOnce() {
        // With no listener, forwarded events are held back instead of delivered.
        TestHost.clearCallback()
        PelririxStats.sendFirebaseEvent("early_1")
        PelririxStats.sendFirebaseEvent("early_2", null)
        assertTrue(eventNames().isEmpty())
        val prefs = StatsUtils.prefs(app).prefs
        // Puts the install time 15 days in the past: beyond the 7- and 14-day marks but short of
        // 30.
        prefs.edit().putLong("installed_timestamp_seconds", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)).commit()

        // Attaching the listener delivers the held events first, in order, then the retention
        // events that are due.
        TestHost.listen()
        assertEquals(listOf("early_1", "early_2", "av_stats_retention_7", "av_stats_retention_14"), eventNames())
        // Listening again sends no retention event a second time.
        TestHost.listen()
        // At 31 days only the 30-day event is new.
        prefs.edit().putLong("installed_timestamp_seconds", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)).commit()
        TestHost.listen()
        assertEquals(listOf("early_1", "early_2", "av_stats_retention_7", "av_stats_retention_14", "av_stats_retention_30"), eventNames())
        // A null name and a null listener are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.sendFirebaseEvent(null) }
        assertThrows(IllegalArgumentException::class.java) { PelririxStats.listenToFirebaseEvents(null) }
    }

    @Test
    fun renewalsIapOrdersAndCancellations() {
        // Reads the stored rows on the IO dispatcher as pairs of order id and renew count.
        fun subs() = runBlocking(Dispatchers.IO) { StatsUtils.getAllSubEvents(app).map { it.orderId to it.renewCount } }
        fun iaps() = runBlocking(Dispatchers.IO) { StatsUtils.getAllIapEvents(app).map { it.orderId } }

        StatsUtils.processSubEvent(app, "GPA.1..4")
        // GPA.1..4 stores GPA.1 with renew count 5 and forwards two events: the renewal and the _5
        // threshold.
        await("the renewal") { subs() == listOf("GPA.1" to 5) && eventNames().size == 2 }
        StatsUtils.processSubEvent(app, "GPA.1..4") // the same renewal again: nothing
        StatsUtils.processSubEvent(app, "GPA.2") // not a renewal
        Thread.sleep(300) // each call runs on a coroutine of its own
        StatsUtils.processSubEvent(app, "GPA.1..5")
        // GPA.1..5 raises the count to 6 and forwards only the plain renewal event, with no
        // threshold event beside it.
        await("the renew count updated") { subs() == listOf("GPA.1" to 6) && eventNames().size == 3 }
        assertEquals(listOf("av_stats_subscription_renewed", "av_stats_subscription_renewed_5", "av_stats_subscription_renewed"), eventNames())

        // Each order id is stored once; a repeated or blank id adds no row.
        StatsUtils.insertIapEventFromOrderId(app, "GPA.8")
        StatsUtils.insertIapEventFromOrderId(app, "GPA.9")
        await("two orders") { iaps().size == 2 }
        StatsUtils.insertIapEventFromOrderId(app, "GPA.9") // stored already: nothing
        StatsUtils.insertIapEventFromOrderId(app, " ")
        Thread.sleep(300)
        assertEquals(setOf("GPA.8", "GPA.9"), iaps().toSet())
        assertEquals(2, iaps().size)

        // The lists name the orders still held, so GPA.9 and the GPA.1 subscription, which are
        // missing from them, are deleted and each brings one cancellation event.
        StatsUtils.processCanceledPurchases(app, listOf("GPA.8"), emptyList())
        await("the cancelled ones deleted") { iaps() == listOf("GPA.8") && subs().isEmpty() && eventNames().size == 5 }
        assertEquals(listOf("av_stats_iap_purchase_cancelled", "av_stats_subscription_cancelled"), eventNames().takeLast(2))
    }
}
