/*
 * Gives this ad provider the tag "appLovin" and a ready-made INSTANCE to pass around.
 */
package ad.provider;

import com.pelririx.android.stats.ads.AdProvider;

public final class AppLovinProvider extends AdProvider {

  public static final AppLovinProvider INSTANCE = new AppLovinProvider();

  public AppLovinProvider() {
    super("appLovin");
  }
}
