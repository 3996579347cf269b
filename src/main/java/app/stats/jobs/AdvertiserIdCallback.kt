/*
 * Takes an installer package name, which may be null, and requests the advertiser ID through an
 * AdvertiserIdHandler that carries it.
 */
package app.stats.jobs

import android.content.Context
import com.pelririx.android.stats.StatsUtils

private class AdvertiserIdCallback(
    private val ctx: Context
) : (String?) -> Unit {
    override fun invoke(installerPackage: String?) {
        StatsUtils.getAdvertiserId(ctx, AdvertiserIdHandler(ctx, installerPackage))
    }
}
