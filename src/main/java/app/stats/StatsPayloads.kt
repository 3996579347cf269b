/*
 * Builds the JSON request bodies for the stats and config calls and applies their JSON responses
 * to the shared preferences store. A stats request nests device, app and identity fields plus the
 * event list under "stats", while a config request nests similar fields under "command" and then
 * "config". The response handlers check the "ret" code, copy returned pairs into preferences on
 * success, and on failure record the code and send a Firebase parsing-failure event. The cgid
 * saved from a config response is read back into both request kinds, so config handling feeds
 * later requests.
 */
package app.stats

import android.content.Context
import android.os.Build
import android.os.Bundle

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

import org.json.JSONArray
import org.json.JSONObject

internal object StatsPayloads {

  var lastSentTime = 0L
  /**
   * Process-wide flag on this singleton; within this file only resetSending changes it.
   */
  var sending = false
  var enabled = false

  fun resetSending() {
    sending = false
  }

  /**
   * The result has one key, "stats", holding the fields from fillStatsJson; an empty events list
   * still sends an empty "events" array.
   */
  fun buildStatsRequest(
    context: Context,
    events: ArrayList<*>,
  ): JsonBuilder =
    JsonBuilder { main ->
      addStatsSection(context, events, main)
    }

  /**
   * The result has the shape {"command": {"config": {...}}}; a null referrer or advertisingId
   * falls back to the value cached in preferences.
   */
  fun buildConfigRequest(
    context: Context,
    referrer: String?,
    advertisingId: String?,
  ): JsonBuilder =
    JsonBuilder { json ->
      addCommandSection(context, referrer, advertisingId, json)
    }

