package com.pelririx.android.stats.logging

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object StatsLogger {

    interface LogInterceptor {
        fun onLog(level: Int, tag: String, message: String, error: Throwable? = null)
    }

    private var fileWritingEnabled: Boolean = false
    /**
     * Must be set by enableFileWriting before fileWritingEnabled is true, otherwise the lateinit
     * access throws.
     */
    private lateinit var context: WeakReference<Context>

    /** Each file write reads and rewrites the whole file, so one runs at a time. */
    private val fileMutex = Mutex()

    private const val FILE_NAME = "stats-log.txt"
    private const val MAX_FILE_LOG_LINES = 1000

    private const val SYSTEM_PROP_NAME = "android.os.SystemProperties"

    // Cmd to assign value: adb shell setprop debug.com.pelririx.android.stats one
    private const val PELRIRIX_STATS_SYSTEM_PROP_KEY = "debug.com.pelririx.android.stats"

    private val logcatLogger = object : LogInterceptor {
        private fun printLog(level: Int, tag: String, message: String, error: Throwable?) {
            // Levels outside VERBOSE..ERROR are not printed to logcat, but can still reach the
            // file below.
            when (level) {
                Log.VERBOSE -> Log.v(tag, message, error)
                Log.DEBUG -> Log.d(tag, message, error)
                Log.INFO -> Log.i(tag, message, error)
                Log.WARN -> Log.w(tag, message, error)
                Log.ERROR -> Log.e(tag, message, error)
            }

            // File writing uses java.nio.file, which needs API 26 (O); older devices only get
            // logcat output.
            if (fileWritingEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Each log line starts its own IO coroutine, so file entries from close calls may
                // be written in any order.
                CoroutineScope(Dispatchers.IO).launch {
                    fileMutex.withLock { writeToFile(tag, message) }
                }
            }
        }

        override fun onLog(level: Int, tag: String, message: String, error: Throwable?) {
            // Split long messages into chunks of MESSAGE_CHAR_LIMIT characters
            if (message.length > MESSAGE_CHAR_LIMIT) {
                val size = message.length
                val chunkCount: Int = size / MESSAGE_CHAR_LIMIT     // integer division
                // Runs chunkCount + 1 times. Example: 7200 chars gives chunkCount 2, so chunks
                // cover 0..3500, 3500..7000 and 7000..7200; an exact multiple such as 7000 leaves
                // the last chunk empty.
                for (i in 0..chunkCount) {
                    val max = MESSAGE_CHAR_LIMIT * (i + 1)
                    val chunkMessage = StringBuilder("chunk $i of $chunkCount: ${if (i == 0) "" else "\n"}")
                    // The final chunk takes the rest of the message, since its end would pass the
                    // message length.
                    if (max >= message.length) {
                        chunkMessage.append(message.substring(MESSAGE_CHAR_LIMIT * i))
                    } else {
                        chunkMessage.append(message.substring(MESSAGE_CHAR_LIMIT * i, max))
                    }
                    chunkMessage.append("\n")
                    printLog(level, tag, chunkMessage.toString(), error)
                }
            } else {
                printLog(level, tag, message, error)
            }
        }
    }

    private fun getSystemStatsDebugProperty() = try {
        val systemProperties = Class.forName(SYSTEM_PROP_NAME)
        val get = systemProperties.getMethod("get", String::class.java)
        get.invoke(null, PELRIRIX_STATS_SYSTEM_PROP_KEY) as String
    } catch (e: Exception) {
        null.also { loge(e) { e.message ?: "getSystemStatsDebugProperty: exception" } }
    }?.let {
        // treat empty properties as false
        it.isEmpty() == false
    } ?: false

    var enableFixedTagName = false

    private const val TAG_CHAR_LIMIT = 23
    private const val MESSAGE_CHAR_LIMIT = 3500

    /**
     * Wraps back to 1, not 0, because index 0 is the header line. Example: 1000 gives 1, 7 gives
     * 8.
     */
    private fun nextLineIndex(index: Int) = if (index >= MAX_FILE_LOG_LINES) 1 else index + 1

    @RequiresApi(Build.VERSION_CODES.O)
    private suspend fun writeToFile(tag: String, msg: String) {
        if (!fileWritingEnabled) {
            Log.w("writeToFile", "Filewriting not enabled")
            return
        }

        // The context is held weakly; if it was collected, the entry is dropped instead of
        // written.
        val contextInstance = context.get()
        if (contextInstance == null) {
            Log.w("writeToFile", "Context is null")
            return
        }

        val date = Date(System.currentTimeMillis())
        val dateFormat = SimpleDateFormat("dd/MM-yyyy HH:mm:ss:SSS", Locale.ENGLISH).format(date)

        try {

            val path = Paths.get("${contextInstance.filesDir}/$FILE_NAME")
            // file format: each line has: <date>; Tag: <tag>; Message: <message>\n
            val newEntry = (dateFormat + "; Tag: " + tag + "; Message: " + msg) + '\n'
            val prefix = "line-index="
            val fileExists = Files.exists(path)
            if (!fileExists) {
                val firstLine = "${prefix}1" + "\n"
                path.writeText(firstLine, Charsets.UTF_8, StandardOpenOption.CREATE)  // does NOT create folder (throws NoSuchFileException) if not exists
            }

            val content = Files.readAllLines(path, Charsets.UTF_8).toMutableList()

            // Until the file holds more than 1000 lines (header included), entries are only
            // appended; the cyclic rewrite starts after that.
            if (content.size <= MAX_FILE_LOG_LINES) {
                path.writeText(newEntry, Charsets.UTF_8, StandardOpenOption.APPEND)
                return
            }

            // first line contains the cyclic index to write at
            val lineIndexStr = content.first()
            // The first line holds "line-index=N"; N is the list position overwritten next,
            // cycling 1..1000 so line 0 (the index header) is never replaced.
            val lastCyclicIndex = lineIndexStr.substringAfterLast("=").toInt()
            val newCyclicIndex = nextLineIndex(lastCyclicIndex)

            // Files.write ends each line itself, so the entry's own line break is left off.
            content[lastCyclicIndex] = newEntry.dropLast(1) // replace at current cyclic index
            content[0] = prefix + newCyclicIndex.toString()

            // After the header plus 1000 appends the list has 1001 entries; keeping the header and
            // the first 1000 entries keeps the file at that size once the cycle starts.
            val trimmed = content.subList(0, MAX_FILE_LOG_LINES + 1) // the header and MAX lines

            Log.d("TAG", "writeToFile: List size ${trimmed.size}")

            Files.write(path, trimmed, Charsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING)  // do truncate

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun writeLog(
        level: Int,
        message: String,
        error: Throwable? = null
    ) {
        logcatLogger.onLog(
            level,
            tag = "Pelririx",
            message = message,
            error = error
        )
    }

    /**
     * Returns whether debug logging is enabled.
     *
     * To enable debug logging:
     * `adb shell setprop debug.com.pelririx.android.stats one`
     *
     */
    fun isDebugEnabled(): Boolean {
        return getSystemStatsDebugProperty()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun enableFileWriting(ctx: Context, enabled: Boolean) {
        context = WeakReference(ctx)
        fileWritingEnabled = enabled
    }

}
