/*
 * Base for lookups that map strings to values; an unknown string gives null.
 */
package app.stats.core

abstract class ValueMapLookup<T>(private val valueMap: Map<String, T>) {

    fun fromString(string: String): T? = valueMap[string]
}
