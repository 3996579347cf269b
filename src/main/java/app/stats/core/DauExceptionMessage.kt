/*
 * Supplies an exception's message for logging, or fixed text when it has none.
 */
package app.stats.core

class DauExceptionMessage(val exception: Exception) : () -> String {
    override fun invoke(): String {
        return exception.message ?: "ApplicationObserver onStart: exception"
    }
}
