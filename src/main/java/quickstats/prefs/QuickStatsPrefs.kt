/*
 * Keeps this SDK's identifiers and counters in an encrypted shared-preferences file named
 * "quick_stats". The file is opened once, at construction. Every getter reads from that file.
 * Every setter writes one key through apply(), which updates memory at once and saves to disk
 * later. clid is created and stored on first read. apid and acid fall back to the app manifest's
 * meta-data and cache what they find.
 */
package quickstats.prefs

import android.content.Context
import android.content.pm.PackageManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference
import java.util.UUID

class QuickStatsPrefs(context: Context) {
    /**
     * The only user of this reference is the manifest lookup in apid and acid. If the context has
     * been collected, that lookup gives null and the getter throws InitException.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext)

    /**
     * The master key and both encryption schemes must stay the same across releases, or values
     * already stored can no longer be read.
     */
    val prefs = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "quick_stats",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * On the first read this creates a value such as "b1-" followed by a random UUID and stores
     * it. Later reads return the stored value.
     */
    val clid: String
        get() {
            return prefs.getString("clid", null)
                ?: run {
                    val new = "b1-${UUID.randomUUID()}"
                    setClid(new)
                    new
                }
        }

    fun setClid(value: String) {
        prefs.edit().putString("clid", value).apply()
    }

    /** Marks that the CDO clid has been received. */
    fun markCdoClidReceived() {
        prefs.edit().putBoolean("is_cdo_clid_received", true).apply()
    }

    val apid: String
        get() {
            // A stored value, even a blank one, skips the manifest lookup entirely.
            var result = prefs.getString("apid", null)
            if (result == null) {
                try {
                    val appInfo = contextRef.get()?.let {
                        it.packageManager?.getApplicationInfo(
                            it.packageName, PackageManager.GET_META_DATA
                        )
                    }

                    if (appInfo != null) {
                        // If the manifest has no meta-data bundle, metaData is null and this line
                        // throws NullPointerException, which is caught below.
                        result = appInfo.metaData.getString("com.pelririx.android.apid")
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    loge(e) { e.message ?: "appId get: NameNotFoundException" }
                } catch (e: NullPointerException) {
                    loge(e) { e.message ?: "appId get: NullPointerException" }
                }
                // This stores the result even when it is null. A null value removes the key, so
                // the next read tries the manifest again.
                setApid(result)
            }
            // This throws for null or blank values. The throw also happens when the stored value
            // is blank, because blank values are never replaced.
            if (result.isNullOrBlank()) {
                throw InitException("Please add apid to manifest or call setApid()")
            }
            return result
        }

    fun setApid(value: String?) {
        prefs.edit().putString("apid", value).apply()
    }

    /**
     * This follows the same steps as apid, using the "acid" key and its own meta-data name.
     */
    val acid: String
        get() {
            var result = prefs.getString("acid", null)
            if (result == null) {
                try {
                    val appInfo = contextRef.get()
                        ?.let {
                            it.packageManager?.getApplicationInfo(
                                it.packageName, PackageManager.GET_META_DATA
                            )
                        }
                    if (appInfo != null) {
                        result = appInfo.metaData.getString("com.pelririx.android.acid")
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    loge(e) { e.message ?: "accountId get: NameNotFoundException" }
                } catch (e: NullPointerException) {
                    loge(e) { e.message ?: "accountId get: NullPointerException" }
                }
                setAcid(result)
            }
            if (result.isNullOrBlank()) {
                throw InitException("Please add acid to manifest or call setAcid()")
            }
            return result
        }

    fun setAcid(value: String?) {
        prefs.edit().putString("acid", value).apply()
    }

    fun setInstallReferer(value: String?) {
        prefs.edit().putString("install_referer", value).apply()
    }

    /**
     * This reads the same "install_referer" key that setInstallReferer writes.
     */
    fun getInstallReferrer(): String? = prefs.getString("install_referer", null)

    fun getAdvid(): String? = prefs.getString("advertising_id", null)

    var cgid: String
        get() {
            // The default of "" means a missing key reads as an empty string, never null.
            return prefs.getString("cgid", "").orEmpty()
        }
        set(value) {
            prefs.edit().putString("cgid", value).apply()
        }

    fun setLatestDauTimestamp(value: Long) {
        prefs.edit().putLong("latest_dau_timestamp", value).apply()
    }

    fun putValue(key: String, value: Any?) {
        // Hyphens become underscores, so "ad-view" is stored as "ad_view".
        val preparedKey = key.replace("-", "_")
        // Values of any other type, and null, fall through without being stored.
        when (value) {
            is Int -> prefs.edit().putInt(preparedKey, value).apply()
            is String -> prefs.edit().putString(preparedKey, value).apply()
            is Long -> prefs.edit().putLong(preparedKey, value).apply()
            is Boolean -> prefs.edit().putBoolean(preparedKey, value).apply()
        }
    }

    fun setAdvertisingId(adId: String?) {
        prefs.edit().putString("advertising_id", adId).apply()
    }

    /**
     * This replaces the stored count and does not add to it. The two setters below behave the same
     * way.
     */
    fun setAdViewCount(value: Long) {
        prefs.edit().putLong("ad_view_count", value).apply()
    }

    fun setAdClickCount(value: Long) {
        prefs.edit().putLong("ad_click_count", value).apply()
    }

    fun setCustomRevenueOccurences(value: Long) {
        prefs.edit().putLong("custom_revenue_occurences", value).apply()
    }
}