  /**
   * Accepts only a response that has command.config.ret; anything else is logged and reported as a
   * Firebase parsing failure carrying a message instead of a code.
   */
  fun handleConfigResponse(
    context: Context,
    json: JSONObject,
  ) {
    if (json.has("command") &&
      json.getJSONObject("command").has("config") &&
      json.getJSONObject("command").getJSONObject("config").has("ret")
    ) {
      val configObject = json.getJSONObject("command").getJSONObject("config")
      // getInt throws JSONException if ret cannot be read as a number, and that exception
      // propagates to the caller.
      val returnValue = configObject.getInt("ret")

      if (returnValue == 0) {
        if (configObject.has("config-params")) {
          val configParamsObject = configObject.getJSONObject("config-params")
          // Each param is stored under its own key, except cgid, which goes to the property sent
          // in later requests, and ret, stored as last_ret_value_config; e.g. {"cgid": 42, "foo":
          // true} sets cgid to "42" and foo to true.
          for ((key, value) in configParamsObject.toMap()) {
            logd { configParamMessage(key, value) }
            if (key == "cgid") {
              StatsUtils.prefs(context).cgid = value.toString()
            } else if (key == "ret") {
              StatsUtils.prefs(context).putValue(
                "last_ret_value_config",
                value,
              )
            } else {
              StatsUtils.prefs(context).putValue(key, value)
            }
          }
        } else {
          logd { noConfigParamsMessage() }
        }
      } else {
        // The failing code is both saved as last_ret_value_config and sent as "code" in the
        // Firebase failure event.
        loge { configFailedMessage(configObject, "ret") }
        StatsUtils.prefs(context).putValue(
          "last_ret_value_config",
          returnValue,
        )
        val bundle = Bundle().apply {
          putInt("code", configObject.getInt("ret"))
          putString("type", "config")
        }
        PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_FAILED_PARSING, bundle)
      }
    } else {
      // The same text is logged and sent as the event's "message".
      loge { configResponseMessage("not a valid config response") }
      val bundle = Bundle().apply {
        putString("message", "not a valid config response")
        putString("type", "config")
      }
      PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_FAILED_PARSING, bundle)
    }
  }

  /**
   * Returns true only when ret is 0; a missing ret or a non-zero ret returns false after logging
   * and sending a Firebase failure event, and only the non-zero case stores the code.
   */
  fun handleStatsResponse(
    context: Context,
    json: JSONObject,
  ): Boolean {
    val hasStats: Boolean
    if (json.has("ret")) {
      val returnValue = json.getInt("ret")
      if (returnValue == 0) {
        // Every top-level key, ret included, is copied into preferences; ret is stored as
        // last_ret_value_stats, so a success leaves 0 there.
        for ((key, value) in json.toMap()) {
          logd { statParamMessage(key, value) }
          if (key == "ret") {
            StatsUtils.prefs(context).putValue(
              "last_ret_value_stats",
              value,
            )
          } else {
            StatsUtils.prefs(context).putValue(key, value)
          }
        }
        hasStats = true
      } else {
        loge { statFailedMessage(returnValue) }
        StatsUtils.prefs(context).putValue(
          "last_ret_value_stats",
          returnValue,
        )
        val bundle = Bundle().apply {
          putInt("code", returnValue)
          putString("type", "stats")
        }
        PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_FAILED_PARSING, bundle)
        hasStats = false
      }
    } else {
      loge { statResponseMessage("stat response parsing failed with no response code") }
      val bundle = Bundle().apply {
        putString("message", "stat response parsing failed with no response code")
        putString("type", "stats")
      }
      PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_FAILED_PARSING, bundle)
      hasStats = false
    }
    return hasStats
  }

  /**
   * Values are read fresh on each call, so cgid and the ids reflect whatever preferences hold when
   * the request is built, including a cgid saved by handleConfigResponse.
   */
  private fun fillStatsJson(
    context: Context,
    events: List<*>,
    json: JsonBuilder,
  ) {
    json.put("os-version", Build.VERSION.SDK_INT.toString())
    json.put("am", StatsUtils.getAndroidModelManufacturer())
    json.put("av", StatsUtils.getAndroidVersion())

    json.put("acid", StatsUtils.prefs(context).acid)
    json.put("apid", StatsUtils.prefs(context).apid)
    json.put("clid", StatsUtils.prefs(context).clid)

    // Strips the -SNAPSHOT suffix from the build name before it is sent.
    json.put("bnid", "stats-apk-1.2.1.216-SNAPSHOT".replace("-SNAPSHOT", ""))
    json.put("package", StatsUtils.getApplicationId(context))
    json.put("mcc", StatsUtils.getMcc(context))
    json.put("mnc", StatsUtils.getMnc(context))
    json.put("app-version", StatsUtils.getVersionName(context))
    json.put("app-version-code", StatsUtils.getVersionCode(context))
    json.put("cgid", StatsUtils.prefs(context).cgid)

    val jsonEvents = JSONArray()
    // Elements are added as they are, with no conversion or filtering.
    for (event in events) {
      jsonEvents.put(event)
    }
    json.put("events", jsonEvents)
  }

  private fun addStatsSection(
    context: Context,
    events: List<*>,
    json: JsonBuilder,
  ) {
    json.putNested({ command ->
      fillStatsJson(context, events, command)
    }, "stats")
  }

  private fun fillConfigJson(
    context: Context,
    referrer: String?,
    advertisingId: String?,
    json: JsonBuilder,
  ) {
    json.put("cgid", StatsUtils.prefs(context).cgid)
    json.put("am", StatsUtils.getAndroidModelManufacturer())
    json.put("av", StatsUtils.getAndroidVersion())
    json.put("acid", StatsUtils.prefs(context).acid)
    json.put("apid", StatsUtils.prefs(context).apid)
    json.put("clid", StatsUtils.prefs(context).clid)
    json.put("bnid", "stats-apk-1.2.1.216-SNAPSHOT".replace("-SNAPSHOT", ""))
    json.put("package", StatsUtils.getApplicationId(context))

    // A null referrer falls back to the cached install_referer preference; if that is also absent
    // the value is null and org.json's put leaves "referral" out.
    val referralValue = referrer ?: StatsUtils.prefs(context).prefs
      .getString("install_referer", null)
    json.put("referral", referralValue)

    json.put("mcc", StatsUtils.getMcc(context))
    json.put("mnc", StatsUtils.getMnc(context))
    json.put("app-version", StatsUtils.getVersionName(context))
    json.put("app-version-code", StatsUtils.getVersionCode(context))

    // Same fallback as referral, using the cached advertising_id preference.
    val advertisingIdValue = advertisingId ?: StatsUtils.prefs(context).prefs
      .getString("advertising_id", null)
    json.put("advid", advertisingIdValue)
  }

  private fun addConfigSection(
    context: Context,
    referrer: String?,
    advertisingId: String?,
    json: JsonBuilder,
  ) {
    json.putNested({ command ->
      fillConfigJson(context, referrer, advertisingId, command)
    }, "config")
  }

  private fun addCommandSection(
    context: Context,
    referrer: String?,
    advertisingId: String?,
    json: JsonBuilder,
  ) {
    // Unlike the stats request, the config fields sit two levels deep: the command object is
    // attached to the root first and then filled by addConfigSection.
    val jsonCommand = JsonBuilder()
    json.put("command", jsonCommand)
    addConfigSection(context, referrer, advertisingId, jsonCommand)
  }

  private fun configParamMessage(key: String, value: Any?): String = "parseConfigResponse: config param: $key=$value"

  /**
   * Reads the code again from configObject, so it matches the ret already checked by the caller.
   */
  private fun configFailedMessage(configObject: JSONObject, key: String): String = "parseConfigResponse: config response failed with code ${configObject.getInt(key)}"

  private fun statParamMessage(key: String, value: Any?): String = "parseStatsResponse: stat param: $key=$value"

  private fun statFailedMessage(returnValue: Int): String = "parseStatsResponse: stat response failed with code $returnValue"

  private fun configResponseMessage(message: String): String = "parseConfigResponse: $message"

  private fun statResponseMessage(message: String): String = "parseStatsResponse: $message"

  private fun noConfigParamsMessage(): String = "parseConfigResponse: no config params"
}
