/*
 * A singleton action that logs NoContextMessage at debug level when invoked.
 */
package app.stats.core

import com.pelririx.android.stats.logging.logd

object NoContextLogAction : () -> Unit {
    var fallbackCode = 0

    override fun invoke() {
        logd { NoContextMessage() }
    }
}
