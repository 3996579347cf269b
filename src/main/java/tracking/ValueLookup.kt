/*
 * Base for lookups that return the mapped value, or null for absent keys.
 */
package tracking

internal abstract class ValueLookup(private val valueMap: LinkedHashMap<out Any, out Any>) {
    fun fromString(key: Any?) = this.valueMap[key]
}
