/*
 * Reports whether the device's active network offers a cellular, Wi-Fi or Ethernet transport.
 */
package app.stats

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal object NetworkUtils {
    fun hasNetworkConnection(context: Context): Boolean {
        // If the connectivity service cannot be obtained, the check assumes a connection and
        // returns true.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

        // No active network gives null capabilities and so false; a network with only other
        // transports, such as Bluetooth, also counts as no connection.
        val hasNetwork = if (capabilities != null) {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            false
        }

        return hasNetwork
    }
}
