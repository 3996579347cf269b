/*
 * Converts org.json trees into plain Kotlin maps and lists. toMap and toList call each other to
 * recurse into nested objects and arrays.
 */
package app.stats

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    for (key in this.keys()) {
        // Leaf values, including JSONObject.NULL, are stored unchanged.
        val value = when (val v = this[key]) {
            is JSONArray -> v.toList()
            is JSONObject -> v.toMap()
            else -> v
        }
        map[key] = value
    }
    return map
}

fun JSONArray.toList(): List<Any?> {
    val list = mutableListOf<Any?>()
    for (i in 0 until this.length()) {
        val value = when (val v = this[i]) {
            is JSONArray -> v.toList()
            is JSONObject -> v.toMap()
            else -> v
        }
        list.add(value)
    }
    return list
}
