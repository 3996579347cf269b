/*
 * Persists stats identifiers and counters in an encrypted SharedPreferences file, exposing each
 * key through a property or setter. Reads go straight to the preferences. Every write uses
 * apply(), so the value is visible in memory at once and reaches disk asynchronously. The apid and
 * acid getters fall back to manifest meta-data, store what they find, and throw InitException when
 * no non-blank value exists.
 */
package app.stats.storage

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference
import java.util.UUID

class EncryptedStatsStorage(context: Context) {

    private val prefs: SharedPreferences
    /**
     * Used only for manifest lookups; if the context has been collected, those lookups yield null.
     */
    private val contextRef = WeakReference(context.applicationContext)

    init {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

        // Opens the "quick_stats" file. Key names are encrypted deterministically with
        // AES-256-SIV, so lookups by name still work; values are encrypted with AES-256-GCM.
        prefs = EncryptedSharedPreferences.create(context, "quick_stats", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    var clientId: String
        get() {
            // On first read, generates "b1-" plus a random UUID and stores it through the setter,
            // so later reads return the same id.
            return prefs.getString("clid", null) ?: ("b1-" + UUID.randomUUID()).also { clientId = it }
        }
        set(value) {
            prefs.edit().putString("clid", value).apply()
        }

    var apid: String?
        get() {
            val apid = prefs.getString("apid", null) ?: run {
                val manifestApid = try {
                    contextRef.get()?.run {
                        // A missing meta-data bundle makes getString throw a NullPointerException,
                        // which is caught below.
                        packageManager?.getApplicationInfo(packageName, PackageManager.GET_META_DATA)?.let { it.metaData.getString("com.pelririx.android.apid") }
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    loge(e, ApidNameNotFoundMessage(e))
                    null
                } catch (e: NullPointerException) {
                    loge(e, ApidNullMessage(e))
                    null
                }
                // Stores the manifest result so it is read only once. Storing null removes the
                // key, so the next read checks the manifest again.
                this.apid = manifestApid
                manifestApid
            }
            // Never returns null despite the nullable type. A stored blank value, such as "",
            // throws InitException without consulting the manifest.
            return apid?.takeIf { it.isNotBlank() } ?: run { throw InitException("Please add apid to manifest or call setApid()") }
        }
        set(value) {
            prefs.edit().putString("apid", value).apply()
        }

    var acid: String?
        get() {
            // Follows the same lookup, storage and failure rules as apid, using the acid key and
            // its own meta-data name.
            val acid = prefs.getString("acid", null) ?: run {
                val manifestAcid = try {
                    contextRef.get()?.run {
                        packageManager?.getApplicationInfo(packageName, PackageManager.GET_META_DATA)?.let { it.metaData.getString("com.pelririx.android.acid") }
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    loge(e, AcidNameNotFoundMessage(e))
                    null
                } catch (e: NullPointerException) {
                    loge(e, AcidNullMessage(e))
                    null
                }
                this.acid = manifestAcid
                manifestAcid
            }
            return acid?.takeIf { it.isNotBlank() } ?: run { throw InitException("Please add acid to manifest or call setAcid()") }
        }
        set(value) {
            prefs.edit().putString("acid", value).apply()
        }

    fun setInstallReferer(value: String?) {
        prefs.edit().putString("install_referer", value).apply()
    }

    /**
     * Defaults to an empty string when never set, so it is never null.
     */
    var cgid: String
        get() = prefs.getString("cgid", "") ?: ""
        set(value) {
            prefs.edit().putString("cgid", value).apply()
        }

    fun setLatestDauTimestamp(value: Long) {
        prefs.edit().putLong("latest_dau_timestamp", value).apply()
    }

    fun putValue(key: String, value: Any) {
        // Hyphens become underscores, so "ad-count" is stored as "ad_count". Values other than
        // Int, String, Long or Boolean are not stored.
        val preparedKey = key.replace("-", "_")
        when (value) {
            is Int -> prefs.edit().putInt(preparedKey, value).apply()
            is String -> prefs.edit().putString(preparedKey, value).apply()
            is Long -> prefs.edit().putLong(preparedKey, value).apply()
            is Boolean -> prefs.edit().putBoolean(preparedKey, value).apply()
        }
    }

    fun setAdViewCount(value: Long) {
        prefs.edit().putLong("ad_view_count", value).apply()
    }

    fun setAdClickCount(value: Long) {
        prefs.edit().putLong("ad_click_count", value).apply()
    }

    fun setCustomRevenueOccurrences(value: Long) {
        prefs.edit().putLong("custom_revenue_occurences", value).apply()
    }

    fun setAdvertisingId(value: String?) {
        prefs.edit().putString("advertising_id", value).apply()
    }

    /**
     * Sets the flag to true; nothing in this class clears it.
     */
    fun markCdoClidReceived() = prefs.edit()
            .putBoolean("is_cdo_clid_received", true).apply()
}
