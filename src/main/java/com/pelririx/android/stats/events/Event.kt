/*
 * Keeps one recorded stats event as a Room row and turns it into JSON. The secondary constructor
 * passes id 0, so Room's autoGenerate assigns the key on insert, and asJson picks one of two
 * writers by whether optionalParams holds text.
 */
package com.pelririx.android.stats.events

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import app.stats.core.EventBaseFieldsWriter
import app.stats.core.EventFieldsWriter

import app.stats.JsonBuilder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

@Entity
data class Event(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "event_name") val name: InternalEventKey,
    @ColumnInfo(name = "event_id") val eventId: String?,
    @ColumnInfo(name = "time") val time: Long,
    @ColumnInfo(name = "cgid") val cgid: String?,
    @ColumnInfo(name = "optional_params") var optionalParams: String? = null
) {

    /**
     * Takes non-null eventId and cgid, even though the stored columns allow null.
     */
    constructor(
        name: InternalEventKey,
        eventId: String,
        time: Long,
        cgid: String,
        optionalParams: String? = null
    ) : this(0, name, eventId, time, cgid, optionalParams)

    /**
     * Formats the argument, not this event's own time, as a UTC time of day, so 0 gives
     * 00:00:00.000 and the date is dropped.
     */
    fun getPrettyTime(time: Long): String {
        val date = Date(time)
        val format = SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    fun asJson(): JSONObject {
        // Optional params are only written when present and not blank
        val json = JsonBuilder()
        if (optionalParams.isNullOrBlank()) {
            EventBaseFieldsWriter(this).invoke(json)
        } else {
            EventFieldsWriter(this).invoke(json)
        }
        return json
    }
}
