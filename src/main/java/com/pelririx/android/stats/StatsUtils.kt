/*
 * Collects device and app facts, builds analytics events and stores them in a Room database, and
 * drives the config and stats network requests. Most event factories, the DAU logic and the config
 * code read localPrefs, so prefs() or an earlier initialisation has to run first; otherwise they
 * throw. initRequests clears the StatsPayloads dispatch flags, fetches the install referrer and
 * then the advertiser id, and sends the config request from inside those callbacks. It also
 * schedules the periodic workers and registers the DAU lifecycle observer. Event, SubEvent and
 * IapEvent rows all go through one lazily built database guarded by a mutex. Most background work
 * is handed to task classes launched on new IO coroutine scopes.
 */
package com.pelririx.android.stats

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import androidx.room.RoomSQLiteQuery
import androidx.room.CoroutinesRoom
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import androidx.room.util.StringUtil
import androidx.sqlite.db.SupportSQLiteStatement
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.SubEvent
import com.pelririx.android.stats.firebase.FirebaseKey
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import com.pelririx.android.stats.storage.StatsDatabase
import app.installreferrer.InstallReferrerFetcher
import app.stats.HttpRequest
import app.stats.HttpResponse
import app.stats.NetworkUtils
import app.stats.StatsPayloads
import app.stats.tasks.AdvertiserIdFetcher
import app.stats.tasks.CancelledPurchasesSync
import app.stats.tasks.ConfigResponseHandler
import app.stats.tasks.FirebaseKeyEventCoroutine
import app.stats.tasks.GuidPreferenceListener
import app.stats.tasks.IapEventInsertTask
import app.stats.tasks.PendingOrderIdsCollector
import app.stats.tasks.StatsRequestGenerator
import app.stats.tasks.SubEventSyncTask
import app.stats.storage.BooleanQueryCallable
import app.stats.storage.DeleteByKeyCallable
import app.stats.storage.SubEventInsertCallable
import persistence.AllSubEventsCallable
import quickstats.prefs.DeleteIapEventCallable
import quickstats.prefs.EventDao
import quickstats.prefs.IapEventDaoImpl
import quickstats.prefs.IapEventListQuery
import quickstats.prefs.QuickStatsPrefs
import quickstats.prefs.SubEventDaoImpl
import quickstats.prefs.SubEventQuery
import quickstats.prefs.UpdateEventCallable
import currency.CurrencyCodes
import scheduling.ConfigWorkScheduler
import scheduling.StatsWorkScheduler
import tracking.DauLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.lang.reflect.Method
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration.Companion.days

/**
 * A process-wide singleton, so its mutable fields are shared by every caller in the process.
 */
object StatsUtils {

    const val TAG = "StatsUtils"

    /**
     * Built on the first getDb call and cached after that; it is read and written only while
     * dbMutex is held.
     */
    private var dbInstance: StatsDatabase? = null
    private val dbMutex = Mutex()
    /**
     * getValidCdoClientId replaces this on every run. Keeping it in a field gives the listener a
     * strong reference, because SharedPreferences holds registered listeners only weakly.
     */
    lateinit var cdoSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener

    const val PURCHASES_KEYWORD = "purchase"
    const val PRODUCT_KEYWORD = "details"
    const val BILLING_SDK_VERSION_KEY = "billing-sdk"
    /**
     * Removes the suffix, so the value reported under BILLING_SDK_VERSION_KEY is 1.2.1.216.
     */
    val BILLING_SDK_VERSION = "1.2.1.216-SNAPSHOT".replace("-SNAPSHOT", "")
    const val BILLING_SDK_COUNTRY_KEY = "gp-country"

    const val BILLING_SDK_JSON_KEY = "purchase-update"
    /**
     * Set by prefs(). makeEvent, generateConfigRequest and the DAU helpers read it directly and
     * fail if it was never set.
     */
    lateinit var localPrefs: QuickStatsPrefs
    private const val MESSAGE_ERROR_INIT_FIRST =
        "Please initialize QuickStats first by calling Quickstats.initialise()"

    /**
     * Creates the wrapper on first use. Later calls ignore the context argument and return that
     * first instance.
     */
    fun prefs(context: Context): QuickStatsPrefs {
        if (!this::localPrefs.isInitialized) {
            localPrefs = QuickStatsPrefs(context)
        }
        return localPrefs
    }

    fun getApplicationId(context: Context): String {
        return context.applicationContext.packageName
    }

    fun getAndroidVersion(): String {
        return android.os.Build.VERSION.RELEASE
    }

    fun getAndroidModelManufacturer(): String {
        val model = android.os.Build.MODEL.trim()
        val manufacturer = android.os.Build.MANUFACTURER.trim()
        return "model=$model,manufacturer=$manufacturer"
    }

