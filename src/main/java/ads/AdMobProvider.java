/*
 * AdProvider subclass with a shared INSTANCE that passes admob to the base constructor.
 */
package ads;

import com.pelririx.android.stats.ads.AdProvider;

public final class AdMobProvider extends AdProvider {
  public static final AdMobProvider INSTANCE = new AdMobProvider();

  public AdMobProvider() {
    super("admob");
  }
}
