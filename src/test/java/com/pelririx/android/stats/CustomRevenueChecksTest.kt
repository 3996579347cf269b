/*
 * Checks the argument rules of dispatchCustomRevenueEvent and how subscription order ids are split
 * into a base id and a renewal count. Each test begins with TestHost.start. The first test sets
 * sdkState by hand, so the argument checks run without a full initialise.
 */
package com.pelririx.android.stats

import app.stats.jobs.SdkState
import com.pelririx.android.stats.exceptions.InitException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomRevenueChecksTest {
    @Before
    fun setUp() {
        TestHost.start()
    }

    /**
     * Returns the IllegalArgumentException message so each case is matched on its exact text; any
     * other exception, or none, fails the test.
     */
    private fun rejected(call: () -> Unit): String =
        assertThrows(IllegalArgumentException::class.java) { call() }.message!!

    @Test
    fun customRevenueChecksRunInOrderBeforeAnythingIsStored() {
        // While the state still rejects the call, it fails with InitException before any argument
        // is looked at.
        assertThrows(InitException::class.java) { PelririxStats.dispatchCustomRevenueEvent("SHOP") }
        PelririxStats.sdkState = SdkState.INITIALISED

        // A null name and an empty name give different messages.
        assertEquals("EventName is null", rejected { PelririxStats.dispatchCustomRevenueEvent(null) })
        assertEquals("Event name should not be null or blank",
            rejected { PelririxStats.dispatchCustomRevenueEvent("", 1.0, "EUR") })
        // A 256-character name made only of valid letters draws the length message.
        assertEquals("Event name should not be longer then 256 chars",
            rejected { PelririxStats.dispatchCustomRevenueEvent("A".repeat(256)) })
        assertEquals("Event currency should is null or blank",
            rejected { PelririxStats.dispatchCustomRevenueEvent("SHOP", 1.0, " ") })
        assertEquals("Event currency should be 3 letters!",
            rejected { PelririxStats.dispatchCustomRevenueEvent("SHOP", 1.0, "EURO") })
        // Lowercase eur has three letters, so it passes the length check and fails the currency
        // lookup; CurrencyCodes holds uppercase codes.
        assertEquals("Unknown currency, please use a valid currency!",
            rejected { PelririxStats.dispatchCustomRevenueEvent("SHOP", 1.0, "eur") })
        assertEquals("Event value is null or not a number",
            rejected { PelririxStats.dispatchCustomRevenueEvent("SHOP", Double.NaN, "EUR") })
        // The name is checked before the currency, and the currency before the value.
        assertEquals("Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)",
            rejected { PelririxStats.dispatchCustomRevenueEvent("SHOP!", Double.NaN, "??") })
    }

    @Test
    fun orderIdsEndingInDotDotNAreRenewals() {
        // An id ending in ".." and a non-number is kept whole, with renewCount 0.
        assertEquals(Pair("GPA.7..x", 0), StatsUtils.makeSubEventFromOrderId("GPA.7..x").let { it.orderId to it.renewCount })
        // In GPA.7..4 the part after the last ".." is 4, so the base is GPA.7 and renewCount is 4
        // + 1 = 5.
        assertEquals(Pair("GPA.7", 5), StatsUtils.makeSubEventFromOrderId("GPA.7..4").let { it.orderId to it.renewCount })
        // Only the last ".." splits: GPA.7..1..2 gives base GPA.7..1 and renewCount 2 + 1 = 3.
        assertEquals(Pair("GPA.7..1", 3), StatsUtils.makeSubEventFromOrderId("GPA.7..1..2").let { it.orderId to it.renewCount })
    }
}