    /**
     * The operator string is the MCC followed by the MNC, so its first three digits give the MCC;
     * "310260" gives 310. An empty operator, such as with no SIM or no network, gives 0.
     */
    fun getMcc(context: Context): Int {
        val telephonyManager = ContextCompat.getSystemService(
            context,
            TelephonyManager::class.java
        )!!
        val networkOperator = telephonyManager.networkOperator
        return if (TextUtils.isEmpty(networkOperator)) {
            0
        } else networkOperator.substring(0, 3).toInt()
    }

    /**
     * Takes everything after the three MCC digits, so "310260" gives 260. Leading zeros are lost
     * when parsing, so "23401" gives 1.
     */
    fun getMnc(context: Context): Int {
        val telephonyManager = ContextCompat.getSystemService(
            context,
            TelephonyManager::class.java
        )!!
        val networkOperator = telephonyManager.networkOperator
        return if (TextUtils.isEmpty(networkOperator)) {
            0
        } else networkOperator.substring(3).toInt()
    }

    /**
     * Returns null when the package lookup fails or when the package has no version name.
     */
    fun getVersionName(context: Context): String? {
        var versionName: String? = null
        try {
            val packageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            loge(e) { e.message ?: "getVersionName: PackageManager.NameNotFoundException" }
        }
        return versionName
    }

    /**
     * Uses the 64-bit longVersionCode from API 28 on and widens the int versionCode on older
     * versions. Returns 0 if the lookup fails.
     */
    fun getVersionCode(context: Context): Long {
        var versionCode: Long = 0
        try {
            val packageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            loge(e) { e.message ?: "getVersionCode: PackageManager.NameNotFoundException" }
        }
        return versionCode
    }

    /**
     * Generates a stats request, unless one is already being dispatched or there is no network connection.
     */
    fun sendStatsRequest(context: Context) {
        // StatsPayloads.enabled serves as the in-flight flag. generateStatsRequest sets it, and in
        // this file only initRequests clears it, so no new request starts while it is true.
        if (StatsPayloads.enabled) {
            logd { "sendStatsRequest: currently dispatching. Wait until next round" }
        } else {
            if (NetworkUtils.hasNetworkConnection(context)) {
                generateStatsRequest(context)
            }
        }
    }

    /**
     * Marks the stats dispatch as running and generates the stats request in the background.
     */
    private fun generateStatsRequest(context: Context) {
        // The flag is set before launching, so a second call that arrives while the coroutine is
        // starting is already turned away.
        StatsPayloads.enabled = true
        // A fresh CoroutineScope is created for each request, so no caller lifecycle cancels this
        // job.
        CoroutineScope(Dispatchers.IO).launch {
            StatsRequestGenerator(context).run()
        }
    }

    /**
     * Generate a Http request to get the configuration from the server
     */
    fun sendConfigRequest(
        context: Context,
        referral: String? = null,
        advertisementId: String? = null
    ) {
        // StatsPayloads.sending guards config requests the same way enabled guards stats requests.
        // Without a network nothing is sent and the flag is left untouched.
        if (StatsPayloads.sending) {
            logd { "sendConfigRequest: currently dispatching. Wait until next round" }
        } else {
            if (NetworkUtils.hasNetworkConnection(context)) {
                logd { "sendConfigRequest: requesting config" }
                generateConfigRequest(context, referral, advertisementId)
            } else {
                logd { "sendConfigRequest: could not request config, no internet connection" }
            }
        }
    }

    private fun generateConfigRequest(
        context: Context,
        referral: String? = null,
        advertisementId: String? = null
    ) {
        // The flag is set before the first-config check and the send, so any sendConfigRequest
        // call from this point on is turned away.
        StatsPayloads.sending = true

        // commit() persists the flag synchronously before the event is sent. The first-config
        // event therefore goes out at most once per prefs store, even if the process dies right
        // afterwards.
        if (!localPrefs.prefs.getBoolean(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED, false)) {
            localPrefs.prefs.edit().putBoolean(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED, true).commit()
            PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED)
        }

        val httpRequest = HttpRequest()

