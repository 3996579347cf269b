package com.pelririx.android.stats

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.stats.HttpRequestRunner
import app.stats.StatsPayloads
import app.stats.jobs.SdkState
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AndroidKeyStoreStub
import stubs.StatsBackEnd
import java.util.Collections

/**
 * The host part for the tests: what an app's device would give (the keystore), and a fresh start
 * of the library's process-wide singletons, which Robolectric keeps from one test to the next.
 */
object TestHost {
    fun start(): Application {
        AndroidKeyStoreStub.register()
        clear(StatsUtils, "dbInstance", "localPrefs")
        clear(PelririxStats, "firebaseEventCallback")
        (field(PelririxStats, "earlyFirebaseEventsList").get(PelririxStats) as MutableList<*>).clear()
        firebaseEvents.clear()
        PelririxStats.sdkState = SdkState.NOT_INITIALISED
        StatsPayloads.sending = false
        StatsPayloads.enabled = false
        val app = ApplicationProvider.getApplicationContext<Application>()
        PelririxStats.appContext = app
        ShadowApplication.setProcessName(app.packageName)
        network(app, NetworkCapabilities.TRANSPORT_WIFI)
        // What an app's merged manifest starts: WorkManager, and the process lifecycle, here with
        // no observers left from an earlier test and not yet started.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { field(WorkManagerImpl::class.java, it).set(null, null) }
        WorkManager.initialize(app, Configuration.Builder().build())
        val lifecycle = processLifecycle()
        (field(lifecycle, "observerMap").get(lifecycle) as Iterable<Map.Entry<LifecycleObserver, *>>)
            .map { it.key }.forEach(lifecycle::removeObserver)
        lifecycle.currentState = Lifecycle.State.CREATED
        return app
    }

    /** The device's active network, with these transports (none: no usable network). */
    fun network(app: Application, vararg transports: Int) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun processLifecycle() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    /** The app comes to the foreground, as ProcessLifecycleOwner reports it. */
    fun appStarts() = processLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START)

    /** The app's manifest meta-data. */
    fun metaData(app: Application, vararg entries: Pair<String, String>) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { entries.forEach { (key, value) -> putString(key, value) } }
    }

    /** The app's manifest meta-data with both of the library's ids, and any [more] entries. */
    fun ids(app: Application, vararg more: Pair<String, String>) =
        metaData(app, "com.pelririx.android.apid" to "app-1", "com.pelririx.android.acid" to "account-1", *more)

    /** The events in the database, read on Dispatchers.IO since Room refuses the main thread. */
    fun stored(app: Application): List<Event> = runBlocking(Dispatchers.IO) { StatsUtils.getEvents(app) }

    /** The analytics events the library forwarded, in order, once [listen] has run. */
    val firebaseEvents: MutableList<Pair<String, Bundle>> = Collections.synchronizedList(mutableListOf())

    fun clearCallback() = clear(PelririxStats, "firebaseEventCallback")

    fun listen() = PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents.add(name to bundle) }

    fun eventNames() = synchronized(firebaseEvents) { firebaseEvents.map { it.first } }

    /** Starts a stand-in back end and points the library's requests at it (or at [base]). */
    fun backEnd(backEnd: StatsBackEnd = StatsBackEnd(), base: String? = null) = backEnd.start().also {
        System.setProperty(HttpRequestRunner.SERVER_PROPERTY, base ?: it.url)
    }

    /** Runs the main looper until the condition holds, for 10 seconds at the most. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun field(owner: Any, name: String) =
        (owner as? Class<*> ?: owner.javaClass).getDeclaredField(name).apply { isAccessible = true }

    private fun clear(owner: Any, vararg names: String) = names.forEach { field(owner, it).set(owner, null) }
}
