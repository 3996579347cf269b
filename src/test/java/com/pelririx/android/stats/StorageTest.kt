/*
 * Checks the database calls of StatsUtils for events, sub events and IAP orders, with each test
 * running its body on Dispatchers.IO through io. Events come back in insertion order, at most as
 * many as the log_batch pref allows, and are deleted by the rows passed. Sub events and IAP orders
 * are keyed by order id, and a second insert for an id already stored leaves the first row
 * unchanged.
 */
package com.pelririx.android.stats

import android.app.Application
import app.stats.tasks.IapEventInsertTask
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.SubEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Room database behind events, subscriptions and IAP orders, through StatsUtils. Room refuses
 * the main thread, so each test runs on Dispatchers.IO.
 */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = TestHost.start()
        // The result is not used; getEvents takes its batch size from these prefs.
        StatsUtils.prefs(app)
    }

    /**
     * runBlocking keeps each test synchronous while Room runs off the main thread.
     */
    private fun io(block: suspend () -> Unit) = runBlocking(Dispatchers.IO) { block() }

    /**
     * Each number gets its own adunit, so stored rows can be told apart.
     */
    private fun event(n: Int) = StatsUtils.makeEvent(InternalEventKey.AD_VIEWED, mapOf("adunit" to "unit-$n"))

    @Test
    fun eventsAreStoredReadAndDeletedByEventId() = io {
        assertTrue(StatsUtils.isDbEmpty(app))
        val first = event(1)
        StatsUtils.insertEvent(app, first)
        StatsUtils.insertEvents(app, listOf(event(2), event(3)))
        assertFalse(StatsUtils.isDbEmpty(app))

        val stored = StatsUtils.getEvents(app)
        // The first row keeps the eventId that makeEvent gave it.
        assertEquals(listOf(first.eventId, stored[1].eventId, stored[2].eventId), stored.map { it.eventId })
        assertEquals(InternalEventKey.AD_VIEWED, stored[0].name)
        // Parameters are stored as a JSON string.
        assertEquals("{\"adunit\":\"unit-1\"}", stored[0].optionalParams)
        // The row id is assigned on insert.
        assertTrue(stored[0].id > 0)

        StatsUtils.deleteEvents(app, stored.subList(0, 2))
        assertEquals(listOf(stored[2].eventId), StatsUtils.getEvents(app).map { it.eventId })
    }

    @Test
    fun getEventsReadsAtMostTheStoredBatchSize() = io {
        StatsUtils.insertEvents(app, (1..60).map { event(it) })
        // With no log_batch stored, 50 of the 60 events are read.
        assertEquals(50, StatsUtils.getEvents(app).size)
        StatsUtils.prefs(app).putValue("log_batch", 20)
        assertEquals(20, StatsUtils.getEvents(app).size)
    }

    @Test
    fun subEventsKeepOneRowPerOrderId() = io {
        StatsUtils.insertSubEvent(app, SubEvent(orderId = "GPA.1", renewCount = 1))
        // A second insert for GPA.1 keeps renewCount 1, not 7.
        StatsUtils.insertSubEvent(app, SubEvent(orderId = "GPA.1", renewCount = 7))
        StatsUtils.insertSubEvent(app, SubEvent(orderId = "GPA.2", renewCount = 2))
        assertEquals(listOf("GPA.1" to 1, "GPA.2" to 2), StatsUtils.getAllSubEvents(app).map { it.orderId to it.renewCount })

        StatsUtils.updateSubEvent(app, "GPA.1", 3)
        assertEquals(3, StatsUtils.getSubEvent(app, "GPA.1")!!.renewCount)
        // Updating GPA.1 leaves GPA.2 at 2.
        assertEquals(2, StatsUtils.getSubEvent(app, "GPA.2")!!.renewCount)

        StatsUtils.deleteSubEvent(app, "GPA.1")
        assertNull(StatsUtils.getSubEvent(app, "GPA.1"))
        assertEquals(listOf("GPA.2"), StatsUtils.getAllSubEvents(app).map { it.orderId })
    }

    @Test
    fun iapEventsAreInsertedOnlyWhenAbsent() = io {
        IapEventInsertTask(app, "GPA.9").run()
        // Running the task again for GPA.9 adds no row.
        IapEventInsertTask(app, "GPA.9").run()
        IapEventInsertTask(app, "GPA.8").run()
        assertEquals(listOf("GPA.9", "GPA.8"), StatsUtils.getAllIapEvents(app).map { it.orderId })

        StatsUtils.deleteIapEvent(app, "GPA.9")
        assertEquals(listOf("GPA.8"), StatsUtils.getAllIapEvents(app).map { it.orderId })
    }
}