        httpRequest.url = "https://traffic.example/config"
        val jsonObject = StatsPayloads.buildConfigRequest(context, referral, advertisementId)
        httpRequest.setBody(jsonObject.toString())
        httpRequest.headers["Content-Type"] = "application/json"
        // ConfigResponseHandler, built with the same context, receives the outcome of this
        // request.
        httpRequest.execute(ConfigResponseHandler(context))
    }

    /**
     * Generate Firebase events when receiving invalid
     * HTTP response from config end-point.
     *
     * @param response invalid Http response when fetching config
     */
    fun sendConfigBadResponseFirebaseEvents(response: HttpResponse) {
        // A blank cgid means the handshake has not completed, by the same test
        // serverHandshakeComplete uses. In that case the failure is also reported as an
        // initial-config failure. The generic HTTP failure event is sent every time.
        if (localPrefs.cgid.isBlank()) {
            PelririxStats.sendFirebaseEvent(
                FirebaseStatBroadcast.EVENT_INITIAL_CONFIG_REQUEST_FAILURE,
                Bundle().apply {
                    putInt("code", response.status)
                    putString("message", response.message)
                })
        }
        PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_HTTP_FAILURE, Bundle().apply {
            putInt("code", response.status)
            putString("message", response.message)
        })
    }

    /**
     * Generate Firebase events when onFailed receives exception when
     * trying to fetch config.
     *
     * @param e Exception received in onFailed
     */
    fun sendConfigOnFaileFirebaseEvents(e: Exception) {
        // Same split as in the bad-response case. Only the exception message is attached, because
        // there is no status code here.
        if (localPrefs.cgid.isBlank()) {
            PelririxStats.sendFirebaseEvent(
                FirebaseStatBroadcast.EVENT_INITIAL_CONFIG_REQUEST_FAILURE,
                Bundle().apply {
                    putString("message", e.message)
                })
        }
        PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_HTTP_FAILURE, Bundle().apply {
            putString("message", e.message)
        })
    }

    /**
     * Runs the delete as a write (inTransaction true) through Room's coroutine executor, so the
     * work happens off the caller's thread.
     */
    suspend fun deleteSubEvent(context: Context, orderId: String) {
        val subEventDao = getDb(context).subEventStore() as SubEventDaoImpl
        CoroutinesRoom.execute(subEventDao.database, true, DeleteByKeyCallable(subEventDao, orderId))
    }

    suspend fun getSubEvent(context: Context, orderId: String): SubEvent? {
        val subEventDao = getDb(context).subEventStore() as SubEventDaoImpl
        // LIMIT 1 means at most one row with this order id is read.
        val query = RoomSQLiteQuery.acquire("SELECT * FROM subevent WHERE order_id = ? LIMIT 1", 1)
        query.bindString(1, orderId)
        // The cancellation signal lets Room abort the query if the calling coroutine is cancelled.
        val cancellationSignal = DBUtil.createCancellationSignal()!!
        return CoroutinesRoom.execute(
            subEventDao.database,
            false,
            cancellationSignal,
            SubEventQuery(subEventDao, query)
        )
    }

    /**
     * Writes the given renewCount to the row with this order id, inside a transaction.
     */
    suspend fun updateSubEvent(context: Context, orderId: String, renewCount: Int) {
        val subEventDao = getDb(context).subEventStore() as SubEventDaoImpl
        CoroutinesRoom.execute(
            subEventDao.database,
            true,
            UpdateEventCallable(subEventDao, renewCount, orderId)
        )
    }

    /**
     * Reads the whole table with no row limit, unlike getEvents.
     */
    suspend fun getAllSubEvents(context: Context): List<SubEvent> {
        val subEventDao = getDb(context).subEventStore() as SubEventDaoImpl
        val query = RoomSQLiteQuery.acquire("SELECT * FROM subevent", 0)
        val cancellationSignal = DBUtil.createCancellationSignal()!!
        return CoroutinesRoom.execute(
            subEventDao.database,
            false,
            cancellationSignal,
            AllSubEventsCallable(subEventDao, query)
        )
    }

    /**
     * Reads every stored IAP event with no row limit.
     */
    suspend fun getAllIapEvents(context: Context): List<IapEvent> {
        val iapEventDao = getDb(context).iapEventStore() as IapEventDaoImpl
        val query = RoomSQLiteQuery.acquire("SELECT * FROM iapevent", 0)
        val cancellationSignal = DBUtil.createCancellationSignal()!!
        return CoroutinesRoom.execute(
            iapEventDao.database,
            false,
            cancellationSignal,
            IapEventListQuery(iapEventDao, query)
        )
    }

    /**
     * Removes IAP rows matching the order id, as a write inside a transaction.
     */
    suspend fun deleteIapEvent(context: Context, orderId: String) {
        val iapEventDao = getDb(context).iapEventStore() as IapEventDaoImpl
        CoroutinesRoom.execute(iapEventDao.database, true, DeleteIapEventCallable(iapEventDao, orderId))
    }

    /**
     * Gets events from the database with a max amount limitation.
     * @return list of Event, at most the stored "log_batch" value (50 by default).
     */
    suspend fun getEvents(context: Context): List<Event> {
        val eventDao = getDb(context).eventStore() as EventDao
        // The batch size comes from the "log_batch" pref. A stored 20 returns at most 20 rows, and
        // with nothing stored the limit is 50.
        val batchSize = prefs(context).prefs.getInt("log_batch", 50)
        val query = RoomSQLiteQuery.acquire("SELECT * FROM event LIMIT (?)", 1)
        query.bindLong(1, batchSize.toLong())
        // Throws if the caller is inside a suspending Room transaction, because this blocking
        // query would run on the current thread instead.
        eventDao.database.assertNotSuspendingTransaction()
        // The query runs synchronously on whatever thread the calling coroutine is using.
        val cursor: Cursor = DBUtil.query(eventDao.database, query, false, null)
        try {
            // Column indexes are looked up once by name, so row reads do not depend on column
            // order. A missing column throws.
            val idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id")
            val eventNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_name")
            val eventIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_id")
            val timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time")
            val cgidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cgid")
            val optionalParamsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "optional_params")
            val events = ArrayList<Event>(cursor.count)
            while (cursor.moveToNext()) {
                val id = cursor.getInt(idIndex)
                // EventDao.fromName maps the stored name text back to an InternalEventKey.
                val name = EventDao.fromName(cursor.getString(eventNameIndex))
                val eventId = if (cursor.isNull(eventIdIndex)) null else cursor.getString(eventIdIndex)
                val time = cursor.getLong(timeIndex)
                val cgid = if (cursor.isNull(cgidIndex)) null else cursor.getString(cgidIndex)
                val optionalParams =
                    if (cursor.isNull(optionalParamsIndex)) null else cursor.getString(optionalParamsIndex)
                events.add(Event(id, name, eventId, time, cgid, optionalParams))
            }
            return events
        } finally {
            cursor.close()
            query.release()
        }
    }

    suspend fun extractCanceledPurchasesOrderIdSets(
        context: Context,
        listOfCurrentIapOrderIds: List<String>,
        listOfCurrentExtractedSubsOrderIds: List<String>
    ): Pair<Set<String?>, Set<String?>> {
        // Runs PendingOrderIdsCollector on the IO dispatcher and returns its pair of sets as is.
        return withContext(Dispatchers.IO) {
            PendingOrderIdsCollector(
                context,
                listOfCurrentIapOrderIds,
                listOfCurrentExtractedSubsOrderIds
            ).collect()
        }
    }


    /**
     * Resets the dispatch flags, requests the config and schedules the workers.
     * @param context Activity or application context.
     */
    fun initRequests(context: Context) {
        // Clear any ongoing config request.
        StatsPayloads.sending = false

        // Clear any ongoing stats dispatch.
        StatsPayloads.enabled = false

        // The config request waits on two async lookups in sequence: the referrer first, then the
        // advertiser id. The advertiser id may be null and is passed on as it arrives.
        InstallReferrerFetcher().fetchReferrer(context) { referral ->
            getAdvertiserId(context) { advertisementId ->
                sendConfigRequest(context, referral, advertisementId)
            }
        }

        // Scheduling and the DAU observer are set up immediately, without waiting for the
        // callbacks above.
        scheduleConfigRequest(context)
        scheduleStatsRequest(context)
        registerDau(context)
    }

    /**
     * Null, empty and blank order ids are ignored. Otherwise the insert runs on a new IO coroutine
     * and this method returns at once.
     */
    fun insertIapEventFromOrderId(context: Context, orderId: String?) {
        orderId?.let {
            if (orderId.isNotBlank()) {
                CoroutineScope(Dispatchers.IO).launch {
                    IapEventInsertTask(context, orderId).run()
                }
            }
        }
    }

    /**
     * Keeps one row per order id by inserting only when no row with that id exists. The existence
     * check and the insert are two separate Room calls.
     */
    suspend fun insertSubEvent(context: Context, subEvent: SubEvent) {
        val subEventDao = getDb(context).subEventStore() as SubEventDaoImpl
        val query = RoomSQLiteQuery.acquire(
            "SELECT EXISTS (SELECT 1 FROM subevent WHERE order_id = ? LIMIT 1)",
            1
        )
        query.bindString(1, subEvent.orderId)
        val cancellationSignal = DBUtil.createCancellationSignal()!!
        val exists: Boolean = CoroutinesRoom.execute(
            subEventDao.database,
            false,
            cancellationSignal,
            BooleanQueryCallable(subEventDao, query)
        )
        // An existing row is left as it is, and the renewCount of the incoming duplicate is not
        // applied.
        if (exists) return
        CoroutinesRoom.execute(subEventDao.database, true, SubEventInsertCallable(subEventDao, subEvent))
    }

    suspend fun insertEvents(context: Context, events: List<Event>) {
        // The list is spread into varargs so all events go to the DAO in one insert call.
        return getDb(context).eventStore().insert(*events.toTypedArray())
    }

    suspend fun getDb(context: Context): StatsDatabase {
        // using suspending lock instead of synchronized block
        return dbMutex.withLock {
            dbInstance
                ?: run {
                    // The application context keeps the database from holding an Activity.
                    // Destructive migration drops and recreates the tables, losing stored events,
                    // when the schema version changes without a migration.
                    val newDbInstance =
                        Room.databaseBuilder(
                            context.applicationContext,
                            StatsDatabase::class.java,
                            "quickstats-db"
                        ).fallbackToDestructiveMigration().build()
                    dbInstance = newDbInstance
                    newDbInstance
                }
        }
    }

    fun makeSubEventFromOrderId(orderId: String): SubEvent {
        // An order id ending in "..N" is a renewal. The text before the two dots becomes the root
        // id and renewCount becomes N+1, so "ORDER.7..4" gives root "ORDER.7" with renewCount 5.
        // Without that suffix the id is kept whole and renewCount is 0. Because the first group is
        // greedy, only the last "..N" counts.
        val matchResult = Regex("^(.*)\\.\\.(\\d+)$").find(orderId)
        var subRootOrderId = orderId
        var newRenewCount = 0

        if (matchResult != null) {
            subRootOrderId = matchResult.groupValues[1]
            newRenewCount = matchResult.groupValues[2].toInt() + 1
        }
        return SubEvent(
            orderId = subRootOrderId,
            renewCount = newRenewCount
        )
    }

    fun removeNullKeyEntriesFromMap(optionalParams: Map<String, Any?>): Map<String, Any?> {
        // Works on a mutable copy, so the caller's map is not changed. Keys are collected first
        // and removed afterwards, because removing while iterating the key set would throw
        // ConcurrentModificationException.
        val cleanedMap = optionalParams.toMutableMap()
        val keysToRemove = cleanedMap.keys.filter { it == null }
        for (key in keysToRemove) {
            cleanedMap.remove(key)
            loge { "Removed key value pair with a null key from optional param map" }
        }

        return cleanedMap
    }

    fun makeEvent(
        eventName: InternalEventKey,
        optionalParams: Map<String, Any?>?
    ): Event {

        if (!this::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }

        // Each event gets a random UUID eventId, which deleteEvents later matches on, plus the
        // current wall-clock time and the cgid stored at creation. That cgid is blank before the
        // handshake.
        val event = Event(
            name = eventName,
            eventId = UUID.randomUUID().toString(),
            time = System.currentTimeMillis(),
            cgid = localPrefs.cgid
        )
        if (optionalParams != null) {
            val cleanedParams = removeNullKeyEntriesFromMap(optionalParams)
            // JSONObject serialises the map values, so mapOf("synthetic" to false) becomes
            // {"synthetic":false}. With null params, optionalParams keeps the Event default.
            val jsonObject = JSONObject(cleanedParams)
            event.optionalParams = jsonObject.toString()
        }
        return event
    }

    fun makeCustomRevenueEvent(eventName: String): Event {

        if (!this::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }

        // The stream name is placed into the JSON text as is, so "shop" gives
        // {"revenue_stream_id":"shop"}.
        val event = Event(
            name = InternalEventKey.CUSTOM_REVENUE,
            eventId = UUID.randomUUID().toString(),
            time = System.currentTimeMillis(),
            cgid = localPrefs.cgid,
            optionalParams = "{\"revenue_stream_id\":\"$eventName\"}"
        )

        return event
    }

    fun makeCustomRevenueEvent(
        eventName: String,
        eventValue: Double,
        eventCurrency: String
    ): Event {

        if (!this::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }

        // The value is written as a JSON number in Double's string form, so 1.5 and "EUR" give
        // "value": 1.5, "currency": "EUR". Name and currency are not checked here; the check
        // functions near the end of this object provide those checks.
        val event = Event(
            name = InternalEventKey.CUSTOM_REVENUE,
            eventId = UUID.randomUUID().toString(),
            time = System.currentTimeMillis(),
            cgid = localPrefs.cgid,
            optionalParams =
            "{\"revenue_stream_id\":\"$eventName\", \"value\": $eventValue, \"currency\": \"$eventCurrency\"}"
        )

        return event
    }

    suspend fun insertEvent(context: Context, event: Event) {
        getDb(context).eventStore().insert(event)
        // Logging comes after the insert, so these lines appear only once the row has been
        // written.
        logd { "insertEvent: $event" }
        logd { "dispatchedInternalEvent: ${event.name.printableName}" }
    }

    suspend fun sendSubEventToFirebase(renewCount: Int) {
        // Only renew counts 5, 10 and 20 map to a key. Any other count passes null to
        // FirebaseKeyEventCoroutine, which runs on the main dispatcher.
        val firebaseKey = when (renewCount) {
            5 -> FirebaseKey.SubRenewed5
            10 -> FirebaseKey.SubRenewed10
            20 -> FirebaseKey.SubRenewed20
            else -> null
        }
        withContext(Dispatchers.Main) {
            FirebaseKeyEventCoroutine(firebaseKey).run()
        }
    }

    fun serverHandshakeComplete(): Boolean {
        if (!this::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }
        // True once a non-blank cgid is stored.
        return localPrefs.cgid.isNotBlank()
    }

    private fun makeSyntheticDauEvent(timeStamp: Long): Event {
        if (!this::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }

        // Synthetic DAUs carry a back-dated time and {"synthetic":true}, while real ones built in
        // addDausIfMissing carry false.
        val optionalParams = JSONObject(mapOf("synthetic" to true)).toString()
        return Event(
            name = InternalEventKey.DAU,
            eventId = UUID.randomUUID().toString(),
            time = timeStamp,
            cgid = localPrefs.cgid,
            optionalParams = optionalParams
        )
    }

    private fun scheduleStatsRequest(context: Context) {
        StatsWorkScheduler.scheduleStatsWorker(context)
    }

    private fun scheduleConfigRequest(context: Context) {
        ConfigWorkScheduler.scheduleConfigWorker(context)
    }

    fun addDausIfMissing(context: Context) {
        // Counts calendar days since the last stored DAU. A count of 0 means one was already
        // logged today. A count of 1, or no stored timestamp, logs one real DAU. A count N of 2 or
        // more logs one real DAU plus N-1 synthetic ones. With the last DAU on Monday and now
        // Thursday, N is 3: a real DAU for now and synthetic ones stamped 24 and 48 hours earlier.
        val missingDausDays = timeSinceLastDauInDays()

        if (missingDausDays >= 2) {
            // Set latest dau event
            setDauTimestamp()
            logd { "addDausIfMissing: adding 1 DAU for today + synthetic DAU(s)" }

            val dauToday =
                makeEvent(InternalEventKey.DAU, mapOf("synthetic" to false))

            val dauList = mutableListOf<Event>()

            dauList.add(dauToday)

            val missingDayCount = missingDausDays - 1

            logd { "adding $missingDayCount synthetic DAUs" }
            (1..missingDayCount).forEach {
                // Each synthetic DAU is exactly "it" whole days before the real DAU's time, not at
                // midnight.
                dauList.add(makeSyntheticDauEvent(dauToday.time - it.days.inWholeMilliseconds))
            }

            // The insert runs on a new IO coroutine, so this method returns before the rows are
            // written.
            CoroutineScope(Dispatchers.IO).launch {
                insertEvents(context, dauList)
            }
        } else if (missingDausDays == 1) {
            setDauTimestamp()
            logd { "addDausIfMissing: adding 1 DAU as synthetic = false" }
            val dauEvent = makeEvent(InternalEventKey.DAU, mapOf("synthetic" to false))
            CoroutineScope(Dispatchers.IO).launch {
                insertEvent(context, dauEvent)
            }
        } else {
            logd { "addDausIfMissing: no DAUs missing" }
        }
    }

    private fun setDauTimestamp() {
        localPrefs.setLatestDauTimestamp(System.currentTimeMillis())
    }

    private fun timeSinceLastDauInDays(): Int {
        val lastDauInMillis = localPrefs.prefs.getLong(
            "latest_dau_timestamp",
            -1
        )
        // In case none has been set before we need to log a dau
        if (lastDauInMillis == -1L) return 1
        val lastDauDate = Date(lastDauInMillis)
        val currentDate = Date(System.currentTimeMillis())
        // The result is the number of midnights crossed. 23:00 yesterday to 01:00 today gives 1,
        // even though only two hours passed.
        return getDatesBetween(lastDauDate, currentDate).size
    }

    /**
     * Steps a day at a time from the start's midnight up to, but not including, the end's
     * midnight. Same-day or reversed dates give an empty list.
     */
    private fun getDatesBetween(startDate: Date, endDate: Date): List<Date> {
        val datesInRange = ArrayList<Date>()
        val startCalendar = getCalendarWithoutTime(startDate)
        val endCalendar = getCalendarWithoutTime(endDate)
        while (startCalendar.before(endCalendar)) {
            datesInRange.add(startCalendar.time)
            startCalendar.add(Calendar.DATE, 1)
        }
        return datesInRange
    }

    private fun getCalendarWithoutTime(date: Date): Calendar {
        // A new GregorianCalendar uses the device's default time zone, so day boundaries follow
        // local time.
        val calendar: Calendar = GregorianCalendar()
        calendar.time = date
        calendar[Calendar.HOUR] = 0
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    fun getAdvertiserId(context: Context, onCompleteListener: (String?) -> Unit) {
        // Returns immediately, and the id reaches onCompleteListener through AdvertiserIdFetcher.
        CoroutineScope(Dispatchers.IO).launch {
            AdvertiserIdFetcher(
                context,
                onCompleteListener
            ).fetch()
        }
    }

    fun registerDau(context: Context) {
        // Each call adds another DauLifecycleObserver to the process-wide lifecycle. Lifecycle's
        // registry requires addObserver to be called on the main thread.
        ProcessLifecycleOwner.get().lifecycle.addObserver(DauLifecycleObserver(context))
    }

    fun processSubEvent(context: Context, orderId: String?) {
        orderId?.let {
            if (orderId.isNotBlank()) {
                // Only renewals are synced, because an id without a "..N" suffix gives renewCount
                // 0 and is skipped. So "ORDER.7" is ignored, while "ORDER.7..0" syncs root
                // "ORDER.7" with renewCount 1.
                val subEvent = makeSubEventFromOrderId(orderId)
                if (subEvent.orderId.isNotBlank() && subEvent.renewCount != 0) {
                    CoroutineScope(Dispatchers.IO).launch {
                        SubEventSyncTask(
                            context,
                            subEvent
                        ).run()
                    }
                }
            }
        }
    }

    fun getRelevantAdImpressionEvents(): List<FirebaseKey> {
        return listOf(
            FirebaseKey.AdImpression,
            FirebaseKey.AdImpression2,
            FirebaseKey.AdImpression3,
            FirebaseKey.AdImpression4,
            FirebaseKey.AdImpression5
        )
    }

    /**
     * Returns the retention keys whose triggeredOnDay falls after the last reported day and on or
     * before the whole days since install. It then stores the highest day it returned, so each key
     * is reported once.
     */
    fun getRelevantRetentionEvents(context: Context): ArrayList<FirebaseKey> {

        val prefs = prefs(context)

        val currentTime = System.currentTimeMillis()
        // The value under this key is a millisecond timestamp from System.currentTimeMillis. When
        // it is absent, it is set to now, so delta is not positive and the first call returns an
        // empty list.
        val timeStamp = prefs.prefs.getLong(
            "installed_timestamp_seconds", 0L
        ).takeIf { it > 0 } ?: run {
            val now = System.currentTimeMillis()
            prefs.prefs.edit().putLong("installed_timestamp_seconds", now).apply()
            now
        }

        val delta = currentTime - timeStamp

        val relevantEvents = arrayListOf<FirebaseKey>()

        if (delta > 0) {
                // Counts whole days since install, rounded down, so 47 hours gives 1.
                val currentDay = TimeUnit.DAYS.convert(
                    delta,
                    TimeUnit.MILLISECONDS
                )


                val lastReportedRetentionValue = prefs.prefs.getInt(
                    "daysSinceAppInstallLastReportedValue",
                    0
                )


                // With last reported 1, current day 7, and keys for days 1, 3, 7 and 14, keys 3
                // and 7 pass this filter.
                val day1Retentions = FirebaseKey.AdClicked.getAllAvStatsRetentionEvents().filter {
                    val triggeredDay = it.triggeredOnDay

                    val checkWithPreviousRetention = lastReportedRetentionValue + 1

                    (checkWithPreviousRetention) <= triggeredDay && triggeredDay <= currentDay
                }

                var reportedRetentionValue = 0

                // A key is added only when its day is above the highest day kept so far. A key
                // whose day is not above that is dropped.
                day1Retentions.forEach {
                    if (it.triggeredOnDay > reportedRetentionValue) {
                        reportedRetentionValue = it.triggeredOnDay
                        relevantEvents.add(it)
                    }
                }

                //Only save the value if its greater than the last reported one, otherwise theres nothing to report yet
                if (reportedRetentionValue > lastReportedRetentionValue) {
                    prefs.prefs.edit().putInt("daysSinceAppInstallLastReportedValue", reportedRetentionValue).apply()
                }

        }

        return relevantEvents

    }

    @Synchronized
    fun onAdViewed(context: Context): Long {
        val localPrefs = prefs(context)
        // These counters are read, incremented by one and written back through their setter, and
        // the new total is returned. A stored 4 returns and saves 5.
        val incrementedCount: Long = localPrefs.prefs.getLong("ad_view_count", 0L) + 1L
        localPrefs.setAdViewCount(incrementedCount)
        return incrementedCount
    }

    @Synchronized
    fun onAdClicked(context: Context): Long {
        val localPrefs = prefs(context)
        val incrementedCount: Long = localPrefs.prefs.getLong("ad_click_count", 0L) + 1L
        localPrefs.setAdClickCount(incrementedCount)
        return incrementedCount
    }

    @Synchronized
    fun onCustomRevenueOccurred(context: Context): Long {
        val localPrefs = prefs(context)
        val incrementedCount: Long =
            localPrefs.prefs.getLong("custom_revenue_occurences", 0L) + 1L
        localPrefs.setCustomRevenueOccurences(incrementedCount)
        return incrementedCount
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun enableFileWriting(context: Context, enabled: Boolean) {
        // Both the annotation and this check require API 26, and on older versions the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatsLogger.enableFileWriting(context, enabled)
        }
    }

    fun getProcessName(): String? {
        // From API 28 the public Application API is used. Before that,
        // ActivityThread.currentProcessName is invoked through reflection, and any failure is
        // logged and returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val getProcessName: Method = activityThreadClass.getDeclaredMethod("currentProcessName")
            return getProcessName.invoke(null) as String
        } catch (e: Exception) {
            loge(e) { e.message ?: "getProcessName: exception" }
        }
        return null
    }

    fun isValidForm(value: String): Boolean {
        // Accepts only ASCII letters, digits, underscore and hyphen, with at least one character,
        // so an empty string fails.
        return Regex("^[a-zA-Z0-9_-]+$").matches(value)
    }

    fun isWithin255CharLength(value: String): Boolean = value.length <= 255

    fun isThreeLetters(value: String): Boolean = value.length == 3

    /**
     * An exact, case-sensitive lookup in CurrencyCodes, so "eur" fails where "EUR" matches.
     */
    fun isValidCurrency(value: String): Boolean = CurrencyCodes.currencyCodes.contains(value)

    /**
     * Processes the canceled purchases in the background.
     */

    fun processCanceledPurchases(
        context: Context,
        listOfCurrentIapOrderIds: List<String>,
        listOfCurrentExtractedSubsOrderIds: List<String>
    ) {

        // Returns at once, while CancelledPurchasesSync runs on a new IO coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            CancelledPurchasesSync(
                context,
                listOfCurrentIapOrderIds,
                listOfCurrentExtractedSubsOrderIds
            ).run()

        }
    }

    suspend fun deleteEvents(context: Context, events: List<Event>) {
        // Rows are matched by their UUID eventId, not by the row id.
        val eventIds = events.map {
            it.eventId
        }
        val eventDao = getDb(context).eventStore() as EventDao
        eventDao.database.assertNotSuspendingTransaction()
        // Builds one IN clause with one placeholder per event, so three events give IN (?,?,?).
        val builder = StringUtil.newStringBuilder()
        builder.append("DELETE FROM event WHERE event_id IN (")
        StringUtil.appendPlaceholders(builder, eventIds.size)
        builder.append(")")
        val statement: SupportSQLiteStatement = eventDao.database.compileStatement(builder.toString())
        var index = 1
        for (eventId in eventIds) {
            // A null eventId is bound as SQL NULL. NULL never matches in IN, so that event's row
            // is not deleted.
            if (eventId == null) {
                statement.bindNull(index)
            } else {
                statement.bindString(index, eventId)
            }
            index++
        }
        // The delete runs in an explicit transaction. If execution throws, endTransaction is
        // reached without setTransactionSuccessful and the delete is rolled back.
        eventDao.database.beginTransaction()
        try {
            statement.executeUpdateDelete()
            eventDao.database.setTransactionSuccessful()
        } finally {
            eventDao.database.endTransaction()
            statement.close()
        }
    }

    suspend fun isDbEmpty(context: Context): Boolean {
        val eventDao = getDb(context).eventStore() as EventDao
        // The query yields a non-zero value when the event table has no rows
        val query = RoomSQLiteQuery.acquire("SELECT (SELECT COUNT(*) FROM event) == 0", 0)
        eventDao.database.assertNotSuspendingTransaction()
        val cursor: Cursor = DBUtil.query(eventDao.database, query, false, null)
        try {
            // If no row comes back, the result is false.
            return cursor.moveToFirst() && cursor.getInt(0) != 0
        } finally {
            cursor.close()
            query.release()
        }
    }

    fun isCdoPResent(context: Context): Boolean {
        // Returns true only when both manifest meta-data entries exist as strings, and false when
        // the app has no meta-data at all. A NameNotFoundException from this lookup is not caught
        // here.
        val applicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        val bundle: Bundle = applicationInfo.metaData ?: return false
        return bundle.getString("com.calldorado.AccountId") != null
                && bundle.getString("com.calldorado.AppId") != null
    }

    suspend fun getValidCdoClientId(context: Context): String? {
        // Suspends until a client id with the expected prefix is available. If the stored value
        // already has it, the listener is unregistered and the coroutine resumes at once.
        // Otherwise GuidPreferenceListener holds the continuation, and resuming is left to it.
        return suspendCoroutine { continuation ->
            val cdoSharedPreference = context.getSharedPreferences(
                "cdo_prefs_unsec",
                Context.MODE_PRIVATE
            )

            // The listener is registered before the current value is read, so a write landing
            // between the read and the registration is not missed.
            cdoSharedPreferenceChangeListener = GuidPreferenceListener(
                cdoSharedPreference,
                continuation
            )

            cdoSharedPreference.registerOnSharedPreferenceChangeListener(
                cdoSharedPreferenceChangeListener
            )

            // A missing key reads as empty, which lacks the prefix and leaves resuming to the
            // listener.
            val clientId = cdoSharedPreference.getString("cfgGuid", "") ?: ""

            if (clientId.startsWith("b1-")) {
                cdoSharedPreference.unregisterOnSharedPreferenceChangeListener(
                    cdoSharedPreferenceChangeListener
                )
                continuation.resume(clientId)
            }
        }
    }
}
