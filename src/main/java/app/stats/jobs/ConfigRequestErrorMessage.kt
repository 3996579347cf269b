/*
 * Lazily yields the config request IOException's message, or fixed text when it is null.
 */
package app.stats.jobs

import java.io.IOException

class ConfigRequestErrorMessage(private val exception: IOException) : () -> String {
    override fun invoke() = exception.message ?: "generateConfigRequest onFailure: exception"
}
