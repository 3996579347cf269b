/*
 * Drives PelririxStats.initialise and the work it starts, with TestHost supplying the manifest
 * meta-data, process name, network, WorkManager and process lifecycle, and with a StatsBackEnd
 * recording requests. In the main process with both ids, initialise reaches INITIALISED, sends one
 * config request, enqueues two unique periodic workers and adds one lifecycle observer that stores
 * a DAU on ON_START. A repeat call does none of this again. Another process stays NOT_INITIALISED,
 * and with the cdo ids the state waits until the cdo prefs hold a client id.
 */
package com.pelririx.android.stats

import android.app.Application
import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.installreferrer.InstallReferrerFetcher
import app.installreferrer.ReferrerStateListener
import app.stats.StatsPayloads
import app.stats.jobs.SdkState
import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.TestHost.await
import com.pelririx.android.stats.TestHost.eventNames
import com.pelririx.android.stats.TestHost.stored
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import com.pelririx.android.stats.workers.StatsDispatchWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication
import stubs.StatsBackEnd
import java.util.concurrent.TimeUnit

/**
 * PelririxStats.initialise and what it sets going, with the host part playing the app's device and
 * manifest.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var app: Application
    /**
     * Started in every setUp, so tearDown can always stop it.
     */
    private lateinit var backEnd: StatsBackEnd

    @Before
    fun setUp() {
        app = TestHost.start()
        backEnd = TestHost.backEnd()
        TestHost.listen()
    }

    @After
    fun tearDown() = backEnd.stop()

    /**
     * single() fails unless exactly one work item is registered under the name.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()

    @Test
    fun initialiseInTheMainProcessRequestsConfigSchedulesWorkersAndCountsDaus() {
        TestHost.ids(app)
        PelririxStats.initialise(app)
        assertEquals(SdkState.INITIALISED, PelririxStats.sdkState)

        // Both are awaited: the request being recorded and the sending flag being cleared.
        await("the config request") { backEnd.configRequests.size == 1 && !StatsPayloads.sending }
        val request = backEnd.configRequests[0]
        assertEquals("app-1", request.getString("apid"))
        assertFalse(request.has("referral") || request.has("advid"))
        assertTrue("event_referral_feature_not_supported" in eventNames())

        // The work spec in WorkManager's database holds the repeat interval, which is 8 hours for
        // both workers.
        val specs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        for (name in listOf("quick_config_dispatch_worker", "quick_stats_dispatch_worker")) {
            val info = work(name)
            assertEquals(WorkInfo.State.ENQUEUED, info.state)
            val spec = runBlocking(Dispatchers.IO) { specs.getWorkSpec(info.id.toString())!! }
            assertEquals(TimeUnit.HOURS.toMillis(8), spec.intervalDuration)
        }

        // start removed any earlier observers, so a count of one means initialise added exactly
        // one.
        assertEquals(1, TestHost.processLifecycle().observerCount)
        TestHost.appStarts()
        await("the DAU") { stored(app).size == 1 }
        assertEquals(InternalEventKey.DAU, stored(app)[0].name)

        // The second call adds no observer and sends no second request.
        PelririxStats.initialise(app) // returns at once
        assertEquals(1, TestHost.processLifecycle().observerCount)
        assertEquals(1, backEnd.configRequests.size)
    }

    @Test
    fun aReferrerSetupErrorAnswersWithoutAReferrer() {
        val answers = mutableListOf<String?>()
        val client = InstallReferrerClient.newBuilder(app).build()
        // Only the setup callback is called, with DEVELOPER_ERROR, and the listener answers null
        // once.
        ReferrerStateListener(client, app, { answers.add(it) }, InstallReferrerFetcher())
            .onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR)
        assertEquals(listOf<String?>(null), answers)
    }

    @Test
    fun otherProcessesStayUninitialisedAndRequestsNeedBothIds() {
        TestHost.ids(app)
        ShadowApplication.setProcessName(app.packageName + ":remote")
        PelririxStats.initialise(app)
        assertEquals(SdkState.NOT_INITIALISED, PelririxStats.sdkState)
        // While the SDK is not initialised, dispatching an event throws InitException.
        assertThrows(InitException::class.java) { PelririxStats.dispatchEvent(app, InternalEventKey.DAU) }

        // Empty meta-data, so from here on only ids set in code count.
        TestHost.metaData(app)
        PelririxStats.setApId("app-2")
        // An apid set in code is not enough; buildConfigRequest reports the missing acid.
        val missing = assertThrows(InitException::class.java) { StatsPayloads.buildConfigRequest(app, null, null) }
        assertEquals("Please add acid to manifest or call setAcid()", missing.message)
        PelririxStats.setAcId(app, "account-2")
        assertEquals("account-2", StatsPayloads.buildConfigRequest(app, null, null).getJSONObject("command").getJSONObject("config").getString("acid"))
    }

    @Test
    fun withCdoInitialiseWaitsForTheCdoClientId() {
        // The cdo ids in the manifest make initialise wait for the cdo client id instead of
        // finishing.
        TestHost.ids(app, "com.calldorado.AccountId" to "cdo-account", "com.calldorado.AppId" to "cdo-app")
        PelririxStats.initialise(app)
        assertEquals(SdkState.WAITING_FOR_CDO_ID, PelririxStats.sdkState)

        val cdo = app.getSharedPreferences("cdo_prefs_unsec", Context.MODE_PRIVATE)
        // This cfgGuid leaves the state waiting, while the value set below ends the wait.
        cdo.edit().putString("cfgGuid", "a1-not-yet").apply()
        TestHost.await("the main thread") { true }
        assertEquals(SdkState.WAITING_FOR_CDO_ID, PelririxStats.sdkState)

        cdo.edit().putString("cfgGuid", "b1-cdo-client").apply()
        await("initialisation") { PelririxStats.sdkState == SdkState.INITIALISED }
        val prefs = StatsUtils.prefs(app)
        // The cfgGuid that ended the wait becomes the clid, and the config request carries it.
        assertEquals("b1-cdo-client", prefs.clid)
        assertTrue(prefs.prefs.getBoolean("is_cdo_clid_received", false))
        await("the config request") { backEnd.configRequests.size == 1 }
        assertEquals("b1-cdo-client", backEnd.configRequests[0].getString("clid"))
    }

    @Test
    fun workersSendTheirRequests() {
        TestHost.ids(app)
        val prefs = StatsUtils.prefs(app)
        // Without a cgid the back end answers ret 2, as NetworkTest shows, so one is set first.
        prefs.cgid = "cg-1"
        runBlocking(Dispatchers.IO) { StatsUtils.insertEvent(app, StatsUtils.makeEvent(InternalEventKey.DAU, null)) }

        val manager = WorkManager.getInstance(app)
        // The workers are enqueued once, outside initialise.
        val config = OneTimeWorkRequest.from(ConfigDispatchWorker::class.java)
        val stats = OneTimeWorkRequest.from(StatsDispatchWorker::class.java)
        manager.enqueue(listOf(config, stats))
        await("both workers") {
            listOf(config, stats).all { manager.getWorkInfoById(it.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        }
        await("both requests") { backEnd.configRequests.size == 1 && backEnd.events.size == 1 }
        // The config worker also fetches the referral and advid it lacks, reporting each with its
        // own event.
        await("the missing ids fetched") {
            eventNames().containsAll(listOf("event_referral_from_scheduled_config", "event_avdid_from_scheduled_config"))
        }
    }

    @Test
    fun dausFillTheDaysMissedSinceTheLastOne() {
        val prefs = StatsUtils.prefs(app)
        val day = TimeUnit.DAYS.toMillis(1)
        StatsUtils.addDausIfMissing(app) // none stored yet: one
        await("the first DAU") { stored(app).size == 1 }
        StatsUtils.addDausIfMissing(app) // same day: none

        prefs.setLatestDauTimestamp(System.currentTimeMillis() - day)
        StatsUtils.addDausIfMissing(app) // next day: one
        await("the next day's DAU") { stored(app).size == 2 }

        prefs.setLatestDauTimestamp(System.currentTimeMillis() - 3 * day)
        StatsUtils.addDausIfMissing(app) // three days: one and two synthetic
        await("the synthetic DAUs") { stored(app).size == 5 }
        // The last three are the real DAU followed by the synthetic ones. The synthetic ones carry
        // true in their params and are dated one and two days before the real one.
        val last = stored(app).takeLast(3)
        assertEquals(listOf(false, true, true), last.map { it.optionalParams!!.contains("true") })
        assertEquals(listOf(day, 2 * day), last.drop(1).map { last[0].time - it.time })
        assertTrue(stored(app).all { it.name == InternalEventKey.DAU })
    }
}
