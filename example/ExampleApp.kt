/*
 * The example: one short app run around the library. Robolectric is the Android host here, so the
 * example runs under its runner (the README's start command, `mvn -B test -Dtest=ExampleApp`); it
 * is not one of the tests and asserts nothing. It plays the app's part: the device (the keystore
 * stand-in), the app's merged manifest (WorkManager, the ids as meta-data) and the app's calls,
 * against the stand-in back end on this machine.
 */
package example

import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdFormat
import com.pelririx.android.stats.ads.GoogleAdImpressionProvider
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub
import stubs.StatsBackEnd

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        AndroidKeyStoreStub.register()
        val backEnd = StatsBackEnd().start()
        System.setProperty("pelririx.stats.server", backEnd.url)
        val app = ApplicationProvider.getApplicationContext<Application>()
        WorkManager.initialize(app, Configuration.Builder().build())
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
            putString("com.pelririx.android.apid", "example-app")
            putString("com.pelririx.android.acid", "example-account")
        }

        PelririxStats.initialise(app)
        PelririxStats.listenToFirebaseEvents { name, bundle -> println("analytics event: $name $bundle") }
        waitFor { StatsUtils.prefs(app).cgid.isNotBlank() }

        PelririxStats.dispatchEvent(app, InternalEventKey.PURCHASE_CURRENT, mapOf("sku" to "gold"))
        PelririxStats.dispatchAdViewedEvent("home-banner")
        PelririxStats.dispatchCustomRevenueEvent("COINS", 4.99, "EUR")
        PelririxStats.dispatchAdImpressionEvent(GoogleAdImpressionProvider(1_250_000, "USD", AdFormat.Banner, "home-banner", 3))
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("gold", "GPA.1234", 2_990_000, "EUR", "DE", BillingAction.Purchase))

        // The work is done when all five events are either at the back end or stored, and no
        // request is in flight for a while.
        fun stored() = runBlocking(Dispatchers.IO) { StatsUtils.getEvents(app) }
        waitFor { backEnd.events.size + stored().size >= 5 }
        var quiet = 0
        waitFor { if (stored().size + backEnd.events.size == 5) quiet++ else quiet = 0; quiet > 25 }

        println("back end: ${backEnd.configRequests.size} config request(s), cgid ${StatsUtils.prefs(app).cgid}")
        backEnd.events.forEach { println("back end received: ${it.getString("name")} ${it.optJSONObject("optional-params") ?: ""}") }
        stored().forEach { println("left in the database (for the next stats request): ${it.name.printableName} ${it.optionalParams}") }
        backEnd.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
