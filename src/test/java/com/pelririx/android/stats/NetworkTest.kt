/*
 * Runs the config and stats requests of StatsUtils against a StatsBackEnd started on this machine,
 * whose address TestHost.backEnd puts in the server system property. Each test sets the apid and
 * acid in prefs and collects the forwarded analytics events. It then checks what the requests
 * carried, what the answers left in prefs and the database, and which events came out. config()
 * and stats() wait until StatsPayloads.sending and StatsPayloads.enabled are false again, and the
 * failure tests check that each kind of failure clears them too.
 */
package com.pelririx.android.stats

import android.app.Application
import app.stats.HttpResponse
import app.stats.JsonBuilder
import app.stats.StatsPayloads
import app.stats.tasks.ConfigResponseHandler
import app.stats.tasks.StatsRequestCallback
import com.pelririx.android.stats.TestHost.await
import com.pelririx.android.stats.TestHost.eventNames
import com.pelririx.android.stats.TestHost.stored
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StatsBackEnd

/**
 * The config and stats round trips against the stand-in back end on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private lateinit var app: Application
    private lateinit var prefs: quickstats.prefs.QuickStatsPrefs
    /**
     * Nullable so tearDown stops a back end only when the test started one.
     */
    private var backEnd: StatsBackEnd? = null

    @Before
    fun setUp() {
        app = TestHost.start()
        prefs = StatsUtils.prefs(app)
        prefs.setApid("app-1")
        prefs.setAcid("account-1")
        TestHost.listen()
    }

    @After
    fun tearDown() {
        backEnd?.stop()
    }

    private fun config() {
        StatsUtils.sendConfigRequest(app)
        await("the config answer") { !StatsPayloads.sending }
    }

    private fun stats() {
        StatsUtils.sendStatsRequest(app)
        await("the stats answer") { !StatsPayloads.enabled }
    }

    /**
     * Room refuses the main thread, so the inserts run on Dispatchers.IO; each event is a DAU with
     * no parameters.
     */
    private fun store(count: Int) = runBlocking(Dispatchers.IO) {
        StatsUtils.insertEvents(app, (1..count).map { StatsUtils.makeEvent(InternalEventKey.DAU, null) })
    }

    @Test
    fun configAnswerSetsTheCgidThatTheNextStatsRequestCarries() {
        // Sets a log batch of 2 and a config interval of 3 hours, which the config answer should
        // store in prefs.
        backEnd = TestHost.backEnd(StatsBackEnd(logBatch = 2, configIntervalHours = 3))
        config()
        // The second request must carry the cgid, so the first answer's event is awaited before
        // that request is sent.
        await("the first config event") { "first_config_received" in eventNames() }
        config()

        val sent = backEnd!!.configRequests
        assertEquals(2, sent.size)
        assertEquals(app.packageName, sent[0].getString("package"))
        assertEquals(prefs.clid, sent[0].getString("clid"))
        assertTrue(prefs.cgid.startsWith("cg-"))
        assertEquals(prefs.cgid, sent[1].getString("cgid"))
        assertEquals(2, prefs.prefs.getInt("log_batch", 0))
        assertEquals(3, prefs.prefs.getInt("config_request_interval", 0))
        // Each first_config event appears once, although two requests went out.
        assertEquals(listOf("first_config_requested", "first_config_received"), eventNames())

        store(3)
        stats()
        // With log_batch 2, only two of the three events are sent and deleted, leaving one.
        await("the sent events deleted") { stored(app).size == 1 }
        assertEquals(2, backEnd!!.events.size)
        assertEquals(prefs.cgid, backEnd!!.events[0].getString("cgid"))
        // events_received counts the two events sent, and ret 0 is kept as the last stats answer.
        assertEquals(2, prefs.prefs.getInt("events_received", 0))
        assertEquals(0, prefs.prefs.getInt("last_ret_value_stats", -1))
    }

    @Test
    fun withoutANetworkNothingIsSent() {
        backEnd = TestHost.backEnd()
        prefs.cgid = "cg-1"
        store(1)
        // Bluetooth as the only transport counts as no usable network, so neither request starts
        // and both flags stay false.
        TestHost.network(app, android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH)
        StatsUtils.sendConfigRequest(app)
        StatsUtils.sendStatsRequest(app)
        assertFalse(StatsPayloads.sending || StatsPayloads.enabled)
        // Gives any request that did start time to reach the back end before the check that none
        // arrived.
        Thread.sleep(200)
        assertTrue(backEnd!!.configRequests.isEmpty() && backEnd!!.events.isEmpty())
        assertEquals(1, stored(app).size)
    }

    @Test
    fun statsSendsTheStoredEventsAndDeletesThemOnRetZero() {
        backEnd = TestHost.backEnd()
        prefs.cgid = "cg-1"
        store(3)
        val ids = stored(app).map { it.eventId }

        stats()
        // The events are deleted after the ret 0 answer, so their absence is awaited.
        await("the sent events deleted") { stored(app).isEmpty() }
        assertEquals(ids, backEnd!!.events.map { it.getString("id") })
        assertEquals("dau", backEnd!!.events[0].getString("name"))
    }

    @Test
    fun statsFailuresKeepTheEventsAndClearTheFlag() {
        backEnd = TestHost.backEnd()
        store(2)
        stats() // no cgid yet: the back end answers ret 2
        assertEquals(listOf("event_failed_parsing"), eventNames())
        // The code field carries the ret value of the answer.
        assertEquals(2, TestHost.firebaseEvents[0].second.getInt("code"))

        prefs.cgid = "cg-1"
        // Requests now go to a path the back end does not serve, so it answers 404, and the failed
        // request keeps both events.
        TestHost.backEnd(StatsBackEnd(), base = backEnd!!.url + "/nowhere")
        stats()
        assertEquals("event_http_failure", eventNames().last())
        assertEquals(404, TestHost.firebaseEvents.last().second.getInt("code"))
        assertEquals(2, stored(app).size)
        assertTrue(backEnd!!.events.isEmpty())

        // An error page that is not JSON is an HTTP failure too.
        StatsPayloads.enabled = true
        // A 502 answer with an HTML body is passed straight to the callback, with no network
        // involved.
        StatsRequestCallback(app, JsonBuilder()).onSuccess(HttpResponse("<html>Bad gateway</html>".toByteArray(), 502, "Bad Gateway", emptyMap()))
        assertFalse(StatsPayloads.enabled)
        assertEquals(502, TestHost.firebaseEvents.last().second.getInt("code"))
    }

    @Test
    fun configFailuresSendTheirEventsAndClearTheFlag() {
        // Nothing listens on port 1 here, so the request fails with an IO error before any answer.
        backEnd = TestHost.backEnd(base = "http://127.0.0.1:1")
        config() // nothing listens there: an IO failure
        assertEquals(listOf("first_config_requested", "event_initial_config_request_failure", "event_http_failure"), eventNames())

        TestHost.backEnd(StatsBackEnd(), base = backEnd!!.url + "/nowhere").also { backEnd = it }
        config()
        await("the first config event") { "first_config_received" in eventNames() }
        // Events 0 to 2 came from the first request; event 4 is the HTTP failure of the 404
        // answer.
        assertEquals(404, TestHost.firebaseEvents[4].second.getInt("code"))
        assertEquals("event_http_failure", eventNames()[4])

        val handler = ConfigResponseHandler(app)
        fun answer(body: String) = HttpResponse(body.toByteArray(), 200, "OK", emptyMap())
        // Cleared so the three parse failures below sit at indexes 0 to 2.
        TestHost.firebaseEvents.clear()
        // Set before each call so the check after it shows that the handler cleared it.
        StatsPayloads.sending = true
        // An answer with ret 5 is kept as the last config ret value and reported as a parse
        // failure.
        handler.onSuccess(answer("""{"command":{"config":{"ret":5}}}"""))
        assertFalse(StatsPayloads.sending)
        assertEquals(5, prefs.prefs.getInt("last_ret_value_config", 0))
        StatsPayloads.sending = true
        handler.onSuccess(answer("{}"))
        assertFalse(StatsPayloads.sending)
        StatsPayloads.sending = true
        handler.onSuccess(answer("<html>Service unavailable</html>"))
        assertFalse(StatsPayloads.sending)
        assertEquals(List(3) { "event_failed_parsing" }, eventNames())
        assertEquals("config", TestHost.firebaseEvents[1].second.getString("type"))
        // None of these answers set a cgid.
        assertTrue(prefs.cgid.isBlank())
    }
}
