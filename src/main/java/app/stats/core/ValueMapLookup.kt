package app.stats.core

abstract class ValueMapLookup(private val valueMap: LinkedHashMap<Any, Any>) {

    /**
     * Plain map lookup; returns null when the key is absent.
     */
    fun fromString(string: Any): Any? = valueMap[string]
}
