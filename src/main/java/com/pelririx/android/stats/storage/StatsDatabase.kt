/*
 * Declares the Room database that holds the Event, SubEvent and IapEvent tables and exposes one
 * DAO per table. Room generates the implementation.
 */
package com.pelririx.android.stats.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.events.SubEvent
import quickstats.prefs.EventDaoApi
import quickstats.prefs.IapEventDaoApi
import quickstats.prefs.SubEventDaoApi

@Database(
    entities = [Event::class, SubEvent::class, IapEvent::class],
    version = 4
)
abstract class StatsDatabase : RoomDatabase() {

    abstract fun eventStore(): EventDaoApi

    abstract fun subEventStore(): SubEventDaoApi

    abstract fun iapEventStore(): IapEventDaoApi
}
