/*
 * AdProvider subclass exposing a shared INSTANCE; its constructor hands the identifier appLovin to
 * the base class.
 */
package ads;

import com.pelririx.android.stats.ads.AdProvider;

public final class AppLovinProvider extends AdProvider {
  public static final AppLovinProvider INSTANCE = new AppLovinProvider();

  public AppLovinProvider() {
    super("appLovin");
  }
}
