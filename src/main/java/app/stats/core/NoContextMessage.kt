/*
 * A constant debug message for when no context remains to send a DAU.
 */
package app.stats.core

object NoContextMessage : () -> String {
    override fun invoke(): String {
        return "onStart: no context. Can't send DAU"
    }
}
