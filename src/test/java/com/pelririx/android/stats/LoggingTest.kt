/*
 * Checks StatsLogger and PelririxStats.isDebug through Robolectric's ShadowLog and the app's files
 * directory. Each test starts from TestHost.start with the log cleared and reads lines under the
 * tag Pelririx as (priority, message) pairs. Debug file writing is turned off after every test, so
 * a later test writes no file. The file test reads the file back through await rather than right
 * after writeLog.
 */
package com.pelririx.android.stats

import android.app.Application
import android.util.Log
import com.pelririx.android.stats.TestHost.await
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.logging.StatsLogger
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File

/**
 * The library's logging: the debug system property, the debug log file and long messages.
 */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = TestHost.start()
        // Cleared so only lines logged by the test itself are counted.
        ShadowLog.clear()
    }

    @After
    fun tearDown() = PelririxStats.enableDebugFileWriting(app, false)

    private fun logged() = ShadowLog.getLogsForTag("Pelririx").map { it.type to it.msg }

    @Test
    fun theDebugPropertySwitchesDebugLinesWhileErrorsAreAlwaysWritten() {
        // A process name other than the package name makes initialise stop early, which gives the
        // debug line checked below.
        ShadowApplication.setProcessName("${app.packageName}:other")
        // A debug line (not the main process) and an error (no meta-data for the apid).
        fun initialiseAndReadTheApid(): List<Int> {
            // Cleared on each call so the list holds only that call's lines.
            ShadowLog.clear()
            PelririxStats.initialise(app)
            assertThrows(InitException::class.java) { StatsUtils.prefs(app).apid }
            return logged().map { it.first }
        }
        assertFalse(PelririxStats.isDebug())
        assertEquals(listOf(Log.ERROR), initialiseAndReadTheApid())

        // The value one switches debug on, and the empty value set below switches it off.
        ShadowSystemProperties.override("debug.com.pelririx.android.stats", "one")
        assertTrue(PelririxStats.isDebug())
        assertEquals(listOf(Log.DEBUG, Log.ERROR), initialiseAndReadTheApid())
        assertEquals("Not main process, returning", logged().first().second)

        ShadowSystemProperties.override("debug.com.pelririx.android.stats", "")
        assertFalse(PelririxStats.isDebug())
    }

    @Test
    fun theLogFileAppendsUnderItsIndexHeaderThenRewritesCyclically() {
        PelririxStats.enableDebugFileWriting(app, true)
        val file = File(app.filesDir, "stats-log.txt")
        // The file is rewritten in place, so it is read until the whole expected content is there.
        fun log(message: String, until: (List<String>) -> Boolean): List<String> {
            var lines = emptyList<String>()
            StatsLogger.writeLog(Log.ERROR, message)
            // The lines come from the read that met the condition, so a later rewrite cannot
            // change what is returned.
            await("$message in the file") { file.exists() && until(file.readLines().also { lines = it }) }
            return lines
        }
        // Only the ending is compared, so whatever the logger writes before the tag is not
        // checked.
        fun List<String>.holds(index: Int, message: String) = size > index && get(index).endsWith("; Tag: Pelririx; Message: $message")
        fun List<String>.holdsAnywhere(message: String) = indices.any { holds(it, message) }
        log("first") { it.holds(1, "first") }
        val appended = log("second") { it.holds(2, "second") }
        // While the file is not full, entries are appended below the header, which stays at 1.
        assertEquals(listOf("line-index=1"), appended.take(1))
        assertTrue(appended.holds(1, "first"))
        assertEquals(3, appended.size)

        // A full file: the header and 1000 entries, the next one to be overwritten at 1000.
        file.writeText((listOf("line-index=1000") + (1..1000).map { "old $it" }).joinToString("\n", postfix = "\n"))
        // Once the file is full, the entry replaces the line the header names and the header moves
        // on, wrapping from 1000 to 1, so the file keeps 1001 lines.
        val wrapped = log("newest") { it.holds(1000, "newest") }
        assertEquals(listOf("line-index=1", "old 1"), wrapped.take(2))
        assertEquals(listOf("old 999", wrapped[1000]), wrapped.drop(999))

        val next = log("next") { it.holds(1, "next") && it.holds(1000, "newest") }
        assertEquals("line-index=2", next[0])
        assertEquals(listOf("old 2") + wrapped.subList(3, 1001), next.drop(2))

        // Entries logged in quick succession are each kept, under one index header.
        val burst = (1..10).map { "burst $it" }
        burst.forEach { StatsLogger.writeLog(Log.ERROR, it) }
        await("the burst in the file") { file.readLines().let { lines -> burst.all { lines.holdsAnywhere(it) } } }
        assertEquals("line-index=12", file.readLines()[0])
    }

    @Test
    fun aMessageOverTheLimitIsLoggedInNumberedChunks() {
        // A 3500-character message still goes out as one line.
        StatsLogger.writeLog(Log.WARN, "a".repeat(3500))
        assertEquals(listOf(Log.WARN to "a".repeat(3500)), logged())

        ShadowLog.clear()
        // A 7200-character message splits into 3500-character chunks labelled 0 of 2 to 2 of 2,
        // the count being the last index. Each chunk ends with a newline, and every chunk after
        // the first also starts with one.
        StatsLogger.writeLog(Log.WARN, "a".repeat(3500) + "b".repeat(3500) + "c".repeat(200))
        assertEquals(
            listOf("chunk 0 of 2: " + "a".repeat(3500), "chunk 1 of 2: \n" + "b".repeat(3500), "chunk 2 of 2: \n" + "c".repeat(200))
                .map { Log.WARN to it + "\n" },
            logged()
        )
    }
}
