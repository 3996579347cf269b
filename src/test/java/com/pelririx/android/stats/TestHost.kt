package com.pelririx.android.stats

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.stats.StatsPayloads
import app.stats.jobs.SdkState
import stubs.AndroidKeyStoreStub

/**
 * The host part for the tests: what an app's device would give (the keystore), and a fresh start
 * of the library's process-wide singletons, which Robolectric keeps from one test to the next.
 */
object TestHost {
    fun start(): Application {
        AndroidKeyStoreStub.register()
        clear(StatsUtils, "dbInstance", "localPrefs")
        clear(PelririxStats, "firebaseEventCallback")
        PelririxStats.sdkState = SdkState.NOT_INITIALISED
        StatsPayloads.sending = false
        StatsPayloads.enabled = false
        return ApplicationProvider.getApplicationContext<Application>().also {
            PelririxStats.appContext = it
        }
    }

    private fun clear(owner: Any, vararg names: String) = names.forEach {
        owner.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(owner, null)
    }
}
